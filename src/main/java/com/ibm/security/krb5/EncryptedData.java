package com.ibm.security.krb5;

import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;

/**
 * Encrypted Kerberos data; here, the names of the encryption types.
 */
public class EncryptedData {

    public static String encTypeToString(int eType) {
        EncryptionType type = EncryptionType.fromValue(eType);
        return type == EncryptionType.NONE ? "unknown (" + eType + ")" : type.getName();
    }
}
