package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * This class represents the RSA Cipher implementation
 *  
 * @see Cipher
 * @see CipherSpi
 *
 **/

public final class RSACipher extends CipherSpi {
    private boolean decrypting = false;
    SecureRandom random = null;
    PKCS11Cipher cipher = null;
    private int mechanism;
    private int paddingIndicator = 0; // Assume PKCS padding is used.
    private BigInteger modulus;
    private byte[] data = null;
    private int dataUsed = 0;

    /**
     * Trace output is optional; every call on debug is guarded by a null check.
     */
    private static Debug debug = Debug.getInstance("pkcs11impl");
    private static String className = "com.ibm.crypto.pkcs11impl.provider.RSACipher";

    /**
     * Default constructor
     */
    public RSACipher() {
        // The integrity checks run before any state is set, so a failed check leaves no usable
        // instance.
        IBMPKCS11Impl.verifyJceJar();
        if (!IBMPKCS11Impl.verifySelfIntegrity (this.getClass ()))
            throw new SecurityException ("The IBM JCE PKCS11 provider may have been tampered.");
        // RSA_PKCS (CKM_RSA_PKCS) is default mechanism. Changed by setPadding call later.
        mechanism = 1;
    }

    /**
     * Set the current mode of this object.
     * Since we only provide the ECB mode, do nothing if a null mode is
     * provided.
     * @param mode the requested mode.
     * @exception NoSuchAlgorithmException if the requested mode is not
     * valid.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // ECB, a single-space mode and a null mode are accepted with no effect; any other non-null
        // string is rejected.
        if (mode != null && (mode.equals(" ") || mode.equalsIgnoreCase("ECB")))
            return;

        if (mode != null) {
            throw new NoSuchAlgorithmException("Mode: " + mode
                    + " not implemented");
        }

    }

    /**
     * Set the current padding scheme of this object.
     * @param paddingScheme the requested padding scheme.
     * @exception NoSuchPaddingException if the requested padding is not
     * supported.
     */
    protected void engineSetPadding(String paddingScheme)
            throws NoSuchPaddingException {

        if (debug != null)
            debug.entry(16384L, className, "engineSetPadding", ".".concat(
                    paddingScheme).concat("."));

        // Names are matched ignoring case; "PKCS" is accepted as a short form of PKCS1Padding.
        if (paddingScheme.equalsIgnoreCase("PKCS1Padding")
                || paddingScheme.equalsIgnoreCase("PKCS")) {
            paddingIndicator = 0;
            // CKM_RSA_PKCS
            mechanism = 1;
            if (debug != null)
                debug.exit(16384L, className, "engineSetPadding", "PKCS");
            return;
        }

        // A single space selects raw RSA, the same as NoPadding.
        if (paddingScheme.equals(" ")
                || paddingScheme.equalsIgnoreCase("NoPadding")
                || paddingScheme == null) {
            paddingIndicator = 1;
            // CKM_RSA_X_509 (raw RSA)
            mechanism = 3;
            if (debug != null)
                debug.exit(16384L, className, "engineSetPadding", "RAW RSA");
            return;
        }

        else {
            // Any other name leaves the current mechanism unchanged before throwing.
            if (debug != null)
                debug.exit(16384L, className, "engineSetPadding", "No such padding.");
            throw new NoSuchPaddingException("Padding: " + paddingScheme
                    + " not implemented");
        }
    }

    /**
     * Returns the block size (in bytes) of this object. This call is
     * merely a passthrough to the underlying private key. Since we
     * don't know what the case might be here, we simply don't return
     * anything.
     */
    protected int engineGetBlockSize() {
        return 0;
    }

    /**
     * Returns the size (in bytes) that the next engineDoFinal() call
     * would have to be in order to successfully operate on an input
     * of inputLen bytes.
     * @param inputLen the input length (in bytes)
     */

    protected int engineGetOutputSize(int inputLen) {
        // Requires a prior init, since modulus is set there.
        return ((modulus.bitLength() + 7) / 8);
    }

    /** 
     * Returns the initialization vector (IV) in a new buffer. RSA
     * uses no IV, so just return null.
     */
    protected byte[] engineGetIV() {
        return null;
    }

