package com.ibm.security.krb5;

import org.apache.kerby.kerberos.kerb.type.kdc.KdcOptions;

/**
 * The options of a KDC request, by their bit numbers in RFC 4120 (5.4.1).
 */
public class KDCOptions extends KdcOptions {

    public static final int FORWARDABLE = 1;
    public static final int PROXIABLE = 3;

    public void set(int option, boolean value) {
        if (value)
            setFlag(0x80000000 >>> option);
        else
            clearFlag(0x80000000 >>> option);
    }
}
