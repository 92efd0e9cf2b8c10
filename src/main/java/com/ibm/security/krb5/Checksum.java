/*
 * Represents a Kerberos checksum as a numeric type plus its bytes, computed through
 * ChecksumAlgorithm or read from DER. Class loading sorts the supported-type table and resolves
 * two process-wide default types from the Kerberos configuration, one for ordinary use and one for
 * the safe case, falling back to MD5-based types. Instances are built unkeyed, keyed, or keyed
 * with a usage number, and are verified against their stored bytes through the same algorithm
 * lookup. asn1Encode writes the SEQUENCE layout that the DerValue constructor and parse read back,
 * and static helpers classify types as supported, collision-proof or safe.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.ChecksumAlgorithm;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

public class Checksum {
	/**
	 * The byte-array and DER constructors store this unchecked, so it may name an unsupported
	 * type.
	 */
	private int cksumType;
	/**
	 * Held by reference: the byte-array constructor and getBytes share this array with callers.
	 */
	private byte checksum[];
	public static final int CKSUMTYPE_NULL = 0;
	public static final int CKSUMTYPE_CRC32 = 1;
	public static final int CKSUMTYPE_RSA_MD4 = 2;
	public static final int CKSUMTYPE_RSA_MD4_DES = 3;
	public static final int CKSUMTYPE_DES_MAC = 4;
	public static final int CKSUMTYPE_DES_MAC_K = 5;
	public static final int CKSUMTYPE_RSA_MD4_DES_K = 6;
	public static final int CKSUMTYPE_RSA_MD5 = 7;
	public static final int CKSUMTYPE_RSA_MD5_DES = 8;
	public static final int CKSUMTYPE_HMAC_SHA1_DES3 = 12;
	public static final int CKSUMTYPE_HMAC_SHA1_96_AES128 = 15;
	public static final int CKSUMTYPE_HMAC_SHA1_96_AES256 = 16;
	/**
	 * The only negative code; readDefaultType treats every other negative result as unconfigured.
	 */
	public static final int CKSUMTYPE_HMAC_MD5 = -138;
        /**
         * Used by the package-private single-argument constructor; set by the static initializer.
         */
        public static int CKSUMTYPE_DEFAULT;
        public static int SAFECKSUMTYPE_DEFAULT;
        /**
         * Must stay sorted for the binary search in isSupportedType.
         */
        private static final int[] SUPPORTED_TYPES = {
            CKSUMTYPE_CRC32, CKSUMTYPE_DES_MAC, CKSUMTYPE_DES_MAC_K,
            CKSUMTYPE_RSA_MD5, CKSUMTYPE_RSA_MD5_DES, CKSUMTYPE_HMAC_SHA1_DES3,
            CKSUMTYPE_HMAC_SHA1_96_AES128, CKSUMTYPE_HMAC_SHA1_96_AES256,
            CKSUMTYPE_HMAC_MD5
        };
        static {
            // The negative HMAC-MD5 code is listed last, so sorting gives -138, 1, 4, 5, 7, 8, 12,
            // 15, 16.
            Arrays.sort(SUPPORTED_TYPES);
            CKSUMTYPE_DEFAULT = readDefaultType(Checksum.DEFAULT_USE);
            SAFECKSUMTYPE_DEFAULT = readDefaultType(Checksum.SAFE_USE);
        }

        /**
         * Looks up a configured name for DEFAULT_USE or SAFE_USE, maps it with
         * stringToChecksumType, and applies an MD5 fallback to negative results other than
         * HMAC-MD5; failures reach only the debug output, never the caller.
         */
        private static int readDefaultType(int useCode) {
            String kdcKey = decodeString("");

            // SAFE_USE reads a different configuration key.
            if (useCode == SAFE_USE) {
                kdcKey = decodeString("");
            }

            int enctype = -1;
            String encStr = null;

            try {
                Config c = Config.getInstance();

                // A null result means the key is absent and leaves enctype at -1.
                encStr = c
                        .getDefault(kdcKey, decodeString(""));

                if (encStr != null) {
                    if (Krb5Debug.on(Krb5Debug.KDC)) {
                        Krb5Debug dbg = new Krb5Debug(decodeString("")
                                        + Thread.currentThread().getName()
                                        + decodeString(""));
                        dbg.out(
                                Krb5Debug.KDC,
                                decodeString("")
                                        + kdcKey + "" + encStr);
                    }

                    // An unknown name throws here and is caught below, ending in the same fallback
                    // as a missing key.
                    enctype = stringToChecksumType(encStr);
                } else {
                    if (Krb5Debug.on(Krb5Debug.KDC)) {
                        Krb5Debug dbg = new Krb5Debug(decodeString("")
                                        + Thread.currentThread().getName()
                                        + decodeString(""));
                        dbg.out(Krb5Debug.KDC, decodeString("")
                                + kdcKey + decodeString(""));
                    }
                }
            } catch (Exception e) {
                // Any failure resets to -1 so the fallback applies.
                enctype = -1;
                if (Krb5Debug.on(Krb5Debug.KDC)) {
                    Krb5Debug dbg = new Krb5Debug(decodeString("")
                                    + Thread.currentThread().getName()
                                    + decodeString(""));
                    dbg.out(
                            Krb5Debug.KDC,
                            decodeString("")
                                    + kdcKey + decodeString("") + e);
                }
            }

            /*
             * Fall back to an MD5-based type when nothing usable was
             * configured; the negative HMAC-MD5 value is kept.
             */
            if (enctype < 0 && enctype != CKSUMTYPE_HMAC_MD5) { /*
                                                                 * default to md5
                                                                 */
                if (useCode == SAFE_USE) {
                    // Example: nothing configured gives -1, so SAFE_USE yields 8 (RSA_MD5_DES) and
                    // DEFAULT_USE yields 7 (RSA_MD5); a configured HMAC-MD5 name gives -138,
                    // returned unchanged.
                    enctype = CKSUMTYPE_RSA_MD5_DES;
                } else {
                    enctype = CKSUMTYPE_RSA_MD5;
                }
            }

            if (Krb5Debug.on(Krb5Debug.KDC)) {
                Krb5Debug dbg = new Krb5Debug(decodeString("")
                                + Thread.currentThread().getName()
                                + decodeString(""));
                dbg.out(Krb5Debug.KDC, decodeString("")
                        + kdcKey + "" + enctype);
            }

            return enctype;
        }


	/**
	 * Compares the name case-insensitively against fixed names in order; null or an unmatched name
	 * is reported through I18NException, the unmatched name passed as the message argument.
	 */
	public static int stringToChecksumType(String cksumStr)
			throws Exception {
		if (cksumStr == null) {
			I18NException.throwException(decodeString(""));
		}
		int ctype;
		if (cksumStr.equalsIgnoreCase(decodeString(""))) {
			ctype = CKSUMTYPE_HMAC_SHA1_DES3;
		} else if (cksumStr
				.equalsIgnoreCase(decodeString(""))) {
			ctype = CKSUMTYPE_RSA_MD5_DES;
		} else if (cksumStr.equalsIgnoreCase(decodeString(""))) {
			ctype = CKSUMTYPE_RSA_MD5;
		} else if (cksumStr.equalsIgnoreCase(decodeString(""))) {
			ctype = CKSUMTYPE_HMAC_MD5;
		} else if (cksumStr.equalsIgnoreCase(decodeString(""))) {
			ctype = CKSUMTYPE_DES_MAC;
		} else if (cksumStr.equalsIgnoreCase(decodeString(""))) {
			ctype = CKSUMTYPE_DES_MAC_K;
		} else if (cksumStr.equalsIgnoreCase(decodeString(""))) {
			ctype = CKSUMTYPE_HMAC_SHA1_96_AES128;
		} else if (cksumStr.equalsIgnoreCase(decodeString(""))) {
			ctype = CKSUMTYPE_HMAC_SHA1_96_AES256;
		} else if (cksumStr.equalsIgnoreCase(decodeString(""))) {
			ctype = CKSUMTYPE_CRC32;
		} else {
			I18NException.throwException(
					decodeString(""), new String[] { cksumStr });
			// Assigned only so ctype is definitely assigned after the exception call.
			ctype = -999;
		}
		return ctype;
	}

	/**
	 * Inverse of stringToChecksumType for the nine supported types; any other code yields a
	 * formatted resource message containing the number, never null.
	 */
	public static String checksumTypeToString(int encType) {
		String cksumStr = null;
		switch (encType) {
		case Checksum.CKSUMTYPE_HMAC_SHA1_DES3:
			cksumStr = decodeString("");
			break;
		case Checksum.CKSUMTYPE_HMAC_SHA1_96_AES128:
			cksumStr = decodeString("");
			break;
		case Checksum.CKSUMTYPE_HMAC_SHA1_96_AES256:
			cksumStr = decodeString("");
			break;
		case Checksum.CKSUMTYPE_RSA_MD5_DES:
			cksumStr = decodeString("");
			break;
		case Checksum.CKSUMTYPE_RSA_MD5:
			cksumStr = decodeString("");
			break;
		case Checksum.CKSUMTYPE_CRC32:
			cksumStr = decodeString("");
			break;
		case Checksum.CKSUMTYPE_HMAC_MD5:
			cksumStr = decodeString("");
			break;
		case Checksum.CKSUMTYPE_DES_MAC_K:
			cksumStr = decodeString("");
			break;
		case Checksum.CKSUMTYPE_DES_MAC:
			cksumStr = decodeString("");
			break;
		default:
			cksumStr = PropertyResource.getExceptionInstance()
					.getFormattedString(decodeString(""),
							new Integer[] { new Integer(encType) });
		}
		return cksumStr;
	}

	/**
	 * Constant variables, so their values are fixed when the static initializer above uses them.
	 */
	private static final int DEFAULT_USE = 1;
	private static final int SAFE_USE = 2;
 

	/**
	 * Wraps existing bytes with no computation and no check of type or length.
	 */
	public Checksum(byte cksum[], int cksumType) {
            this.cksumType = cksumType;
		checksum = cksum;
	}

	/**
	 * Checksums the whole array; a keyed algorithm is rejected with code 50, so keyed types need
	 * the EncryptionKey constructor.
	 */
	public Checksum(int cksumType, byte cksumBytes[])
			throws KdcErrException, KrbCryptoException {
            this.cksumType = cksumType;
            ChecksumAlgorithm mySum = ChecksumAlgorithm
				.getInstance(this.cksumType);
		if (mySum.isKeyed()) {
			throw new KdcErrException(50);
		}
		checksum = mySum
				.calculateChecksum(cksumBytes, cksumBytes.length);
	}
    
        /**
         * The reverse rule of the unkeyed constructor: an unkeyed algorithm is rejected with code
         * 50.
         */
        public Checksum(int cksumType, byte cksumBytes[], EncryptionKey key)
                throws KdcErrException, KrbApErrException, KrbCryptoException {
	    this.cksumType = cksumType;
            ChecksumAlgorithm myCipher = ChecksumAlgorithm
				.getInstance(this.cksumType);
		if (!myCipher.isKeyed()) {
			throw new KrbApErrException(50);
       } 

	    checksum = myCipher.calculateKeyedChecksum(cksumBytes, cksumBytes.length, key.getBytes());
	}

	/**
	 * Recomputes with the stored type and compares with the stored bytes; unkeyed types throw code
	 * 50 rather than returning false.
	 */
	public boolean verifyKeyedChecksum(byte cksumBytes[], EncryptionKey key)
			throws KdcErrException, KrbApErrException, KrbCryptoException {

		ChecksumAlgorithm myCipher = ChecksumAlgorithm
				.getInstance(this.cksumType);
		if (!myCipher.isKeyed()) {
			throw new KrbApErrException(50);
		}
		return myCipher.verifyKeyedChecksum(cksumBytes, cksumBytes.length,
				key.getBytes(), checksum);
	}

	/**
	 * Goes through the unkeyed constructor, so a keyed configured default makes this throw code
	 * 50.
	 */
	Checksum(byte cksumBytes[]) throws KdcErrException,
			KrbCryptoException {
		this(CKSUMTYPE_DEFAULT, cksumBytes);
	}

            /**
             * Accepted only for HMAC-MD5 and HMAC-SHA1-DES3; any other type throws code 50 before
             * any field is set.
             */
            public Checksum(int cksumType, byte cksumBytes[], EncryptionKey key,
                            int usage) throws KdcErrException, KrbApErrException,
                            KrbCryptoException {
                            
                        if (cksumType != CKSUMTYPE_HMAC_MD5
                                        && cksumType != CKSUMTYPE_HMAC_SHA1_DES3) {
                                throw new KrbApErrException(50); 
                        }

                        this.cksumType = cksumType;
                        ChecksumAlgorithm myCipher =
                        		ChecksumAlgorithm.getInstance(cksumType);

                        checksum = myCipher.calculateUsageChecksum(cksumBytes, cksumBytes.length,
                                        key.getBytes(), usage);
        }
                                                                              
            public boolean verifyKeyedChecksum(byte cksumBytes[], EncryptionKey key,
                            int usage) throws KdcErrException, KrbApErrException,
                            KrbCryptoException {
                    // For other types the usage number is ignored and the plain keyed check runs,
                    // so unkeyed types still throw code 50.
                    if (cksumType != CKSUMTYPE_HMAC_MD5 && cksumType != CKSUMTYPE_HMAC_SHA1_DES3) {
                            return verifyKeyedChecksum(cksumBytes, key);
                    }
    
                    ChecksumAlgorithm myCipher =
                    		ChecksumAlgorithm.getInstance(cksumType);
    
                    return myCipher.verifyUsageChecksum(cksumBytes, cksumBytes.length,
                                    key.getBytes(), usage, checksum);
	}


	/**
	 * Different types are never equal; for matching types the byte comparison is left to that
	 * type's algorithm.
	 */
	public boolean isEqual(Checksum cksum) throws KdcErrException {
		if (cksumType != cksum.cksumType) {
			return false;
		}

		ChecksumAlgorithm myCipher = ChecksumAlgorithm
				.getInstance(cksumType);
		return myCipher.isChecksumEqual(checksum, cksum.checksum);
	}

	/**
	 * Decodes SEQUENCE { [0] INTEGER type, [1] OCTET STRING bytes } with exactly these fields in
	 * this order; any other shape throws Asn1Exception(906).
	 */
	public Checksum(DerValue encoding) throws Asn1Exception, IOException {
		if (encoding.getTag() != DerValue.tag_Sequence) {
			throw new Asn1Exception(906);
		}
		DerValue der = encoding.getData().getDerValue();
		// Only the low five bits, the tag number, are compared, so a tag byte 0xA0 matches 0 and
		// 0xA1 matches 1.
		if ((der.getTag() & (byte) 0x1F) == (byte) 0x00) {
			cksumType = der.getData().getBigInteger().intValue();
			// Reads the next field of the sequence content; anything left after it is caught by
			// the available() check.
			der = encoding.getData().getDerValue();
			if ((der.getTag() & (byte) 0x1F) == (byte) 0x01) {
				checksum = der.getData().getOctetString();
			} else {
				throw new Asn1Exception(906);
			}
		} else {
			throw new Asn1Exception(906);
		}
		if (encoding.getData().available() > 0) {
			throw new Asn1Exception(906);
		}
	}

	/**
	 * Writes the same two context-tagged fields inside a SEQUENCE, so the DerValue constructor
	 * reads the output back.
	 */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
            
		DerOutputStream bytes = new DerOutputStream();
		DerOutputStream temp = new DerOutputStream();
		temp.putInteger(BigInteger.valueOf(cksumType));
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) 0x00), temp);
		temp = new DerOutputStream();
		temp.putOctetString(checksum);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) 0x01), temp);
		temp = new DerOutputStream();
		temp.write(DerValue.tag_Sequence, bytes);
		return temp.toByteArray();
	}

    /**
     * Reads a Checksum wrapped in an explicit context tag numbered explicitTag; when optional and
     * the next tag number differs, returns null before reading a value.
     */
    public static Checksum parse(DerInputStream data, byte explicitTag,
                            boolean optional) throws Asn1Exception, IOException {

                DerValue der;
                if ((optional) && (((byte) data.peekByte() & 0x1F) != explicitTag)) {
                    return null;
                }
    
                der = data.getDerValue();
                // Tag class is not checked, only the masked tag number.
                if (explicitTag != (der.getTag() & 0x1F)) {
                    throw new Asn1Exception(906);
                } else {
                    // The wrapped value is the checksum SEQUENCE itself.
                    DerValue subDer = der.getData().getDerValue();
                    return new Checksum(subDer);
                }
    }


	/**
	 * Returns the stored array itself, so caller changes alter this checksum.
	 */
	public final byte[] getBytes() {
		return checksum;
	}
    
	public final int getType() {
		return cksumType;
	}

	/**
	 * Example: -138 is found only because sorting moved it to index 0.
	 */
	public static boolean isSupportedType(int encType) {
                        return Arrays.binarySearch(SUPPORTED_TYPES, encType) >= 0;
                }

    public static boolean isValidType(int encType) {
        return isSupportedType(encType);
    }

    public boolean isCollisionProofType() {
        return isCollisionProofType(cksumType);
    }

    /**
     * True for every supported type except CRC32.
     */
    public static boolean isCollisionProofType(int cksumType) {
        return cksumType == Checksum.CKSUMTYPE_DES_MAC
                        || cksumType == Checksum.CKSUMTYPE_DES_MAC_K
                        || cksumType == Checksum.CKSUMTYPE_RSA_MD5
                        || cksumType == Checksum.CKSUMTYPE_RSA_MD5_DES
                        || cksumType == Checksum.CKSUMTYPE_HMAC_SHA1_DES3
                        || cksumType == Checksum.CKSUMTYPE_HMAC_SHA1_96_AES128
                        || cksumType == Checksum.CKSUMTYPE_HMAC_SHA1_96_AES256
                        || cksumType == Checksum.CKSUMTYPE_HMAC_MD5;
    }

	/**
	 * Returns the sorted table itself; reordering it breaks isSupportedType.
	 */
	public static int[] getSupportedTypes() {
		return (SUPPORTED_TYPES);
	}

	/**
	 * whether or not a given checksum type is safe
	 */
	public boolean isSafeType() {
		return isSafeType(cksumType);
	}

	/**
	 * whether or not a given checksum type is safe
	 */
	public static boolean isSafeType(int cksumType) {
            return cksumType == Checksum.CKSUMTYPE_DES_MAC
                            || cksumType == Checksum.CKSUMTYPE_DES_MAC_K
                            || cksumType == Checksum.CKSUMTYPE_RSA_MD5_DES
                            || cksumType == Checksum.CKSUMTYPE_HMAC_SHA1_DES3
                            || cksumType == Checksum.CKSUMTYPE_HMAC_SHA1_96_AES128
                            || cksumType == Checksum.CKSUMTYPE_HMAC_SHA1_96_AES256
                            || cksumType == Checksum.CKSUMTYPE_HMAC_MD5;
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
			case 0 : mask = 2; break ;
			case 1 : mask = 103; break ;
			case 2 : mask = 8; break ;
			case 3 : mask = 108; break ;
			default : mask = 45; break ;
			}
			// Each character is XORed with the key value for its index modulo five; dec alternates
			// so the end test runs between characters.
			str[num] = (char)(str[num] ^ mask);
			num++ ;
			dec = true ;
		}
	}
}
