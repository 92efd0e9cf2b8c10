package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * <p> This class holds common data, attributes and methods used by
 * various types of Mech Token objects.
 */
abstract class Krb5Token2 {

    // Attributes within the mechanism token
    static final byte[] PAD_BYTES = { (byte) 0xFF, (byte) 0xFF };
    
    static final byte ZERO_BYTE = (byte) 0x00;
    
    static final byte FF_BYTE = (byte) 0xFF;
    
    // Used for direction bit
    static final int FLAG_ONE = 0x0001;
    
    static final int FLAG_TWO = 0x0002;
    
    static final int FLAG_THREE = 0x0003;

    static final int KEY_LEN = 8;
    
    // Block Size for DES Algorithm
    static final int BLOCK_LEN = 8;
    
    // Length of the checksum in the GSS-API wrap token
    static final int CHECKSUM_LEN = 8;
    
    /**\
     *                Mechanism Token with the TAG BYTE 0X0F  
    \*/
    protected static final int TOKEN_TAG_15 = 15;

    /**\
     *                Mechanism Token with the TAG BYTE 0X0 
    \*/
    protected static final int TOKEN_TAG_0 = 0;

    /**\
     *                Mechanism Token with the TAG BYTE 0X0D  
    \*/
    protected static final int TOKEN_TAG_13 = 13;

    /**\
     *        The error code for no error condition
    \*/
    protected static final int ERR_CODE_0 = 0;	
    
    /**\
     *        No flags for directionality    
    \*/    
    protected static final int FLAGS_0 = 0;	

    private static Debug debug = new Debug();

  
    /**
     * Converts this token into an ASN.1 encoded mechanism token 
     * (<i>note that this includes the token header</i>)
     * @return an array of bytes that can be sent on the wire
     * @throws GSSException if the token cannot be produced
     */
    abstract byte[] getToken() throws GSSException;
    
    /**
     * Returns a new <code>Krb5Token2</code> object        
     * @return the new <code>Krb5Token2</code> object
     * @throws GSSException if the token cannot be produced
     */
    abstract Krb5Token2 newToken() throws GSSException;
    
    

    /**
     * Add the GSS-API mechanism-independent token framing header to the
     * message.
     * @param message the original token
     * @return the MESSAGE with the GSS-API header added
     * @throws GSSException if the header cannot be encoded
     */
    byte[] wrapToken (byte[] message) throws GSSException {
        return new TokenHeader (GSSManagerImpl.MECH_TYPE_KRB5, message).asn1Encode();
    }
    
  /**
   * Removes the GSS-API mechanism-independent token framing header 
   * from the message. Assuming that
   * MESSAGE starts at START_POS with a LENGTH-byte long token.
   * @param message the original token
   * @param start_pos starting index of the token in the MESSAGE
   * @param length the <code>byte</code> length of the Token
   * @return the mechanism token without the framing header
   * @throws GSSException if the token is not a Kerberos token or cannot be parsed
   */
    static byte[] unwrapToken (byte[] message, int start_pos, int length) throws GSSException {

        try {
            byte[] partial = new byte[length];
            System.arraycopy (message, start_pos, partial, 0, length);
            TokenHeader header = new TokenHeader (partial, true);
            Oid mech = header.getMechanism();
            if (!mech.equals (GSSManagerImpl.MECH_TYPE_KRB5))
                I18NException.throwGSSException (GSSException.DEFECTIVE_TOKEN, 0,
                        decodeString(""), new String[] { mech.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString()});

            return header.getMechToken();
        }
        catch (GSSException e) {
            throw e;
        }
        catch (Exception e) {

            I18NException.throwGSSException (GSSException.FAILURE, 0,
                    decodeString(""), new String[] { e.toString() });

            // to get compiler's 'definite assignment' to work
            return null;
        }
    }
    
  /**
   * Reads in the <code>InputStream</code> OUT_STREAM and strips
   * the GSS-API mechanism-independent token framing header.
   * @param out_stream the <code>InputStream</code> from which the
   * GSS-API header has to be read
   * @return the mechanism token (<i>without</i> the framing header)
   * @throws GSSException if the token is not a Kerberos token or cannot be parsed
   */
    static byte[] readToken (InputStream out_stream) throws GSSException {
        try {
            TokenHeader header = new TokenHeader (out_stream, true);
            Oid mech = header.getMechanism();
            if (!mech.equals (GSSManagerImpl.MECH_TYPE_KRB5))
                I18NException.throwGSSException (GSSException.DEFECTIVE_TOKEN, 0, decodeString(""), new String[] { mech.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString() });

            return header.getMechToken();
        }
        catch (GSSException e) {
            throw e;
        }
        catch (Exception e) {
            I18NException.throwGSSException (GSSException.FAILURE, 0, decodeString(""), new String[] { e.toString() });
            // to get compiler's 'definite assignment' to work
            return null;
        }
    }
    
