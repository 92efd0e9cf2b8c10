package com.ibm.security.jgss.spi;

import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A mechanism-specific security context, as a mechanism implements it. The tokens it reads
 * and returns during establishment are its own, without the GSS-API initial-token framing.
 */
public interface GSSContextSpi {

    /** Reads len bytes of the peer's token (none on the first call); returns the next token or null. */
    byte[] initSecContext(InputStream is, int len) throws GSSException;

    /** Reads len bytes of the initiator's token; returns the reply token or null. */
    byte[] acceptSecContext(InputStream is, int len) throws GSSException;

    boolean isEstablished();

    void dispose() throws GSSException;

    int getWrapSizeLimit(int qop, boolean confReq, int maxTokSize) throws GSSException;

    byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException;

    void wrap(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException;

    byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException;

    void unwrap(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException;

    byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException;

    void getMIC(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException;

    void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset,
            int msgLen, MessageProp msgProp) throws GSSException;

    void verifyMIC(InputStream is, InputStream msgStr, MessageProp msgProp) throws GSSException;

    void requestMutualAuth(boolean state) throws GSSException;

    void requestReplayDet(boolean state) throws GSSException;

    void requestSequenceDet(boolean state) throws GSSException;

    void requestCredDeleg(boolean state) throws GSSException;

    void requestAnonymity(boolean state) throws GSSException;

    void requestConf(boolean state) throws GSSException;

    void requestInteg(boolean state) throws GSSException;

    void requestLifetime(int lifetime) throws GSSException;

    void setChannelBinding(ChannelBinding cb) throws GSSException;

    /** The mechanisms that may be negotiated, with the credential they come from. */
    void setNegMechs(Oid[] mechs, GSSCredential cred) throws GSSException;

    boolean getCredDelegState();

    boolean getMutualAuthState();

    boolean getReplayDetState();

    boolean getSequenceDetState();

    boolean getAnonymityState();

    boolean isTransferable() throws GSSException;

    boolean isProtReady();

    boolean getConfState();

    boolean getIntegState();

    int getLifetime();

    GSSNameSpi getSrcName() throws GSSException;

    GSSNameSpi getTargName() throws GSSException;

    Oid getMech() throws GSSException;

    GSSCredentialSpi getDelegCred() throws GSSException;
}
