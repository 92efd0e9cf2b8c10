/*
 * Reverses CommitAction on the module's Subject by removing the same principal, ticket and keys,
 * as a privileged action. Its Boolean result says whether the Subject could be changed.
 */
package com.ibm.security.auth.module;

import java.security.PrivilegedAction;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;

/**
 * Takes the module's principal, ticket and keys out of its Subject again; false where the
 * Subject is read-only.
 */
final class LogoutAction implements PrivilegedAction<Boolean> {

    private final Krb5LoginModule module;

    LogoutAction(Krb5LoginModule module) {
        this.module = module;
    }

    public Boolean run() {
        Subject subject = Krb5LoginModule.getSubject(module);
        // A read-only Subject is left untouched and reported as FALSE instead of raising an
        // exception.
        if (subject.isReadOnly())
            return Boolean.FALSE;
        subject.getPrincipals().remove(Krb5LoginModule.getKerberosPrincipal(module));
        Set credentials = subject.getPrivateCredentials();
        credentials.remove(Krb5LoginModule.getKerberosTicket(module));
        KerberosKey[] keys = Krb5LoginModule.getKerberosKeys(module);
        // A null key array skips the loop.
        for (int i = 0; keys != null && i < keys.length; i++)
            credentials.remove(keys[i]);
        return Boolean.TRUE;
    }
}
