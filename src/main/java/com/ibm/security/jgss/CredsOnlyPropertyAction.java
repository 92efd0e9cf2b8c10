package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the system property that says whether credentials must come from the Subject alone.
 */
final class CredsOnlyPropertyAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("javax.security.auth.useSubjectCredsOnly");
    }
}
