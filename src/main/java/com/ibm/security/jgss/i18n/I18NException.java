/*
 * Builds exceptions whose message is the exception resource's text for a key, formatted with
 * optional arguments, and throws them. No method returns normally. The overloads without args pass
 * null as the arguments.
 */
package com.ibm.security.jgss.i18n;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose message is the localized text of a key, formatted with its
 * arguments, from PropertyResource's exception instance.
 */
public final class I18NException {

    /**
     * The private constructor leaves only the static methods in use.
     */
    private I18NException() {
    }

    private static String message(String key, Object[] args) {
        // Each call asks PropertyResource for the exception instance again before formatting.
        return PropertyResource.getExceptionInstance().getFormattedString(key, args);
    }

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args)
            throws GSSException {
        // The major and minor codes pass to GSSException unchanged, with the localized text as its
        // message.
        throw new GSSException(major, minor, message(key, args));
    }

    public static void throwLoginException(String key) throws LoginException {
        throwLoginException(key, null);
    }

    public static void throwLoginException(String key, Object[] args) throws LoginException {
        throw new LoginException(message(key, args));
    }

    public static void throwFailedLoginException(String key) throws FailedLoginException {
        throwFailedLoginException(key, null);
    }

    public static void throwFailedLoginException(String key, Object[] args)
            throws FailedLoginException {
        throw new FailedLoginException(message(key, args));
    }
}
