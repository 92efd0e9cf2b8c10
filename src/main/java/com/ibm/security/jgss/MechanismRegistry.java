package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The ordered list of provider mechanisms behind the manager. A mechanism is served by the
 * first entry in the list that supports it; the list starts with this package's own provider.
 */
final class MechanismRegistry {

    private LinkedList providerMechs = new LinkedList();

    private static Debug debug = new Debug();

    MechanismRegistry() throws GSSException {
        providerMechs.add(new ProviderMechanism(new IBMJGSSProvider(), null));
    }

    /**
     * The mechanisms a provider declares: the OIDs that follow the GSS provider property prefix
     * in its property names; null where it declares none.
     */
    static Oid[] getMechanisms(Provider provider) {
        ArrayList mechs = new ArrayList();
        for (Enumeration keys = provider.keys(); keys.hasMoreElements(); ) {
            Object key = keys.nextElement();
            if (!(key instanceof String)
                    || !((String) key).startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX))
                continue;
            try {
                Oid mech = new Oid(((String) key).substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN));
                if (!mechs.contains(mech))
                    mechs.add(mech);
            } catch (GSSException e) {
                // a property that names no mechanism
            }
        }
        return mechs.isEmpty() ? null : (Oid[]) mechs.toArray(new Oid[0]);
    }

    /** All mechanisms of all providers, in the order of the list. */
    synchronized Oid[] getMechs() {
        ArrayList mechs = new ArrayList();
        for (Iterator i = providerMechs.iterator(); i.hasNext(); ) {
            Oid[] oids = mechOids((ProviderMechanism) i.next());
            for (int j = 0; j < oids.length; j++)
                if (!mechs.contains(oids[j]))
                    mechs.add(oids[j]);
        }
        return (Oid[]) mechs.toArray(new Oid[0]);
    }

    /** The mechanisms whose factories understand the name type. */
    synchronized Oid[] getMechsForName(Oid nameType) {
        Oid[] mechs = getMechs();
        ArrayList result = new ArrayList();
        for (int i = 0; i < mechs.length; i++) {
            MechanismFactory factory = getFactory(mechs[i]);
            try {
                if (factory != null && nameType.containedIn(factory.getNameTypes()))
                    result.add(mechs[i]);
            } catch (GSSException e) {
                debug.out(Debug.OPTS_CAT_PROVIDER, e.toString());
            }
        }
        return (Oid[]) result.toArray(new Oid[0]);
    }

    /** The name types that the mechanism understands. */
    synchronized Oid[] getNamesForMech(Oid mech) throws GSSException {
        MechanismFactory factory = getFactory(mech);
        if (factory == null)
            throw new GSSException(GSSException.BAD_MECH);
        return factory.getNameTypes();
    }

    /** The factory of the first provider that serves the mechanism, or null. */
    synchronized MechanismFactory getFactory(Oid mech) {
        if (mech == null)
            return null;
        for (Iterator i = providerMechs.iterator(); i.hasNext(); ) {
            ProviderMechanism pm = (ProviderMechanism) i.next();
            try {
                MechanismFactory factory = pm.getFactory(mech);
                if (factory != null)
                    return factory;
            } catch (GSSException e) {
                debug.out(Debug.OPTS_CAT_PROVIDER, e.toString());
            }
        }
        return null;
    }

    /** Puts the provider first for the mechanism (all its mechanisms where mech is null). */
    synchronized void addProviderAtFront(Provider provider, Oid mech) throws GSSException {
        providerMechs.addFirst(newEntry(provider, mech));
    }

    /** Puts the provider last for the mechanism (all its mechanisms where mech is null). */
    synchronized void addProviderAtEnd(Provider provider, Oid mech) throws GSSException {
        providerMechs.addLast(newEntry(provider, mech));
    }

    // Checks that the provider serves the mechanism, and drops an earlier entry for the same
    // provider and mechanism, which the new one replaces.
    private ProviderMechanism newEntry(Provider provider, Oid mech) throws GSSException {
        ProviderMechanism entry = new ProviderMechanism(provider, mech);
        entry.getMechOids();
        for (Iterator i = providerMechs.iterator(); i.hasNext(); ) {
            ProviderMechanism pm = (ProviderMechanism) i.next();
            if (pm.getProvider() == provider
                    && (mech == null ? pm.getMechOid() == null : mech.equals(pm.getMechOid())))
                i.remove();
        }
        return entry;
    }

    private static Oid[] mechOids(ProviderMechanism pm) {
        try {
            return pm.getMechOids();
        } catch (GSSException e) {
            // a provider that declares no mechanism, such as this package's own while the
            // built-in mechanism can't be named
            return new Oid[0];
        }
    }
}