    /**
     * Returns the little-endian representation of a number.
     * @param i a <code>Integer</code>
     * @param size the length in bytes of the resulting array of bytes;
     * values outside 0..4 are treated as 4
     * @return the encoded bytes, or null when SIZE is 0
     */
    static byte[] intToLeBytes (int i, int size) {
        if (size > 4 /*int*/ || size < 0)
            size = 4 /*int*/;
        if (size == 0)
            return null;
        byte[] result = new byte[size];          
        for (int j = 0; j < size; ++j) {
            result[j] = (byte) (i & 0xFF);
            i >>>= 8;
        }            
        return result;
    }
    
    /**
     * Returns the 4-byte little-endian representation of a number.
     * @param i a <code>Integer</code>
     */
    static byte[] intToLeBytes4 (int i) {
        return intToLeBytes (i, 4 /*int*/);
    }
    
    /** 
     * Encodes the given <code>int</code> in little-endian order and 
     * writes the encoded bytes starting from the given START_POS 
     * and going to START_POS + 3
     * @param i <code>int</code> to be encoded to the output
     * @param buffer the array to write to
     * @param start_pos the position from which the encoded bytes
     *         are to be written
     */
    static void putIntLe (int i, byte[] buffer, int start_pos) {
        for (int j = 0; j < 4 /*int*/; ++j) {
            buffer [start_pos + j] = (byte) (i & 0xFF);
            i >>>= 8;
        }
    }
    
    /**
     * Extracts an <code>int</code> from a byte array in Little-Endian order.
     * @param b an <code>byte</code> array to extract from
     * @return an <code>int</code> from the LittleEndian
     * representation of the given byte array
     */
    static int leBytesToInt (byte[] b) {
        // reverse loop
        int i = 4 /*int*/;
        int x = 0;
        while (--i >= 0)
            x = (x << 8) | (b[i] & 0xFF); // mask to treat byte as unsigned
        
        return x;
    }

    /**
     * Extracts an <code>int</code> from a byte array in Little-Endian order.
     * @param b an <code>byte</code> array to extract from
     * @param length the number of bytes to extract form the
     * Little-Endian representation
     * @return an <code>int</code> from the "Low-Endian-length" 
     * representation of the given byte array
     */
    static int leBytesToIntLen (byte[] b, int length) {
        int i = length;
        if (i > 4 /*int*/)
            i = 4 /*int*/;
        else if (i < 0) 
            return 0;
        
        // reverse loop
        int x = 0;
        while (--i >= 0)
            x = (x << 8) | (b[i] & 0xFF); // mask to treat byte as unsigned
        
        return x;
    }
    
    /**
     * Extracts an <code>SecretKey</code> from the given byte array.
     * It is assumed that the byte array represents a valid DES key.
     * @return a <code>SecretKey</code> object generated from the
     * given bytes
     */
    static SecretKey toDesKey (byte[] rawBytes) throws GSSException {
        try {
            SecretKeyFactory skFactory 
                = SecretKeyFactory.getInstance (decodeString(""));
            return skFactory.generateSecret (new DESKeySpec (rawBytes));
        } 
        catch (Exception e) {
            I18NException.throwGSSException 
                (GSSException.FAILURE, 0, 
                 decodeString(""), new String[]{e.toString()});
            
            // to get compiler's 'definite assignment' to work
            return null;
        }  
    }
    
    /**
     * Writes the given <code>int</code> data to the first four bytes
     * of the given byte array in Big-Endian order.
     */
    static void putIntBe (int i, byte[] buf) {
        if (buf == null)
            I18NException.throwIllegalArgumentException (decodeString("")); 
        
        if (buf.length < 4 /*int*/)
            I18NException.throwIllegalArgumentException 
                (decodeString(""), new Integer[]{new Integer (4)});
        
        buf[0] = (byte) ((i >>> 24) & 0xFF);
        buf[1] = (byte) ((i >>> 16) & 0xFF);
        buf[2] = (byte) ((i >>> 8) & 0xFF);
        buf[3] = (byte) ((i >>> 0) & 0xFF); 
    }

    /**
     * Returns the <code>int</code> data in the given byte array 
     * in Big-Endian order.
     */
    static int getIntBe (byte[] buf) {
        if (buf == null)
            I18NException.throwIllegalArgumentException (decodeString("")); 
        
        if (buf.length < 4 /*int*/)
            I18NException.throwIllegalArgumentException
                (decodeString(""), new Integer[]{new Integer (4)});
        
        return ( (buf[0] & 0xFF) << 24) |
            ( (buf[1] & 0xFF) << 16) |
            ( (buf[2] & 0xFF) << 8) |
            ( (buf[3] & 0xFF) << 0);
    }

    // Decodes a string constant by XOR with a repeating five-value key.
    private static String decodeString(String x){
		
		char[] str = x.toCharArray() ;
		int num = 0 ;
		int len = str.length ;
		boolean dec = (len > 1) ;

		for ( ; true ; ) {
			if ( dec ) {
				if ( num >= len ) return new String(str) ;
				dec = false ;
				continue ;
			}

			int mask ;
			switch (num % 5) {
			case 0 : mask = 120; break ;
			case 1 : mask = 74; break ;
			case 2 : mask = 39; break ;
			case 3 : mask = 42; break ;
			default : mask = 55; break ;
			}
			str[num] = (char)(str[num] ^ mask);
			num++ ;
			dec = true ;
		}
    }

}
