package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EncryptionType {
    private static final int    KD_USAGE_MIN = 1;
    public static final int     KD_AS_REQ_PA_ENC_TS = 1;
    public static final int     KD_KDC_REP_TICKET  = 2;
    public static final int     KD_AS_REP_ENCPART  = 3;
    public static final int     KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int     KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int     KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int     KD_TGS_REQ_AUTH = 7;
    public static final int     KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int     KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int     KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int     KD_AP_REQ_AUTH  = 11;
    public static final int     KD_AP_REP_ENCPART = 12;
    public static final int     KD_KRB_PRIV_ENCPART = 13;
    public static final int     KD_KRB_CRED_ENCPART = 14;
    public static final int     KD_KRB_SAFE_CKSUM = 15;
    public static final int     KD_APP_DATA_ENCRYPT = 16;
    public static final int     KD_APP_DATA_CKSUM = 17;
    public static final int     KD_KRB_ERROR_CKSUM = 18;
    public static final int     KD_AD_KDCISSUED_CKSUM = 19;
    public static final int     KD_AD_MTE           = 20;
    public static final int     KD_AD_ITE           = 21;
    public static final int     KD_GSS_DES_WRAP    = 22;
    public static final int     KD_GSS_DES_MIC     = 23;
    public static final int     KD_GSS_DES_SEQ     = 24;
    private static final int    KD_USAGE_MAX = KD_GSS_DES_SEQ;

    public static final byte    KD_CHECKSUM = (byte) 0x99;
    public static final byte    KD_ENCRYPTION = (byte) 0xAA;
    public static final byte    KD_INTEGRITY = (byte) 0x55;

    public static final int     KEY_SIZE = 24;
    public static final int     NFOLD_SIZE = 21;
    public static final int     BLOCK_SIZE = 8;
    public static final int     SHA1_DIGEST_SIZE = 20;

    private static final byte[] KERBEROS = new byte[0];
    private static final byte[] ZERO_IV = { 0, 0, 0, 0, 0, 0, 0, 0 };

    private static HexDumpEncoder encoder = new HexDumpEncoder();
    private static String DES3 = decodeString("");
    private byte[] decrypted = null;

    @Override
    public int eType() {
        return 16;
    }

    public final byte[] decryptedData(byte[] cipher) {
        return decrypted;
    }

    @Override
    public int confounderSize() {
        return BLOCK_SIZE;
    }

    @Override
	public int minimumPadSize() {
        return 0;
    }

    @Override
	public int blockSize() {
        return BLOCK_SIZE;
    }

    @Override
	public byte[] calculateChecksum(byte[] data, int rcount) throws KrbCryptoException {
        return null;
    }

    @Override
	public int checksumSize() {
        return -1;
    }

    @Override
	public int checksumType() {
        return -1;
    }

    @Override
	public int keyType() {
        return 16;
    }

    @Override
	public int keySize() {
        return KEY_SIZE;
    }

    @Override
	public final byte[] encrypt(byte[] plain, byte[] key, byte[] iv) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(decodeString(""));
        return null;
    }

    @Override
	public final void decrypt(byte[] cipher, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(decodeString(""));
    }

    @Override
	public final byte[] encrypt(byte[] plain, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(decodeString(""));
        return null;
    }

    @Override
	public final void decrypt(byte[] cipher, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(decodeString(""));
    }

    @Override
	public final void decrypt(byte[] cipher, byte[] key, int rcount) throws KrbApErrException, KrbCryptoException {
        decrypt(cipher, key, null, rcount);
    }

    @Override
	public final void decrypt(byte[] cipher, byte[] key, byte[] iv, int rcount) throws KrbApErrException, KrbCryptoException {
        if ( Krb5Debug.on(Krb5Debug.CRYPTO) ) {
            Krb5Debug dbg = new Krb5Debug(decodeString("") + Thread.currentThread().getName() + decodeString(""));
            dbg.out(Krb5Debug.CRYPTO, DES3 + decodeString("") + rcount);
        }

        checkInputs(cipher, key, iv, rcount);

        if ( cipher.length < SHA1_DIGEST_SIZE )
            I18NException.throwIllegalArgumentException(decodeString(""));

        if ( iv == null )
            iv = ZERO_IV;

        byte[] Kc = null; // output K(usage, 0x55), "integrity"
        byte[] Ke = null; // output K(usage, 0xAA), "encryption"
        byte[] plain = null;

        try {
            byte[] rcountArray = new byte[5];

            // derive encryption key
            intToBytesMSBF(rcount, rcountArray);
            int cipherSize = cipher.length - SHA1_DIGEST_SIZE;
            byte[] cipherText = new byte[cipherSize];
            System.arraycopy(cipher, 0, cipherText, 0, cipherSize);

            rcountArray[4] = KD_ENCRYPTION;
            Ke = deriveKey(key, rcountArray);

            // decrypt data
            byte[] temp = des3encrypt(cipherText, iv, Ke, Cipher.DECRYPT_MODE);
            byte[] storedChecksum = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(cipher, cipherSize, storedChecksum, 0, SHA1_DIGEST_SIZE);

            // derive checksum key
            rcountArray[4] = KD_INTEGRITY;
            Kc = deriveKey(key, rcountArray);

            // check checksum
            if ( !Arrays.equals(hmacSha1(temp, Kc), storedChecksum) )
            {
                if ( Krb5Debug.on(Krb5Debug.CRYPTO) )
                {
                    Krb5Debug dbg = new Krb5Debug(decodeString("") + Thread.currentThread().getName() + decodeString(""));
                    dbg.out(Krb5Debug.CRYPTO, DES3 + decodeString(""));
                    dbg.out(Krb5Debug.CRYPTO, DES3 + decodeString("") + new HexDumpEncoder().encodeBuffer(storedChecksum));
                }
                throw new KrbApErrException(31);
            }

            if ( temp.length < BLOCK_SIZE )
                throw new KrbApErrException(31, decodeString(""), null);

            // Extract the plain text that follows the confounder
            plain = new byte[ temp.length - BLOCK_SIZE];
            System.arraycopy(temp, BLOCK_SIZE, plain, 0, plain.length);

            // save the plain text
            decrypted = plain;
            if ( Krb5Debug.on(Krb5Debug.CRYPTO) )
			{
                Krb5Debug dbg = new Krb5Debug(decodeString("") + Thread.currentThread().getName() + decodeString(""));
                dbg.out(Krb5Debug.CRYPTO, DES3 + decodeString("") + encoder.encodeBuffer(decrypted));
            }
        }
        catch (KrbCryptoException e)
		{
            throw e;
        }
        catch (Exception e)
		{
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if ( Kc != null )
                Arrays.fill(Kc, (byte)0);
            if ( Ke != null )
                Arrays.fill(Ke, (byte)0);
        }
    }

    @Override
	public final byte[] encrypt(byte[] plain, byte[] key, int rcount) throws KrbCryptoException {
        return encrypt(plain, key, null, rcount);
    }

    @Override
	public final byte[] encrypt(byte[] plain, byte[] key, byte[] iv, int rcount) throws KrbCryptoException {
        if ( Krb5Debug.on(Krb5Debug.CRYPTO) )
		{
            Krb5Debug dbg = new Krb5Debug(decodeString("") + Thread.currentThread().getName() + decodeString(""));
            dbg.out(Krb5Debug.CRYPTO, DES3 + decodeString("") + rcount);
        }
        checkInputs(plain, key, iv, rcount);

        if ( iv == null )
            iv = ZERO_IV;

        byte[] Kc = null; // output K(usage, 0x55), "integrity"
        byte[] Ke = null; // output K(usage, 0xAA), "encryption"

        try {
            // derive encryption and checksum keys
            byte[] rcountArray = new byte[5];
            intToBytesMSBF(rcount, rcountArray);
            rcountArray[4] = KD_ENCRYPTION; // 0xAA
            Ke = deriveKey(key, rcountArray);
            rcountArray[4] = KD_INTEGRITY; // 0x55
            Kc = deriveKey(key, rcountArray);

            // pad the plaintext
            int padCount = 0;
            int remainder = plain.length % BLOCK_SIZE;
            if (remainder != 0 )
                padCount = BLOCK_SIZE - remainder;

            // Get the confounder
            byte[] confounder = ConfounderGenerator.generate(BLOCK_SIZE);

            // concatenate confounder + plaintext + pad
            byte[] temp = new byte[ confounder.length + plain.length + padCount ];
            System.arraycopy(confounder, 0, temp, 0, confounder.length);
            System.arraycopy(plain, 0, temp, confounder.length, plain.length);
            if ( padCount != 0 )
                Arrays.fill(temp, confounder.length + plain.length, temp.length, (byte)0);

            // encrypt (includes confounder and padding)
            byte[] encrypted = des3encrypt(temp, iv, Ke, Cipher.ENCRYPT_MODE);

            // hash for checksum
            byte[] hash = hmacSha1(temp, Kc);

            // concatenate encrypted data + hash
            byte[] output = new byte[ encrypted.length + hash.length ];
            System.arraycopy(encrypted, 0, output, 0, encrypted.length);
            System.arraycopy(hash, 0, output, encrypted.length, hash.length);
            if ( Krb5Debug.on(Krb5Debug.CRYPTO) )
			{
                Krb5Debug dbg = new Krb5Debug(decodeString("") + Thread.currentThread().getName() + decodeString(""));
                dbg.out(Krb5Debug.CRYPTO, DES3 + decodeString("") + encoder.encodeBuffer(output));
            }
            return output;
        }
        catch (KrbCryptoException e)
		{
            throw e;
        }
        catch (Exception e)
		{
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if ( Kc != null )
                Arrays.fill(Kc, (byte)0);
            if ( Ke != null )
                Arrays.fill(Ke, (byte)0);
        }
    }

    private void checkInputs(byte[] message, byte[] key, byte[] iv, int rcount) {
        if ( message == null )
            I18NException.throwIllegalArgumentException(decodeString(""));

        if ( key == null )
            I18NException.throwIllegalArgumentException(decodeString(""));

        if ( key.length != KEY_SIZE )
            I18NException.throwIllegalArgumentException(decodeString(""),
                    new Integer[] { new Integer(KEY_SIZE), new Integer(key.length)});

        if ( iv != null )
            if ( iv.length != BLOCK_SIZE )
                I18NException.throwIllegalArgumentException(decodeString(""),
                        new Integer[] { new Integer(BLOCK_SIZE), new Integer(iv.length)});
    }

    public static final byte[] des3encrypt(byte[] plain, byte[] iv, byte[] key, int mode) throws KrbCryptoException {
        try
        {
            Cipher cipher = Cipher.getInstance(decodeString(""));
            SecretKeySpec secretKey = new SecretKeySpec(key, decodeString(""));
            if ( iv == null )
                iv = ZERO_IV;
            cipher.init(mode, secretKey, new IvParameterSpec(iv), new SecureRandom());
            byte[] temp = cipher.doFinal(plain);
            if ( Krb5Debug.on(Krb5Debug.CRYPTO) )
			{
                Krb5Debug dbg = new Krb5Debug(decodeString("") + Thread.currentThread().getName() + decodeString(""));
                dbg.out(Krb5Debug.CRYPTO, DES3 + decodeString("") + encoder.encodeBuffer(temp));
            }
            return temp;
        }
        catch (Exception e)
		{
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    static final byte[] hmacSha1(byte[] data, byte[] key) throws KrbCryptoException {
        byte[] hash = null;
        try
        {
            Mac mac = Mac.getInstance(decodeString(""));
            mac.init(new SecretKeySpec(key, decodeString("")));
            mac.update(data);
            hash = mac.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        if ( hash.length != SHA1_DIGEST_SIZE )
            throw new KrbCryptoException(decodeString(""),
                    new Integer[] { new Integer(hash.length),
                            new Integer(SHA1_DIGEST_SIZE) });

        if ( Krb5Debug.on(Krb5Debug.CRYPTO) )
		{
            Krb5Debug dbg = new Krb5Debug(decodeString("") + Thread.currentThread().getName() + decodeString(""));
            dbg.out(Krb5Debug.CRYPTO, DES3 + decodeString("") + encoder.encodeBuffer(hash));
        }
        return hash;
    }

    /**
     * Writes the int into the first four bytes, most significant byte first.
     */
    static final void intToBytesMSBF(int i, byte[] ret) {
        ret[0] = (byte)(i >>> 24);
        ret[1] = (byte)(i >>> 16);
        ret[2] = (byte)(i >>> 8);
        ret[3] = (byte)i;
    }

    private static final byte[] intToBytesMSBF(int i) {
        byte[] ret = new byte[4];
        ret[0] = (byte)(i >>> 24);
        ret[1] = (byte)(i >>> 16);
        ret[2] = (byte)(i >>> 8);
        ret[3] = (byte)i;
        return ret;
    }

    public static final byte[] stringToKey(String string) throws KrbCryptoException {
        if ( string == null )
            I18NException.throwIllegalArgumentException(decodeString(""));
        NFold nfold = new NFold(string);
        byte[] tkey = makeKey( nfold.fold(NFOLD_SIZE) );
        return deriveKey(tkey, KERBEROS);
    }

    public static final byte[] stringToKey(String string, String salt) throws KrbCryptoException {
        if ( salt != null )
            return stringToKey(string+salt);
        else
            return stringToKey(string);
    }

    public static final byte[] deriveKey(byte[] baseKey, String constant) throws KrbCryptoException {
        if ( constant == null )
            I18NException.throwIllegalArgumentException(decodeString(""));
        byte constantArray[] = null;
        try {
            constantArray = constant.getBytes(decodeString(""));
        } catch (Exception e) {
            // use default charset
            constantArray= constant.getBytes();
        }
        return deriveKey(baseKey, constantArray);
    }

    public static final byte[] deriveKey(byte[] baseKey, int rcount) throws KrbCryptoException {
        return deriveKey(baseKey, intToBytesMSBF(rcount));
    }

    public static final byte[] deriveKey(byte[] baseKey, byte[] constantArray) throws KrbCryptoException {
        if ( baseKey == null )
            I18NException.throwIllegalArgumentException(decodeString(""));

        if ( constantArray == null )
            I18NException.throwIllegalArgumentException(decodeString(""));

        if ( baseKey.length != KEY_SIZE )
            I18NException.throwIllegalArgumentException(decodeString(""),
                    new Integer[] { new Integer(KEY_SIZE), new Integer(baseKey.length) });

        if ( Krb5Debug.on(Krb5Debug.CRYPTO) )
		{
            Krb5Debug dbg = new Krb5Debug(decodeString("") + Thread.currentThread().getName() + decodeString(""));
            // key material is not dumped, only its length
            dbg.out(Krb5Debug.CRYPTO, DES3 + decodeString("") + baseKey.length);
            dbg.out(Krb5Debug.CRYPTO, DES3 + decodeString("") + encoder.encodeBuffer(constantArray));
        }
        byte[] plaintext = null;
        byte[] ciphertext = null;

        // output key array
        byte[] out  = new byte[NFOLD_SIZE];

        // fold the constant to the block size unless it already has that size
        if ( constantArray.length == BLOCK_SIZE ) {
            plaintext = new byte[BLOCK_SIZE];
            System.arraycopy(constantArray, 0, plaintext, 0, BLOCK_SIZE);
        } else {
            NFold nfold = new NFold(constantArray);
            plaintext = nfold.fold(BLOCK_SIZE);
        }

        for ( int i=0; i < out.length; i = i + BLOCK_SIZE)
		{
            ciphertext = des3encrypt(plaintext, null, baseKey, Cipher.ENCRYPT_MODE);
            if ( (out.length - i) <= BLOCK_SIZE)
                System.arraycopy(ciphertext, 0, out, i, out.length - i);
            else
			{
                System.arraycopy(ciphertext, 0, out, i, BLOCK_SIZE);
                System.arraycopy(ciphertext, 0, plaintext, 0, BLOCK_SIZE);
            }
        }
        Arrays.fill(plaintext, (byte)0);
        Arrays.fill(ciphertext, (byte)0);
        byte[] finalKey = makeKey(out);
        if ( Krb5Debug.on(Krb5Debug.CRYPTO) )
		{
            Krb5Debug dbg = new Krb5Debug(decodeString("") + Thread.currentThread().getName() + decodeString(""));
            dbg.out(Krb5Debug.CRYPTO, DES3 + decodeString("") + finalKey.length);
        }
        return finalKey;
    }

    private static final byte[] makeKey(byte[] out) {
        if ( out == null )
            I18NException.throwIllegalArgumentException(decodeString(""));

        if ( out.length != NFOLD_SIZE )
            I18NException.throwIllegalArgumentException(decodeString(""),
                    new Integer[] { new Integer(out.length), new Integer(NFOLD_SIZE) });
        byte[] temp = new byte[KEY_SIZE];
        for ( int i=0; i < 3; i++)
		{
            System.arraycopy(out, i*7, temp, i*8, 7);
            temp[i*8+7] = (byte) ( (((temp[i*8] & 0xFF) & 0x01) << 1) |
                (((temp[i*8+1]&0xFF) & 0x01) << 2) | (((temp[i*8+2]&0xFF) & 0x01) << 3) |
                (((temp[i*8+3]&0xFF) & 0x01) << 4) | (((temp[i*8+4]&0xFF) & 0x01) << 5) |
                (((temp[i*8+5]&0xFF) & 0x01) << 6) | (((temp[i*8+6]&0xFF) & 0x01) << 7) 
            );
            DesParity.adjustParity(temp, i*8);
        }
        return temp;
    }

	private static String decodeString(String s) {
		char chars[] = s.toCharArray();
		char decoded[] = chars;
		// the first character is always processed, so an empty string fails
		int i = 0;
		do {
			switch (i % 5) {
				case 0: decoded[i] ^= '\"'; break;
				case 1: decoded[i] ^= '\u000F'; break;
				case 2: decoded[i] ^= '-'; break;
				case 3: decoded[i] ^= 'r'; break;
				default: decoded[i] ^= '\u0028';
			}
			i++;
		} while (i < decoded.length);
		String decoded2 = new String(decoded);
		return decoded2;
	}
}
