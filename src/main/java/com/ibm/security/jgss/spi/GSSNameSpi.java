package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism-specific name element, as a mechanism implements it.
 */
public interface GSSNameSpi {

    /** The mechanism this name element belongs to. */
    Oid getMechanism();

    /** The name type of the name's string form. */
    Oid getStringNameType();

    boolean isAnonymousName();

    /** The mechanism's own encoding of the name, put into exported names. */
    byte[] export() throws GSSException;
}
