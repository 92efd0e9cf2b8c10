/*
 * Adds a login module's Kerberos principal, ticket and keys to the module's Subject, as a
 * privileged action. Each item is added only when it is absent, so running the action again adds
 * nothing twice.
 */
package com.ibm.security.auth.module;

import java.security.PrivilegedExceptionAction;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginException;

/**
 * Puts the module's principal, ticket and keys into its Subject.
 */
final class CommitAction implements PrivilegedExceptionAction {

    private final Krb5LoginModule module;

    CommitAction(Krb5LoginModule module) {
        this.module = module;
    }

    public Object run() throws LoginException {
        Subject subject = Krb5LoginModule.getSubject(module);
        // A read-only Subject can't take the principal or credentials, so the commit fails as a
        // LoginException before anything is changed.
        if (subject.isReadOnly())
            throw new LoginException("Subject is read-only");
        if (!subject.getPrincipals().contains(Krb5LoginModule.getKerberosPrincipal(module)))
            subject.getPrincipals().add(Krb5LoginModule.getKerberosPrincipal(module));
        Set credentials = subject.getPrivateCredentials();
        KerberosTicket ticket = Krb5LoginModule.getKerberosTicket(module);
        // With no ticket, only the principal and keys go in.
        if (ticket != null && !credentials.contains(ticket))
            credentials.add(ticket);
        KerberosKey[] keys = Krb5LoginModule.getKerberosKeys(module);
        // A null key array skips the loop, and each key already held is left as it is.
        for (int i = 0; keys != null && i < keys.length; i++)
            if (!credentials.contains(keys[i]))
                credentials.add(keys[i]);
        return null;
    }
}