    /**
     * Returns the parameters used with this object. RSA uses no
     * parameters here, so just return null.
     */
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    /**
     * Initialize this cipher object to the opmode operation and the
     * key "key".
     *
     * @param opmode the operation mode of this cipher (e.g.
     * Cipher.ENCRYPT_MODE)
     * @param key the RSA public or private key
     * @param random If non null, specifies the source of randomness
     *
     * @exception InvalidKeyException
     */
    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {

        // Unwrapping counts as decrypting and wrapping as encrypting, so a private key is accepted
        // only for decrypt or unwrap and a public key only for encrypt or wrap.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            decrypting = true;
        else
            decrypting = false;

        PKCS11Key pkcs11Key;
        if (key == null) {
            throw new InvalidKeyException("No key given");
        }

        String algorithm = key.getAlgorithm();

        if (!algorithm.equals("RSA")) {
            throw new InvalidKeyException("Not a RSA key."
                    + "  Key algorithm is " + algorithm + ".");
        }

        if (key instanceof PublicKey) {
            if (decrypting) {
                throw new InvalidKeyException(
                        "Public Key cannot be used to decrypt.");
            }

            if (key instanceof RSAPublicKey) { // Plain key, not from SW
                KeyFactory kf = null;
                try {
                    // Plain RSA keys are translated by this provider's KeyFactory into a PKCS11Key
                    // so the token can use them; any failure, including the provider being
                    // unavailable, surfaces as InvalidKeyException.
                    kf = KeyFactory.getInstance("RSA", "IBMPKCS11Impl");
                    pkcs11Key = (PKCS11Key) kf.translateKey(key);
                } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L, className, "engineInit", new InvalidKeyException(
                                "Cannot convert key: " + key + " with reason: "
                                        + e.getMessage()));
                        debug.exit(16384L, className, "engineInit");
                    }
                    throw new InvalidKeyException("Cannot convert key: " + key
                            + " with reason: " + e.getMessage());
                }
            } else if (key instanceof PKCS11Key) // TBD: make sure it is RSA key.
            {
                pkcs11Key = (PKCS11Key) key;
            } else {
                if (debug != null) {
                    debug.exception(16384L, className, "engineInit", new InvalidKeyException("not RSA key"));
                    debug.exit(16384L, className, "engineInit");
                }
                throw new InvalidKeyException("not RSA key: " + key);
            }

            try {
                // The modulus is read from the caller's key, not from pkcs11Key, so a PKCS11Key passed
                // in directly must also implement RSAPublicKey; otherwise the cast fails and "Bad
                // key encoding" is thrown.
                RSAPublicKey pub = (RSAPublicKey) key;
                modulus = pub.getModulus();
            } catch (Exception ex) {
                throw new InvalidKeyException("Bad key encoding");
            }
        } // Public key
        else if (key instanceof PrivateKey) { // private key
            if (!decrypting) {
                throw new InvalidKeyException(
                        "Private key cannot be used to encrypt.");
            }
            if (key instanceof RSAPrivateKey
                    || key instanceof RSAPrivateCrtKey) {
                KeyFactory kf = null;
                try {
                    kf = KeyFactory.getInstance("RSA", "IBMPKCS11Impl");
                    pkcs11Key = (PKCS11Key) kf.translateKey(key);
                } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L, className, "engineInit", new InvalidKeyException(
                                "Cannot convert key: " + key + " with reason: "
                                        + e.getMessage()));
                        debug.exit(16384L, className, "engineInit");
                    }
                    throw new InvalidKeyException("Cannot convert key: " + key
                            + " with reason: " + e.getMessage());
                }
            } else if (key instanceof PKCS11Key) {// TBD: make sure it is RSA.
                pkcs11Key = (PKCS11Key) key;
            } else {
                if (debug != null) {
                    debug.exception(16384L, className, "engineInit", new InvalidKeyException("not RSA key"));
                    debug.exit(16384L, className, "engineInit");
                }
                throw new InvalidKeyException("not RSA key: " + key);
            }

            try {
                // As with the public branch, the modulus comes from the caller's key, which must
                // implement RSAPrivateKey for this cast to succeed.
                RSAPrivateKey priv = (RSAPrivateKey) key;
                modulus = priv.getModulus();
            } catch (Exception ex) {
                throw new InvalidKeyException("Bad key encoding");
            }
        } else
            throw new InvalidKeyException(
                    "Must be either public key or private key.");

        // The input buffer holds exactly one modulus worth of bytes, rounded up: a 2048-bit
        // modulus gives 256 bytes and a 1023-bit one gives 128. All update and doFinal calls
        // together may not exceed it.
        data = new byte[(modulus.bitLength() + 7) / 8];
        dataUsed = 0;

        // Create Cipher and initialize it
        cipher = new PKCS11Cipher(mechanism);
        // The mechanism is fixed here, so a padding change made after init does not affect this
        // cipher until the next init. The random argument is not passed on; null is given instead.
        cipher.engineInit(opmode, pkcs11Key.getObject(), null,
                (modulus.bitLength() + 7) / 8);
    }

    /** 
     * Initialize this cipher object to the opmode operation and the
     * key "key", using parameters params.
     *
     * @param opmode the operation mode of this cipher (e.g.
     * Cipher.ENCRYPT_MODE)
     * @param key the RSA public or private key
     * @param params parameters for this cipher
     * @param random If non null, specifies the source of randomness
     *
     * @exception InvalidKeyException
     * @exception InvalidAlgorithmParameterException
     */

    protected void engineInit(int opmode, Key key,
            AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The parameter spec is ignored; RSA here takes no parameters.
        engineInit(opmode, key, random);
    }

    /**
     * Initialize this cipher object to the opmode operation and the
     * key "key", using parameters params.
     *
     * @param opmode the operation mode of this cipher (e.g.
     * Cipher.ENCRYPT_MODE)
     * @param key the RSA public or private key
     * @param params parameters for this cipher
     * @param random If non null, specifies the source of randomness
     *
     *
     * @exception InvalidKeyException
     * @exception InvalidAlgorithmParameterException
     */

    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        // The parameters object is ignored, as in the spec variant.
        engineInit(opmode, key, random);
    }

    /**
     * Continue a multiple step encryption
     *
     * @param input the input buffer
     * @param inputOffset the offset in "input" where the input starts
     * @param inputLen the input length
     *
     * @return the new buffer allocated with only the output
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // The length is checked before copying, so a rejected call leaves the buffered bytes and
        // dataUsed unchanged.
        if (dataUsed + inputLen > data.length)
            throw new IllegalArgumentException(
                    "Input data too long for RSA encryption");

        System.arraycopy(input, inputOffset, data, dataUsed, inputLen);
        dataUsed += inputLen;
        // RSA produces nothing until doFinal, so updates only buffer input and return an empty
        // array.
        return (new byte[0]);
    }

    /** 
     * Continue a multiple step encryption
     *
     * @param input the input buffer
     * @param inputOffset the offset in "input" where the input starts
     * @param inputLen the input length
     *
     * @param output the buffer for the result
     * @param outputOffset the offset in "output" where the result is stored
     *
     * @return the number of bytes stored in "output"
     *
     * @exception ShortBufferException if the given output buffer is too 
     *  small to hold the result
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {

        if (dataUsed + inputLen > data.length)
            throw new IllegalArgumentException(
                    "Input data too long for RSA encryption");

        System.arraycopy(input, inputOffset, data, dataUsed, inputLen);
        dataUsed += inputLen;
        // Nothing is written to output; the input is only buffered.
        return (0);
    }

    /**
     * Finish a multiple-step encryption or decryption
     * 
     * @param input the input buffer
     * @param inputOffset the offset in "input" where the input starts
     * @param inputLen the input length
     *
     * @return the new buffer allocated with only the output
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        if (dataUsed + inputLen > data.length)
            throw new IllegalArgumentException(
                    "Input data too long for RSA encryption");

        // The copy is skipped for zero length so that a null input is allowed when nothing is
        // added.
        if (inputLen != 0) {
            System.arraycopy(input, inputOffset, data, dataUsed, inputLen);
        }
        // dataUsed is reset only after the token call returns; if it throws, the buffered bytes
        // remain for a later call.
        byte[] result = cipher.engineDoFinal(data, 0, dataUsed + inputLen);
        // Buffered input has been consumed; start fresh for the next operation
        dataUsed = 0;
        return (result);
    }

    /**
     *Finish a multiple-step encryption or decryption
     *
     *@param input the input buffer
     *@param inputOffset the offset in "input" where the input starts
     *@param inputLen the input length
     *
     *@param output the buffer for the result
     *@param outputOffset the offset in "output" where the result is stored
     *
     *@return the number of bytes stored in "output"
     *
     *@exception IllegalBlockSizeException if this cipher is in
     * a wrong state (e.g. has not been initialized)
     *@exception ShortBufferException if the given output buffer is too
     * small to hold the result
     *
     **/
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws IllegalBlockSizeException,
            ShortBufferException, BadPaddingException {
        if (dataUsed + inputLen > data.length)
            throw new IllegalArgumentException(
                    "Input data too long for RSA encryption");

        if (inputLen != 0) {
            System.arraycopy(input, inputOffset, data, dataUsed, inputLen);
        }
        // Same buffering rules as the array-returning doFinal; output capacity is left to
        // PKCS11Cipher.
        int result = cipher.engineDoFinal(data, 0, dataUsed + inputLen, output,
                outputOffset);
        // Buffered input has been consumed; start fresh for the next operation
        dataUsed = 0;
        return (result);
    }

    /**
     *Returns the key size of the given key object.
     *
     *@param key the key object.
     *
     *@return the key size of the given key object.
     *
     *@exception InvalidKeyException 
     **/

    protected int engineGetKeySize(Key key) throws InvalidKeyException {

        int bitLength = 0;
        BigInteger n;

        // Only the modulus bit length is returned, e.g. 2048 for a 2048-bit key. A public or
        // private key that is not an RSA key fails the cast and is reported as "Bad key encoding".
        // No init is needed.
        if (key instanceof PublicKey) {
            try {
                RSAPublicKey pub = (RSAPublicKey) key;
                n = pub.getModulus();
                bitLength = n.bitLength();
            } catch (Exception ex) {
                throw new InvalidKeyException("Bad key encoding");
            }

        } else if (key instanceof PrivateKey) {
            try {
                RSAPrivateKey priv = (RSAPrivateKey) key;
                n = priv.getModulus();
                bitLength = n.bitLength();
            } catch (Exception ex) {
                throw new InvalidKeyException("Bad key encoding");
            }

        } else
            throw new InvalidKeyException(
                    "Must be either public key or private key.");

        return bitLength;
    }

    /**
     * Wrap a key.
     *
     * @param key the key to be wrapped.
     *
     * @return the wrapped key.
     *
     * @exception IllegalBlockSizeException
     * @exception InvalidKeyException
     */

    protected byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException {
        int len = 0;
        // The wrap length is the larger of the modulus byte length and the key object's size: a
        // 2048-bit modulus and a 32-byte key give 256. The key must be a PKCS11Key and the cipher
        // must be initialised.
        if ((modulus.bitLength() + 7) / 8 > ((PKCS11Key) key).getObject()
                .size()) {
            len = (modulus.bitLength() + 7) / 8;
        } else {
            len = ((PKCS11Key) key).getObject().size();
        }
        return (cipher.engineWrap(((PKCS11Key) key).getObject(), len));
    }

    /**
     * Unwrap a previously wrapped key.
     *
     * @param wrappedKey the key to be unwrapped.
     *
     * @param wrappedKeyAlgorithm the algorithm associated with the wrapped
     * key.
     *
     * @param wrappedKeyType the type of the wrapped key. This is one of
     * Cipher.SECRET_KEY, Cipher.PRIVATE_KEY, or Cipher.PUBLIC_KEY.
     *
     * @return the unwrapped key, or null for an unknown key type.
     *
     * @exception InvalidKeyException if wrappedKey does not represent a 
     * wrapped key of type wrappedKeyType for the unwrapping key.
     * @exception NoSuchAlgorithmException if no installed providers 
     * can create keys of type wrappedKeyType for the wrapped key.
     */

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
            int wrappedKeyType) throws InvalidKeyException,
            NoSuchAlgorithmException {
        Key result = null;
        int[] attrTypes = null;
        Object[] attrValues = null;
        Object[] attrs = new Object[2];
        PKCS11Object objKey = null;

        // An unrecognised key type falls through without calling the token and returns null.
        switch (wrappedKeyType) {
        case Cipher.PUBLIC_KEY:
            // Each case builds the template attributes for the new token object, unwraps into it
            // and wraps the result as a Java key of the requested type.
            attrs = ConstructKeys.constructPublicKeyAttrs(wrappedKeyAlgorithm);
            attrTypes = (int[]) attrs[0];
            attrValues = (Object[]) attrs[1];
            objKey = cipher.engineUnwrap(wrappedKey, attrTypes, attrValues);
            result = ConstructKeys.constructPublicKey(objKey,
                    wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            attrs = ConstructKeys
                    .constructPrivateKeyAttrs(wrappedKeyAlgorithm);
            attrTypes = (int[]) attrs[0];
            attrValues = (Object[]) attrs[1];
            objKey = cipher.engineUnwrap(wrappedKey, attrTypes, attrValues);
            result = ConstructKeys.constructPrivateKey(objKey,
                    wrappedKeyAlgorithm);
            break;
        case Cipher.SECRET_KEY:
            attrs = ConstructKeys.constructSecretKeyAttrs(wrappedKeyAlgorithm);
            attrTypes = (int[]) attrs[0];
            attrValues = (Object[]) attrs[1];
            objKey = cipher.engineUnwrap(wrappedKey, attrTypes, attrValues);
            result = ConstructKeys.constructSecretKey(objKey,
                    wrappedKeyAlgorithm);
            break;
        default:
            break;
        }

        return result;
    }
}
