/*
 * Wraps cryptographic failures as a KrbException, passing the superclass a message from the local
 * XOR helper plus either values to insert into the message or a stack-trace flag.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException
{
    private static final long serialVersionUID = 2197903121180605165L;
	private static final String className = "";
    
    /**
     * Des3EType uses this form for size mismatches, passing the two compared lengths as Integer
     * values.
     */
    public KrbCryptoException(String field, Object[] value) {
        super(decodeString(""), field, value);
    }

    public KrbCryptoException(String field, boolean includeStackTrace) {
        super(decodeString(""), field, includeStackTrace);
    }
    
	/**
	 * XORs each character in place with a key picked by its index modulo 5, so the key repeats
	 * every five characters.
	 */
	private static String decodeString(String s) {
		char chars[] = s.toCharArray();
		char decoded[] = chars;
		int i = 0;
		while (i < decoded.length) {
			switch (i % 5) {
				case 0: decoded[i] ^= 'e'; break;
				case 1: decoded[i] ^= 'R'; break;
				case 2: decoded[i] ^= 'E'; break;
				case 3: decoded[i] ^= '9'; break;
				default: decoded[i] ^= '\u001C';
			}
			i++;
		}
		String decoded2 = new String(decoded);
		return decoded2;
	}
}
