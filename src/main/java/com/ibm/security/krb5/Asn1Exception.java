/*
 * Kerberos exception for ASN.1 layout errors: the constructor passes the caller's error type to
 * KrbException with a fixed message, and Checksum raises it with code 906 when DER input has the
 * wrong shape.
 */
package com.ibm.security.krb5;

public class Asn1Exception
    extends KrbException
{
	private static final long serialVersionUID = -1976048972908891791L;
	public Asn1Exception(int errType)
    {
        super(decodeString(""), errType);
    }

	// Decodes a string constant by XOR with a repeating five-value key.
	private static String decodeString(String x){
		
		char[] str = x.toCharArray() ;
		int num = 0 ;
		int len = str.length ;
		boolean dec = (len != 1) ;

		for ( ; true ; ) {
			if ( dec ) {
				if ( num >= len ) return new String(str) ;
				dec = false ;
				continue ;
			}

			int mask ;
			switch (num % 5) {
			case 0 : mask = 22; break ;
			case 1 : mask = 86; break ;
			case 2 : mask = 36; break ;
			case 3 : mask = 78; break ;
			default : mask = 108; break ;
			}
			// The key value repeats every five characters, chosen by index modulo five.
			str[num] = (char)(str[num] ^ mask);
			num++ ;
			dec = true ;
		}
	}	
}
