package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism-specific credential element, as a mechanism implements it.
 */
public interface GSSCredentialSpi {

    void dispose() throws GSSException;

    /** The name the credential is for. */
    GSSNameSpi getName() throws GSSException;

    /** Remaining lifetime, in seconds, for initiating contexts. */
    int getInitLifetime() throws GSSException;

    /** Remaining lifetime, in seconds, for accepting contexts. */
    int getAcceptLifetime() throws GSSException;

    boolean isInitiatorCredential() throws GSSException;

    boolean isAcceptorCredential() throws GSSException;

    Oid getMechanism();
}
