/*
 * Implements a GSS-API credential as an ordered map from mechanism OID to that mechanism's
 * credential element, which the manager builds through its mechanism factories. The name-taking
 * constructors all go through add, which canonicalizes the requested name for each mechanism and
 * asks the manager for the element. Queries either read one element, failing with BAD_MECH when
 * the mechanism has none, or combine all elements, as the usage and lifetime methods do. After
 * dispose every query and add fail with NO_CRED, while dispose itself may be called again without
 * effect.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A credential: one mechanism-specific credential element per mechanism, got from the
 * mechanism factories through the manager.
 */
public class GSSCredentialImpl implements GSSCredential {

    private GSSManagerImpl manager;
    /**
     * Insertion order decides which element getName reports and the order getMechs returns. Each
     * mechanism holds at most one element.
     */
    private LinkedHashMap elements = new LinkedHashMap(); // Oid -> GSSCredentialSpi
    /**
     * Once true, checkUsable turns every query and add into NO_CRED.
     */
    private boolean disposed = false;

    /** The default credential: the default principal, for every mechanism of the manager. */
    GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
        this(manager, null, GSSCredential.DEFAULT_LIFETIME, (Oid[]) null, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid mech, int usage)
            throws GSSException {
        // A null mechanism becomes a null array, which the main constructor takes as every
        // mechanism of the manager.
        this(manager, name, lifetime, mech == null ? null : new Oid[] { mech }, usage);
    }

    /** Null mechs stands for every mechanism of the manager. */
    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid[] mechs, int usage)
            throws GSSException {
        this.manager = manager;
        if (mechs == null)
            mechs = manager.getMechs();
        for (int i = 0; i < mechs.length; i++)
            add(name, lifetime, lifetime, mechs[i], usage);
    }

    /** A credential of one element, such as a delegated credential. */
    GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi element) {
        this.manager = manager;
        // The element is keyed by its own mechanism, so getCred and element find it under that
        // OID.
        elements.put(element.getMechanism(), element);
    }

    /** The element for the mechanism when its usage is the one asked for, else null. */
    public GSSCredentialSpi getCred(Oid mech, int usage) throws GSSException {
        checkUsable();
        GSSCredentialSpi element = (GSSCredentialSpi) elements.get(mech);
        // The usage must match exactly: an element that both initiates and accepts counts as
        // INITIATE_AND_ACCEPT, so asking for INITIATE_ONLY returns null here.
        if (element == null || usageOf(element) != usage)
            return null;
        return element;
    }

    public void dispose() throws GSSException {
        // A repeated dispose is a no-op, not a NO_CRED failure.
        if (disposed)
            return;
        for (Iterator i = elements.values().iterator(); i.hasNext(); )
            ((GSSCredentialSpi) i.next()).dispose();
        elements.clear();
        disposed = true;
    }

    /** The name of the first element, or null where the credential holds no named element. */
    public GSSName getName() throws GSSException {
        checkUsable();
        for (Iterator i = elements.values().iterator(); i.hasNext(); ) {
            GSSNameSpi name = ((GSSCredentialSpi) i.next()).getName();
            if (name != null)
                return manager.createName(name);
        }
        return null;
    }

    public GSSName getName(Oid mech) throws GSSException {
        GSSNameSpi name = element(mech).getName();
        return name == null ? null : manager.createName(name);
    }

    /** The shortest remaining lifetime over the elements and their usages. */
    public int getRemainingLifetime() throws GSSException {
        checkUsable();
        // INDEFINITE_LIFETIME is the start value, so a credential with no elements reports it. An
        // element with an initiator lifetime of 300 and an acceptor lifetime of 120 gives 120.
        int lifetime = INDEFINITE_LIFETIME;
        for (Iterator i = elements.values().iterator(); i.hasNext(); ) {
            GSSCredentialSpi element = (GSSCredentialSpi) i.next();
            if (element.isInitiatorCredential())
                lifetime = Math.min(lifetime, element.getInitLifetime());
            if (element.isAcceptorCredential())
                lifetime = Math.min(lifetime, element.getAcceptLifetime());
        }
        return lifetime;
    }

    public int getRemainingInitLifetime(Oid mech) throws GSSException {
        GSSCredentialSpi element = element(mech);
        // A 0 marks an element that can't initiate, not an error.
        return element.isInitiatorCredential() ? element.getInitLifetime() : 0;
    }

    public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
        GSSCredentialSpi element = element(mech);
        return element.isAcceptorCredential() ? element.getAcceptLifetime() : 0;
    }

    /** Initiate, accept or both, as the elements allow together. */
    public int getUsage() throws GSSException {
        checkUsable();
        boolean initiate = false, accept = false;
        for (Iterator i = elements.values().iterator(); i.hasNext(); ) {
            GSSCredentialSpi element = (GSSCredentialSpi) i.next();
            // The flags are ORed over all elements, so one initiator-only element plus one
            // acceptor-only element give INITIATE_AND_ACCEPT.
            initiate |= element.isInitiatorCredential();
            accept |= element.isAcceptorCredential();
        }
        return usage(initiate, accept);
    }

    public int getUsage(Oid mech) throws GSSException {
        return usageOf(element(mech));
    }

    public Oid[] getMechs() throws GSSException {
        checkUsable();
        return (Oid[]) elements.keySet().toArray(new Oid[0]);
    }

    public void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage)
            throws GSSException {
        checkUsable();
        // A second element for a mechanism already held fails and is not replaced.
        if (elements.containsKey(mech))
            throw new GSSException(GSSException.DUPLICATE_ELEMENT);
        // A null name leaves the element unnamed, and the factory receives null.
        GSSNameSpi nameElement = null;
        if (name != null) {
            // A name from another implementation is rebuilt through the manager from its string
            // and name type, so it can be canonicalized here.
            GSSNameImpl mechName = (GSSNameImpl) (name instanceof GSSNameImpl ? name
                    : manager.createName(name.toString(), name.getStringNameType()));
            mechName.canonicalize(mech);
            nameElement = mechName.getMechName(mech);
        }
        // The map changes only if the factory returns without throwing, so a failed add leaves the
        // credential as it was.
        elements.put(mech, manager.createMechCredential(nameElement, initLifetime,
                acceptLifetime, usage, mech));
    }

    public boolean equals(Object another) {
        if (this == another)
            return true;
        // Two credentials are equal when their maps hold equal entries. LinkedHashMap equality
        // ignores insertion order, and hashCode uses the same map so the two stay consistent.
        return another instanceof GSSCredentialImpl
                && elements.equals(((GSSCredentialImpl) another).elements);
    }

    public int hashCode() {
        return elements.hashCode();
    }

    /**
     * Shared lookup for the per-mechanism queries: NO_CRED after dispose, and BAD_MECH for a
     * mechanism with no element.
     */
    private GSSCredentialSpi element(Oid mech) throws GSSException {
        checkUsable();
        GSSCredentialSpi element = (GSSCredentialSpi) elements.get(mech);
        if (element == null)
            throw new GSSException(GSSException.BAD_MECH);
        return element;
    }

    private static int usageOf(GSSCredentialSpi element) throws GSSException {
        return usage(element.isInitiatorCredential(), element.isAcceptorCredential());
    }

    private static int usage(boolean initiate, boolean accept) {
        if (initiate && accept)
            return INITIATE_AND_ACCEPT;
        return initiate ? INITIATE_ONLY : ACCEPT_ONLY;
    }

    private void checkUsable() throws GSSException {
        if (disposed)
            throw new GSSException(GSSException.NO_CRED);
    }
}
