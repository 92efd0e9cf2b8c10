package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The entry point of a mechanism. A provider names its class in the property
 * GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + the mechanism's OID; it needs a public
 * no-argument constructor.
 */
public interface MechanismFactory {

    Oid getMechanismOid();

    /** The name types the mechanism understands. */
    Oid[] getNameTypes() throws GSSException;

    /** A credential element for the name (null: the default principal). */
    GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
            int acceptLifetime, int usage) throws GSSException;

    GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException;

    GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

    /** An initiator's context for the peer. */
    GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myInitiatorCred,
            int lifetime) throws GSSException;

    /** An acceptor's context. */
    GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred) throws GSSException;

    /** An acceptor's context that belongs to the given GSSContext. */
    GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred, GSSContext ctx)
            throws GSSException;

    /** A context imported from an exported context token. */
    GSSContextSpi getMechanismContext(byte[] interProcessToken) throws GSSException;
}
