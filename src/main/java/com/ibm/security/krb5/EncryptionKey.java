package com.ibm.security.krb5;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;

/**
 * A Kerberos key; a password gives one by the string-to-key function of its encryption type.
 */
public class EncryptionKey extends org.apache.kerby.kerberos.kerb.type.base.EncryptionKey {

    /** The encryption type of a password key where none is asked for. */
    public static final int DEFAULT_ETYPE = EncryptionType.AES256_CTS_HMAC_SHA1_96.getValue();

    public EncryptionKey(String password, String salt) throws KrbException {
        this(password, salt, DEFAULT_ETYPE);
    }

    public EncryptionKey(String password, String salt, int eType) throws KrbException {
        this(stringToKey(password, salt, eType));
    }

    EncryptionKey(org.apache.kerby.kerberos.kerb.type.base.EncryptionKey key) {
        super(key.getKeyType(), key.getKeyData(), key.getKvno());
    }

    private static org.apache.kerby.kerberos.kerb.type.base.EncryptionKey stringToKey(
            String password, String salt, int eType) throws KrbException {
        try {
            return EncryptionHandler.string2Key(password, salt, null, EncryptionType.fromValue(eType));
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbException(KrbErrorCode.KDC_ERR_ETYPE_NOSUPP.getValue(), e.getMessage());
        }
    }

    public byte[] getBytes() {
        return getKeyData();
    }

    public int getEType() {
        return getKeyType().getValue();
    }

    /** The key version, or null where it is not known. */
    public Integer getKeyVersionNumber() {
        return getKvno() < 0 ? null : Integer.valueOf(getKvno());
    }
}
