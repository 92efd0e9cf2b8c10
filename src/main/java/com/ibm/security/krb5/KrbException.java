/*
 * Wraps a Kerberos error code and a message built from it. The private message method looks the
 * code up in KrbErrorCode and appends the number in parentheses. Codes the library does not know
 * get a generic text instead.
 */
package com.ibm.security.krb5;

import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;

/**
 * A Kerberos failure; where it comes from a KRB-ERROR, returnCode() is its error code.
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 4580632960208315335L;

    private int returnCode;

    /** The error code's standard text is the message. */
    public KrbException(int returnCode) {
        this(returnCode, null);
    }

    /**
     * For the text "nonce", the message is the code's standard text, then its number in
     * parentheses, then ": nonce".
     */
    public KrbException(int returnCode, String text) {
        super(message(returnCode) + (text == null ? "" : ": " + text));
        this.returnCode = returnCode;
    }

    /**
     * The code's text is appended straight after the given message, with no separator between
     * them.
     */
    public KrbException(String message, int returnCode) {
        super(message + message(returnCode));
        this.returnCode = returnCode;
    }

    /**
     * This constructor and the next one leave returnCode at 0.
     */
    public KrbException(String message, String field, Object[] value) {
        super(message + field + (value == null ? "" : " " + Arrays.toString(value)));
    }

    /**
     * When includeStackTrace is false, no stack trace is captured.
     */
    public KrbException(String message, String field, boolean includeStackTrace) {
        super(message + field, null, false, includeStackTrace);
    }

    public int returnCode() {
        return returnCode;
    }

    private static String message(int code) {
        KrbErrorCode error = KrbErrorCode.fromValue(code);
        return error != null ? error.getMessage() + " (" + code + ")" : "Kerberos error " + code;
    }
}
