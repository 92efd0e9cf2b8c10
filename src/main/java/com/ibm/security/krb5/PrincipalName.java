package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import org.apache.kerby.kerberos.kerb.type.base.NameType;

/**
 * A Kerberos principal name; a name given without a realm is in the default realm of the
 * configuration.
 */
public class PrincipalName extends org.apache.kerby.kerberos.kerb.type.base.PrincipalName {

    public static final int NT_PRINCIPAL = 1;
    public static final int NT_SRV_INST = 2;

    public PrincipalName(String name) throws KrbException {
        this(name, NT_PRINCIPAL);
    }

    public PrincipalName(String name, int type) throws KrbException {
        super(name, NameType.fromValue(type));
        if (getRealm() == null)
            setRealm(Config.getInstance().getDefaultRealm());
    }

    /** The same name, as read from a message, in the given realm. */
    PrincipalName(org.apache.kerby.kerberos.kerb.type.base.PrincipalName name, String realm) {
        super(name.getNameStrings(), name.getNameType());
        setRealm(realm != null ? realm : name.getRealm());
    }

    public String getRealmString() {
        return getRealm();
    }

    /** The default salt of the principal's password keys: the realm, then the name's components. */
    public String getSalt() {
        return makeSalt(this);
    }
}
