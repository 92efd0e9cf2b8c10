package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the system property that selects the Kerberos debug output categories.
 */
final class GetDebugConfigAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("com.ibm.security.krb5.debug");
    }
}
