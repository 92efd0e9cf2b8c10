package com.ibm.security.jgss;

import java.security.PrivilegedAction;

import org.ietf.jgss.Oid;

/**
 * Sets up the provider's properties: the built-in mechanism's OID, under the GSS provider
 * property prefix, names its MechanismFactory class.
 */
final class ProviderInitAction implements PrivilegedAction {

    private final IBMJGSSProvider provider;

    ProviderInitAction(IBMJGSSProvider provider) {
        this.provider = provider;
    }

    public Object run() {
        Oid mech = IBMJGSSProvider.getKrb5Mechanism();
        // the OID is a hidden string; where it could not be made there is no mechanism to declare
        if (mech != null)
            provider.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mech,
                    IBMJGSSProvider.getKrb5FactoryClassName());
        return null;
    }
}
