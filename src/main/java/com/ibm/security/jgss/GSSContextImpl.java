/*
 * Implements the GSSContext API as a front end over a mechanism-specific GSSContextSpi, and adds
 * or strips a mechanism token header around every establishment token. Construction picks or
 * checks a credential. An initiating context builds its mechanism context at once, while an
 * accepting context waits for its first token and takes the mechanism from that token's header.
 * The fields state, mech, credential, lifetime and startTime are shared by all methods: state
 * records whether mechContext exists, and lifetime with startTime drives the expiry test in
 * checkUsable, which guards every per-message and flag-request method. Lists of negotiable
 * mechanisms, either built from the credential and manager minus SPNEGO or given to setNegMechs,
 * are passed to the mechanism context when it starts, and dispose clears everything so that later
 * calls fail.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

public class GSSContextImpl implements GSSContext {
    /**
     * The credential the context was built with, either from the caller or created by the manager;
     * its element for the chosen mechanism is kept in credentialSpi once that mechanism is known.
     */
    private GSSCredentialImpl credential = null;
    private GSSCredentialSpi credentialSpi = null;
    private GSSNameSpi nameSpi = null;
    private GSSManagerImpl manager = null;
    /**
     * Mechanism context that does the real token and message work. It is null until the initiator
     * constructor finishes or the acceptor reads its first token, and again after dispose;
     * checkUsable tests for that.
     */
    private GSSContextSpi mechContext = null;
    /**
     * Lifetime in seconds. It stays -1 for an acceptor until the first token arrives, and is then
     * set to the credential's accept lifetime.
     */
    private int lifetime = -1;
    /**
     * Creation time in whole seconds since the epoch; expiry is counted from here, not from when
     * establishment completes.
     */
    private long startTime = 0;
    private Oid mech = null;
    private final Oid defaultMech = GSSManagerImpl.getKrb5Mechanism();
    private boolean initiator = true, disposed = false;
    /**
     * Used only as values of state. ACCEPT_USAGE means mechContext has been created, for
     * initiators as well as acceptors.
     */
    private final int INITIATE_USAGE = 0, ACCEPT_USAGE = 1;
    private int state = INITIATE_USAGE;

    private static Debug debug = new Debug();

    /**
     * Set together by setNegMechs, holding the filtered list and the credential it was checked
     * against; when the mechanism context starts, both take precedence over the default list from
     * buildNegMechs.
     */
    private GSSCredential negotiatedCred;
    private Oid[] negMechs;

    /**
     * Moves from 0 to 1 under the object lock on the first initSecContext call and is never reset,
     * so every later call reads an input token.
     */
    private int initCount = 0;


    /* CONSTRUCTORS */

    /**
     * Constructor used to create a GSSContextImpl for initiation of
     * the security context.
     */
    GSSContextImpl(GSSManagerImpl manager,
	GSSName peer, Oid mech, GSSCredential myCred, int lifetime)
		throws GSSException {
	// defaultMech is an instance field initializer, so it is already set when this body runs. A
	// null mech falls back to the mechanism from getKrb5Mechanism.
	if (mech == null)
	    mech = defaultMech;
	initialize(manager, true, peer, mech, myCred, lifetime);
    }

    /**
     * Constructor used to create a GSSContextImpl for acceptance
     * of a security context.
     */
    GSSContextImpl(GSSManagerImpl manager, GSSCredential myCred)
		throws GSSException {
	// The acceptor passes no peer, mechanism or lifetime; acceptSecContext fills these in from the
	// first token.
	initialize(manager, false, null, null, myCred, 0);
    }

    /**
     * Re-creating a context from an exported token is not supported.
     */
    GSSContextImpl(GSSManagerImpl manager, byte [] exportedContext)
		throws GSSException {
	// Every call throws UNAVAILABLE, so no context is ever built from an exported token.
	I18NException.throwGSSException(GSSException.UNAVAILABLE,
		0,
		decodeString(""));
    }

    /**
     * Initialize the GSSContext.
     */
    private void initialize(GSSManagerImpl manager, boolean initiator,
	GSSName peer, Oid mech, GSSCredential myCred, int lifetime)
		throws GSSException {
	this.manager = manager;
	debug.out(Debug.OPTS_CAT_CONTEXT, decodeString("") +
	    (initiator ? decodeString("") :
	    decodeString("")) +
	    decodeString("") +
	    (myCred != null ? decodeString("") :
	    decodeString("")));

	// With no caller credential, the manager creates a default one whose usage matches the
	// direction; the initiator's request also carries the requested lifetime and mechanism.
	if (myCred == null) {
	    /* this is for the default credential case */
	    GSSCredential tempCred;
	    if (initiator) {
		debug.out(Debug.OPTS_CAT_CONTEXT, decodeString(""));
		tempCred = manager.createCredential(null,
		    lifetime,
		    mech,
		    GSSCredential.INITIATE_ONLY);
	    } else {
		debug.out(Debug.OPTS_CAT_CONTEXT, decodeString(""));
		tempCred = manager.createCredential(GSSCredential.ACCEPT_ONLY);
	    }
	    // The cast relies on the manager returning its own credential class.
	    credential = (GSSCredentialImpl) tempCred;
	} else if (myCred instanceof GSSCredentialImpl) {
	    /* this is for the user provided credential case */
	    credential = (GSSCredentialImpl) myCred;

	    /* verify that this is a valid credential */
	    if (credential.getName() == null) {
		I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0,
		decodeString(""));
	    }

	    /* verify that usage matched with direction of operation */
	    int credUsage = credential.getUsage();
	    // A supplied credential must not contradict the direction: ACCEPT_ONLY is refused for an
	    // initiator and INITIATE_ONLY for an acceptor, while INITIATE_AND_ACCEPT passes both
	    // checks.
	    if (initiator && credUsage == GSSCredential.ACCEPT_ONLY) {
		I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0,
		    decodeString(""));
	    }
	    if ((!initiator) && credUsage == GSSCredential.INITIATE_ONLY) {
		I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0,
		    decodeString(""));
	    }
	} else {
	    /* credentials of other implementations are not supported */
	    I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0,
		decodeString(""));
	}

	debug.out(Debug.OPTS_CAT_CONTEXT, decodeString("") +
	    credential.getUsage());

	// Only the initiator resolves the credential element, lifetime, peer name and mechanism
	// context here. The acceptor does this in acceptSecContext once a token header names the
	// mechanism.
	if (initiator) { /* initialize if initiator */
	    /* get default mech. credential if needed */
	    credentialSpi = credential.getCred(mech,
			GSSCredential.INITIATE_ONLY);
	    // An element that can both initiate and accept is used when there is no initiate-only
	    // element for the mechanism; if neither exists, NO_CRED is thrown below.
	    if (null == credentialSpi) {
		// if no init mech credential is found, try INITIATE_AND_ACCEPT
		credentialSpi = credential.getCred(mech,
			GSSCredential.INITIATE_AND_ACCEPT);
	    }

	    if (null == credentialSpi) {
		I18NException.throwGSSException(GSSException.NO_CRED, 0,
		    decodeString(""),
		    new String[]{mech.toString()});
	    }

	    /* get default init lifetime */
	    int credInitLifetime = credentialSpi.getInitLifetime();

	    /* make sure we have a valid lifetime */
	    if (credInitLifetime <= 0) {
		// A credential element with no initiate lifetime left stops construction before any peer
		// name or mechanism context is made.
		I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0,
		    decodeString(""));
	    }

	    /* clamp the requested init lifetime to max allowed */
	    this.lifetime = clampLifetime(lifetime, credInitLifetime);

	    /* get Mech.NameSpi */
	    if (peer == null)
		I18NException.throwGSSException(GSSException.BAD_NAME, 0,
		    decodeString(""));
	    // A name of the library's own class may already hold an element for this mechanism.
	    // Otherwise nameSpi stays null and the name is rebuilt below.
	    if (peer instanceof GSSNameImpl) {
		nameSpi = ((GSSNameImpl) peer).getMechName(mech);
	    }

	    /* convert name if needed */
	    if (nameSpi == null) {
		String peerName = peer.toString();
		Oid peerNameType = peer.getStringNameType();
		debug.out(Debug.OPTS_CAT_CONTEXT, decodeString("")
		    + peerName + decodeString("")
		    + peerNameType + decodeString("") + mech);

		GSSName tempName = null;
		// An exported name is rebuilt from its exported bytes. Every other name type, including a
		// null type, is rebuilt from its string form and type for the chosen mechanism.
		if (peerNameType == null) {
		    tempName = manager.createName(peerName, peerNameType, mech);
		} else if (peerNameType.equals(GSSName.NT_EXPORT_NAME)) {
		    tempName = manager.createName(
				peer.export(), peerNameType, mech);
		} else {
		    tempName = manager.createName(peerName, peerNameType, mech);
		}
		// The cast relies on manager.createName returning GSSNameImpl.
		nameSpi = ((GSSNameImpl) tempName).getMechName(mech);
	    }

	    /* create GSSContextSpi instance */
	    mechContext = manager.createMechContext(nameSpi,
					    credentialSpi,
					    this.lifetime,
					    mech);
	    // A manager that cannot build a context for this mechanism yields NO_CONTEXT, naming the
	    // mechanism OID.
	    if (mechContext == null)
		I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
		    decodeString(""), new String[]{mech.toString()});

	    /* Set negmechs list */
	    try {
		// A failure while passing the list is caught and ignored, and construction continues.
		mechContext.setNegMechs(buildNegMechs(credential), credential);
	    } catch (GSSException e) {
	    }
	    // For an initiator this only records that mechContext exists; acceptSecContext is refused
	    // for initiators anyway.
	    state = ACCEPT_USAGE;
	}

	this.mech = mech;
	// Seconds, to match the unit of lifetime in getRemainingLifetime.
	startTime = System.currentTimeMillis()/1000;
	this.initiator = initiator;
    }

    /* INITIATE */

    /**
     * Initiates context establishment
     * returns null if there is no data to send
     */
    public byte [] initSecContext(byte [] input_token, int offset, int input_len)
			throws GSSException {

	// Wraps the stream form. A null or empty input leaves is null, and an empty output is returned
	// as null.
	byte [] output_token = null;
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	InputStream is = null;

	/* set is if token is non-null */
	if (input_token != null && input_len > 0) {
	    /* check for overflows */
	    int arraySpace = input_token.length - offset;
	    // Example: length 100, offset 90, input_len 20 leaves 10 bytes of room, which is less than
	    // 20, so DEFECTIVE_TOKEN is thrown before any stream is made.
	    if (arraySpace < input_len) {
		I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
		    0, decodeString(""), new Integer[]
		    {new Integer(input_token.length),
		    new Integer(offset),
		    new Integer(input_len)});
	    }

	    /* Debug data if input token is non-null */
	    debug.out(Debug.OPTS_CAT_CONTEXT, decodeString("") +
		input_len + decodeString("") + offset + "");
	    debug.out(Debug.OPTS_CAT_CONTEXT, input_token);

	    is = new ByteArrayInputStream(input_token, offset, input_len);
	}

	/* call the next method which does the real work */
	initSecContext(is, os);

	// An empty stream means the mechanism produced nothing, so the caller gets null and has
	// nothing to send.
	if (os.size() > 0) {
	    output_token = os.toByteArray();
	    debug.out(Debug.OPTS_CAT_CONTEXT, decodeString("") +
		output_token.length);
	} else {
	    debug.out(Debug.OPTS_CAT_CONTEXT, decodeString(""));
	}

	return output_token;
    }

    /**
     * Initiates context establishment
     */
    public int initSecContext(InputStream inStream, OutputStream os)
		throws GSSException {
	// The expiry check applies here too; mechContext always exists for an initiator after its
	// constructor succeeds.
	checkUsable(false);

	// An acceptor may not call this method, even though its mechContext exists after the first
	// accepted token.
	if (!initiator) I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
		decodeString(""));

	byte [] output_token = null;

	/* Only the first call creates the initial token without reading
	 * any input.
	 */
	boolean firstCall = false;
	synchronized(this) {
	    // Only the thread that finds initCount at 0 builds the first token; the lock stops two
	    // concurrent first calls from both doing so.
	    if (initCount == 0) {
		firstCall = true;
		initCount++;
	    }
	}
	debug.out(Debug.OPTS_CAT_CONTEXT, decodeString("") +
	     firstCall);

	if (firstCall) {
	    // On the first round, pass on the list given to
	    // setNegMechs() if one was set.
	    if (negMechs != null)
		try {
		    // A list given to setNegMechs replaces the default list set in initialize, but only
		    // before the first token is built.
		    mechContext.setNegMechs(negMechs,negotiatedCred);
		} catch (GSSException e) {}
	    // The first token is made without input, whatever stream the caller passed.
	    output_token = mechContext.initSecContext((InputStream) null, 0);
	} else {
	    // Later rounds parse the header from the stream; it supplies the mechanism OID and the
	    // length of the inner token that the mechanism reads.
	    TokenHeader tokenHdr = new TokenHeader(inStream);

	    /* Verify that mech oid of the token header is same as
	       mech oid of this context */
	    Oid oid = tokenHdr.getMechanism();
	    if (!oid.equals(mech))
		I18NException.throwGSSException(GSSException.BAD_MECH, 0,
		    decodeString(""),
		    new String[]{oid.toString(),mech.toString()});

	    /* call the mech:initSecContext() */
	    output_token = mechContext.initSecContext(inStream, tokenHdr.getMechTokenLen());
	}

	int bytesWr = 0;
	if (output_token != null) {
	    debug.out(Debug.OPTS_CAT_CONTEXT, decodeString("")
		+ output_token.length);
	    // The mechanism's bytes are framed with a header naming this context's mechanism. The
	    // return value is the whole encoded length, header included, or 0 when nothing was
	    // written.
	    TokenHeader tokenHdr = new TokenHeader(mech, output_token);
	    tokenHdr.asn1Encode(os);
	    bytesWr = tokenHdr.getEncodedLength();
	} else {
	    debug.out(Debug.OPTS_CAT_CONTEXT, decodeString(""));
	}

	return bytesWr;
    }

    /* ACCEPT */

    /**
     * Accepts context establishment
     * returns null if there is no data to send
     */
    public byte [] acceptSecContext(byte [] input_token, int offset, int input_len)
			throws GSSException {
	// Unlike initiation, an acceptor needs a token on every call, so null is refused here.
	if (input_token == null) I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
		decodeString(""));

	/* check for overflows */
	int arraySpace = input_token.length - offset;
	if (arraySpace < input_len) {
	    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
		decodeString(""), new Integer[]
		{new Integer(input_token.length),
		new Integer(offset),
		new Integer(input_len)});
	}

	InputStream is = new ByteArrayInputStream(
			    input_token, offset, input_len);
	ByteArrayOutputStream os = new ByteArrayOutputStream();

	// The stream method writes only when the mechanism produced a reply, so an empty stream
	// becomes a null return.
	acceptSecContext(is, os);

	byte[] output_token = null;
	if (os.size() > 0)
	    output_token = os.toByteArray();
	return output_token;
    }

    /**
     * Accepts context establishment
     */
    public void acceptSecContext(InputStream inStream, OutputStream os)
		throws GSSException {
	byte [] output_token = null;
	// An initiating context may not accept tokens.
	if (initiator) I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
		decodeString(""));

	// The header is read before the state check, so on the first call its OID decides which
	// mechanism this acceptor uses.
	TokenHeader tokenHdr = new TokenHeader(inStream);
	Oid oid = tokenHdr.getMechanism();
	// mechContext already exists, so later tokens must name the same mechanism as the first one.
	if (state == ACCEPT_USAGE) {
	    checkUsable(false);

	    /* Verify that mech oid of the token header is same as
	       mech oid of this context. */
	    if (!oid.equals(mech))
		I18NException.throwGSSException(GSSException.BAD_MECH, 0,
		    decodeString(""),
		    new String[]{oid.toString(),mech.toString()});
	} else { /* first time around */
	    /* set the mech oid for this context */
	    mech = oid;

	    /* get default mech. credential if needed */
	    credentialSpi = credential.getCred(oid, GSSCredential.ACCEPT_ONLY);

	    /* if no accept mech credential is found, try INITIATE_AND_ACCEPT */
	    if (null == credentialSpi)
		credentialSpi = credential.getCred(oid, GSSCredential.INITIATE_AND_ACCEPT);

	    // Neither an accept-only element nor one that can initiate and accept exists for the
	    // token's mechanism, so the credential cannot serve it.
	    if (null == credentialSpi)
		I18NException.throwGSSException(GSSException.NO_CRED, 0,
		    decodeString(""),
		    new String[]{oid.toString()});

	    // Only the credential's lifetime counts here; an expired element ends acceptance before a
	    // mechanism context is made.
	    int credAcceptLifetime = credentialSpi.getAcceptLifetime();

	    /* make sure we have a valid lifetime */
	    if (credAcceptLifetime <= 0) {
		I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0,
		    decodeString(""));
	    }

	    /* use the credential's accept lifetime */
	    lifetime = clampLifetime(0, credAcceptLifetime);

	    /* create GSSContextSpi instance */
	    mechContext = manager.createMechContext(credentialSpi,
					    oid,
					    this);
	    // If the manager cannot build a context for the token's mechanism, NO_CRED is thrown,
	    // naming the OID.
	    if (mechContext == null)
		I18NException.throwGSSException(GSSException.NO_CRED, 0,
		    decodeString(""), new String[]{oid.toString()});

	    /* Set negmechs list */
	    try {
		// The caller's list from setNegMechs is preferred; otherwise the default list is built
		// from the credential and manager. A failure in either is caught and ignored.
		if (negMechs != null)
		    // list given to setNegMechs()
		    mechContext.setNegMechs(negMechs,negotiatedCred);
		else
		    mechContext.setNegMechs(buildNegMechs(credential), credential);
	    } catch (GSSException e) {
	    }

	    // From here on, calls take the branch above that checks the mechanism.
	    state = ACCEPT_USAGE;
	}

	/* Call mech:acceptSecContext() */
	output_token = mechContext.acceptSecContext(inStream, tokenHdr.getMechTokenLen());

	// Reply tokens carry a header naming the same OID as the incoming token.
	if (output_token != null) {
	    tokenHdr = new TokenHeader(oid, output_token);
	    tokenHdr.asn1Encode(os);
	}
    }

    /* OTHER CONTEXT METHODS */

    public boolean isEstablished() {
	// Returns false instead of throwing when the context is disposed, not yet created, or expired.
	try {
	    checkUsable(false);
	} catch (Exception e) {
	    return false;
	}
	return mechContext.isEstablished();
    }

    public void dispose() throws GSSException {
	// disposed is set first, so even if mechContext.dispose throws, checkUsable and isInitiator
	// refuse later calls.
	disposed = true;
	if (mechContext != null) {
	    mechContext.dispose();
	    mechContext = null;
	}
	manager = null;
	mech = null;
	credential = null;
	credentialSpi = null;
	nameSpi = null;
	negotiatedCred = null;
	negMechs = null;
    }

    // per message operations

    public int getWrapSizeLimit(int qop,
				boolean confReq,
				int outMsgSize) throws GSSException {
	checkUsable(false);

	// Example: if the mechanism allows 1000 bytes and the header for that size takes 15, the
	// caller may pass 985. A limit smaller than its own header yields FAILURE.
	int wrapSizeLimit = mechContext.getWrapSizeLimit(qop, confReq, outMsgSize);
	int tokHdrSize = TokenHeader.getTokenHeaderSize(mech, wrapSizeLimit);
	if (wrapSizeLimit < tokHdrSize) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
				decodeString(""),
				new Object [] {
				    new Integer(outMsgSize),
				    new Integer(tokHdrSize),
				});
	}
	return wrapSizeLimit - tokHdrSize;
    }

    /**
     * Per-message tokens go straight to the mechanism; this class adds no header of its own around
     * them.
     */
    public byte [] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
		throws GSSException {
	checkUsable(false);

	return mechContext.wrap(inBuf, offset, len, msgProp);
    }

    public void wrap(InputStream inStream, OutputStream outStream,
	MessageProp msgProp) throws GSSException {
	checkUsable(false);

	mechContext.wrap(inStream, outStream, msgProp);
    }

    public byte [] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
        throws GSSException {
	checkUsable(false);

	// Logs the input length, offset and bytes before unwrapping, under the wrap debug category.
	debug.out(Debug.OPTS_CAT_WRAP, decodeString("") +
		len + decodeString("") + offset + decodeString(""));
        debug.out(Debug.OPTS_CAT_WRAP, inBuf);

	return mechContext.unwrap(inBuf, offset, len, msgProp);
    }

    public void unwrap(InputStream inStream, OutputStream outStream,
	MessageProp msgProp) throws GSSException {
	checkUsable(false);

	mechContext.unwrap(inStream, outStream, msgProp);
    }

    /* MIC */
    public byte [] getMIC(byte[] msg, int offset, int len, MessageProp msgProp)
		throws GSSException {
	checkUsable(false);

	return mechContext.getMIC(msg, offset, len, msgProp);
    }

    public void getMIC(InputStream msgStrm, OutputStream tokStrm,
	MessageProp msgProp) throws GSSException {
	checkUsable(false);

	mechContext.getMIC(msgStrm, tokStrm, msgProp);
    }

    public void verifyMIC(byte[] tok, int tokOffset, int tokLen,
	byte[] msg, int msgOffset, int msgLen, MessageProp msgProp)
		throws GSSException {
	checkUsable(false);

	mechContext.verifyMIC(tok, tokOffset, tokLen,
	    msg, msgOffset, msgLen, msgProp);
    }
    public void verifyMIC(InputStream tokStrm, InputStream msgStrm,
	MessageProp msgProp) throws GSSException  {
	checkUsable(false);

	mechContext.verifyMIC(tokStrm, msgStrm, msgProp);
    }

    // context export methods

    public byte [] export() throws GSSException {
	// The throw sits inside a called method, so Java still needs the return that follows it.
	I18NException.throwGSSException(GSSException.UNAVAILABLE,
	    0,
	    decodeString(""));
	return null;
    }

    /* ATTRIBUTE SETTING METHODS */

    /* method not allowed on acceptor side */
    public void requestMutualAuth(boolean state) throws GSSException {
	// Each request method below follows the same pattern: after checkUsable, an initiator forwards
	// the request to mechContext and an acceptor gets UNAVAILABLE.
	checkUsable(false);

	if (initiator) {
	    mechContext.requestMutualAuth(state);
	} else {
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
		decodeString(""));
	}
    }

    /* method not allowed on acceptor side */
    public void requestReplayDet(boolean state) throws GSSException {
	checkUsable(false);

	if (initiator) {
	    mechContext.requestReplayDet(state);
	} else {
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
		decodeString(""));
	}
    }

    /* method not allowed on acceptor side */
    public void requestSequenceDet(boolean state) throws GSSException {
	checkUsable(false);

	if (initiator) {
	    mechContext.requestSequenceDet(state);
	} else {
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
		decodeString(""));
	}
    }

    /* method not allowed on acceptor side */
    public void requestCredDeleg(boolean state) throws GSSException {
	checkUsable(false);

	if (initiator) {
	    mechContext.requestCredDeleg(state);
	} else {
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
		decodeString(""));
	}
    }

    /* method not allowed on acceptor side */
    public void requestAnonymity(boolean state) throws GSSException {
	checkUsable(false);

	if (initiator) {
	    mechContext.requestAnonymity(state);
	} else {
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
		decodeString(""));
	}
    }

    /* method not allowed on acceptor side */
    public void requestConf(boolean state) throws GSSException {
	checkUsable(false);

	if (initiator) {
	    mechContext.requestConf(state);
	} else {
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
		decodeString(""));
	}
    }

    /* method not allowed on acceptor side */
    public void requestInteg(boolean state) throws GSSException {
	checkUsable(false);

	if (initiator) {
	    mechContext.requestInteg(state);
	} else {
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
		decodeString(""));
	}
    }

    /* method not allowed on acceptor side */
    public void requestLifetime(int lifetime) throws GSSException {
	checkUsable(false);

	if (initiator) {
	    mechContext.requestLifetime(lifetime);
	} else {
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
		decodeString(""));
	}
    }

    /* method not allowed on acceptor side */
    public void setChannelBinding(ChannelBinding cb) throws GSSException {
	// Channel bindings are only forwarded for an initiator, like the request flags above.
	checkUsable(false);

	if (initiator) {
	    mechContext.setChannelBinding(cb);
	} else {
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
		decodeString(""));
	}
     }

    public void setNegMechs(Oid[] negMechs,GSSCredential negotiatedCred) throws GSSException {

	// A null or empty list is refused. A list holding only SPNEGO returns without changing
	// anything stored.
	if (negMechs == null || negMechs.length == 0) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
		decodeString(""));
	}

	// a list holding only SPNEGO is ignored
	if(negMechs.length == 1 && negMechs[0].equals(GSSManagerImpl.MECH_TYPE_SPNEGO))
		return;

	// Example: the list [A, SPNEGO, A, B] with credential mechanisms {A, B, SPNEGO} stores [A, B],
	// keeping the first order and dropping SPNEGO and the repeated A.
	LinkedList negMechList = new LinkedList();
	Oid[] mechs = null;

	// Membership is checked against the given credential if there is one, otherwise against the
	// context's own credential.
	if (negotiatedCred == null)
	    mechs = credential.getMechs();
	else
	    mechs =negotiatedCred.getMechs();

	List credMechs = Arrays.asList(mechs);

	for (int i=0;i<negMechs.length;i++) {
	    if (!credMechs.contains(negMechs[i])) {
		// Any entry the credential does not hold aborts the call with FAILURE, before the stored
		// list or credential changes.
		I18NException.throwGSSException(GSSException.FAILURE, 0,
		    decodeString(""));
		continue;
	    }
	    if (!negMechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO))
	    {
		if (!negMechList.contains(negMechs[i])) {
		    negMechList.addLast(negMechs[i]);
		}
	    }
	}

	this.negMechs = new Oid[negMechList.size()];
	negMechList.toArray(this.negMechs);

	// The credential kept for later use is the given one, or else the context's own.
	if (negotiatedCred != null)
	    this.negotiatedCred = negotiatedCred;
	else
	    this.negotiatedCred = credential;
    }

    /* ATTRIBUTE VERIFICATION METHODS */
    public boolean getCredDelegState() {
	try {
	    // Each state getter uses checkUsable(true), so an expired context still reports its flags;
	    // a disposed, unbuilt or failing context reports false.
	    checkUsable(true);
	    return mechContext.getCredDelegState();
	} catch (Exception e) {}
	return false;
    }

    public boolean getMutualAuthState() {
	try {
	    checkUsable(true);
	    return mechContext.getMutualAuthState();
	} catch (Exception e) {}
	return false;
    }

    public boolean getReplayDetState() {
	try {
	    checkUsable(true);
	    return mechContext.getReplayDetState();
	} catch (Exception e) {}
	return false;
    }

    public boolean getSequenceDetState() {
	try {
	    checkUsable(true);
	    return mechContext.getSequenceDetState();
	} catch (Exception e) {}
	return false;
    }

    public boolean getAnonymityState() {
	try {
	    checkUsable(true);
	    return mechContext.getAnonymityState();
	} catch (Exception e) {}
	return false;
    }

    /**
     * Unlike the other getters, this one lets checkUsable's exception reach the caller instead of
     * returning false.
     */
    public boolean isTransferable() throws GSSException {
	checkUsable(true);
	return mechContext.isTransferable();
    }

    public boolean isProtReady() {
	try {
	    checkUsable(true);
	    return mechContext.isProtReady();
	} catch (Exception e) {}
	return false;
    }

    public boolean getConfState() {
	try {
	    checkUsable(true);
	    return mechContext.getConfState();
	} catch (Exception e) {}
	return false;
    }

    public boolean getIntegState() {
	try {
	    checkUsable(true);
	    return mechContext.getIntegState();
	} catch (Exception e) {}
	return false;
    }

    /**
     * The value comes from the mechanism context, not from the lifetime field here; any failure
     * gives 0.
     */
    public int getLifetime() {
	try {
	    checkUsable(true);
	    return mechContext.getLifetime();
	} catch (Exception e) {}
	return 0;
    }

    public GSSName getSrcName() throws GSSException {
	checkUsable(true);

	GSSNameSpi namespi = mechContext.getSrcName();
	// The mechanism may not know a source name yet, and then BAD_NAME is thrown rather than
	// returning null.
	if (namespi == null) {
		I18NException.throwGSSException(GSSException.BAD_NAME, 0,
			decodeString(""));
	}
	return manager.createName(namespi);

    }

    public GSSName getTargName() throws GSSException {
	checkUsable(true);

	// As with the source name, an unknown target gives BAD_NAME.
	GSSNameSpi namespi = mechContext.getTargName();
	if (namespi == null) {
		I18NException.throwGSSException(GSSException.BAD_NAME, 0,
			decodeString(""));
	}
	return manager.createName(namespi);

    }

    /**
     * The mechanism OID is taken from mechContext, so it needs a created, undisposed context,
     * while the mech field is not consulted.
     */
    public Oid getMech() throws GSSException {
	checkUsable(true);
	return mechContext.getMech();
    }

    public Oid [] getNegMechs(GSSCredential cred)
    	throws GSSException {

	List mechs = null;
	Oid [] negmechs = null;

        // The result holds only the credential's mechanisms minus SPNEGO, in credential order; it
        // does not include the manager's mechanisms or a list from setNegMechs.
        if (cred == null)
            mechs = getMechsExcludingSpnego(credential);
	else
            mechs = getMechsExcludingSpnego(cred);
	negmechs = new Oid[mechs.size()];
	mechs.toArray(negmechs);

	return negmechs;
    }

    public GSSCredential getDelegCred() throws GSSException {
	// The direction test comes before checkUsable, so an initiator gets UNAVAILABLE even when
	// disposed.
	if (initiator)
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
		decodeString(""));

	checkUsable(true);

	GSSCredentialSpi delegCredSpi = mechContext.getDelegCred();
	// No delegated credential gives null; otherwise the element is wrapped as a manager
	// credential.
	if (delegCredSpi == null)
	    return null;
	else
	    return manager.createCredentialImpl(delegCredSpi);
    }

    public boolean isInitiator() throws GSSException {
	if (disposed)
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
		decodeString(""));
	return initiator;
    }

    /**
     * Returns true if context has expired
     */
    private boolean isExpired() {
	// Zero or less counts as expired. An indefinite lifetime returns INDEFINITE_LIFETIME, a
	// positive value, and so never expires.
	return getRemainingLifetime() <= 0;
    }

    /**
     * expOkay true lets the state getters read an expired context; false is used by establishment,
     * flag requests and message calls.
     */
    private void checkUsable(boolean expOkay) throws GSSException {
	if (disposed)
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
		decodeString(""));

	if (mechContext == null)
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
		decodeString(""));

	if ((!expOkay) && isExpired())
	    I18NException.throwGSSException(GSSException.CONTEXT_EXPIRED, 0,
		decodeString(""));
    }

    /**
     * Reads from the stream in 2048-byte chunks until a read returns
     * fewer bytes, and returns everything read.
     */
    private byte [] readFully(InputStream is) throws GSSException {
        try {
            int sizeIncrement = 2048, bytesRead = 0;

            byte [] data = new byte[sizeIncrement];
            int retVal = is.read(data, sizeIncrement * bytesRead, sizeIncrement);

            while (retVal == sizeIncrement) {
                bytesRead++;

                byte [] temp = data;
                data = new byte[sizeIncrement * bytesRead + sizeIncrement];
                System.arraycopy(temp, 0, data, 0, sizeIncrement*bytesRead);

                retVal = is.read(data, sizeIncrement * bytesRead, sizeIncrement);
            }

            if (retVal > 0)
                bytesRead = sizeIncrement * bytesRead + retVal;
            else {
                bytesRead = sizeIncrement * bytesRead;
            }

            byte [] temp = data;
            data = new byte[bytesRead];
            System.arraycopy(temp, 0, data, 0, bytesRead);

            return data;

        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                0,
                decodeString(""), new Object[]
                {decodeString(""), e.toString()});
        }
        return null;
    }

    /**
     * Clamps the requested lifetime with maximum lifetime allowed
     */
    private int clampLifetime(int lifetime, int maxLifetime) throws GSSException {
	// Zero means "use the maximum" and a negative request fails. Example: requesting 600 against a
	// maximum of 3600 gives 600, requesting 7200 gives 3600, and requesting 0 gives 3600.
	if (lifetime == 0)
	    return maxLifetime;
	else if (lifetime < 0)
	    I18NException.throwGSSException(GSSException.FAILURE,
		0,
		decodeString(""));

	if (lifetime > maxLifetime)
	    return maxLifetime;
	else
	    return lifetime;
    }

    /**
     * Returns remaining lifetime.
     */
    private int getRemainingLifetime() {
	int remainingLifetime = 0;
	// Example: startTime 1000, lifetime 300 and current time 1400 give an end time of 1300 and
	// -100 remaining, which is raised to 0.
	if (lifetime == INDEFINITE_LIFETIME) {
	    remainingLifetime = INDEFINITE_LIFETIME;
	} else {
	    long endTime = startTime + lifetime;
	    long currentTime = System.currentTimeMillis()/1000;
	    long remTime = endTime - currentTime;

	    // an expired context reports zero
	    if (remTime < 0) {
		remTime = 0;
	    }

	    // The long difference is narrowed to int after negative values have been raised to 0.
	    remainingLifetime = (int) remTime;
	}
	return remainingLifetime;
    }

    public String toString() {
	String retString = null;
	try {
	    // Any exception while building the report, from a getter or a resource lookup, leads to
	    // the fallback text in the catch at the end.
	    PropertyResource i18n = PropertyResource.getGeneralInstance();
	    String noneText   = i18n.getString(decodeString(""));
	    String srcString  = null;
	    String targString = null;
	    String stateString = null;
	    String lifeString  = null;
	    String readyString = null;
	    String confString  = null;
	    String credDelString  = null;
	    String integString = null;
	    String mutualAuthString  = null;
	    String replayDetString  = null;
	    String sequenceDetString = null;
	    String delegCredString = null;

	    /* Get source name if available */
	    srcString = (credential != null) ?
		credential.getName().toString() :
		noneText;

	    /* Get target name if available */
	    GSSName targName = getTargName();
	    // getTargName throws rather than returning null when no target is known, so this sends the
	    // whole method to the fallback text.
	    targString = (targName != null) ?
		targName.toString() :
		noneText;

	    /* retrieve the required resources */
	    String boolYesText = i18n.getString(decodeString(""));
	    // Both yes/no texts are looked up once and reused for each flag below.
	    String boolNoText  = i18n.getString(decodeString(""));

	    /* Get the state */
	    stateString = (state == ACCEPT_USAGE) ?
		i18n.getString(decodeString("")) :
		( isEstablished() ?
		i18n.getString(decodeString("")) :
		i18n.getString(decodeString("")) );

	    /* Get the lifetime set for this context */
	    lifeString = (lifetime == GSSContext.INDEFINITE_LIFETIME) ?
		i18n.getString(decodeString("")) :
		( (lifetime > 0) ?
		i18n.getFormattedString(decodeString(""),
		    new Integer[] { new Integer(lifetime) } ) :
		i18n.getString(decodeString("")) );

	    /* get the ready state */
	    readyString = (isProtReady()) ?
		i18n.getString(decodeString("")) :
		i18n.getString(decodeString(""));

	    /* Get confidentiality state */
	    confString = (getConfState()  ?
		boolYesText : boolNoText);

	    /* CRED_DELEG state */
	    credDelString = (getCredDelegState() ?
		boolYesText : boolNoText);

	    /* Get integrity state */
	    integString = (getIntegState() ?
		boolYesText : boolNoText);

	    /* Get Mutual Auth. state */
	    mutualAuthString = (getMutualAuthState() ?
		boolYesText : boolNoText);

	    /* Get Replay Detection state */
	    replayDetString = (getReplayDetState() ?
		boolYesText : boolNoText);

	    /* Get Sequence Detection state */
	    sequenceDetString = (getSequenceDetState() ?
		boolYesText : boolNoText);

	    /* Get the delegated credential. If null, use the
	     * resource text instead.
	     */
	    try {
		// getDelegCred throws for an initiator; the catch limits that to this field, which then
		// shows noneText.
		GSSCredential cred = getDelegCred();
		delegCredString = (cred != null) ?
		    cred.toString() : null;
		if (delegCredString == null) {
		    delegCredString = i18n.getString(decodeString(""));
		}
	    } catch (Exception e) {
		delegCredString = noneText;
	    }

	    /* create the 1st part of the report */
	    String report = i18n.getFormattedString(
		    decodeString(""),
		    new Object[] { srcString,
				   targString,
				   stateString,
				   lifeString,
				   readyString,			/* got ready */
				   confString,			/* conf state */
				   credDelString,		/* cred deleg state */
				   integString,			/* integ state */
				   mutualAuthString,		/* mutual auth. state */
				   replayDetString		/* replay det. state */
		    });

	    /* create the 2nd part of the report */
	    String report2 = i18n.getFormattedString(
		    decodeString(""),
		    new Object[] { sequenceDetString,		/* sequence det. state */
				   delegCredString	/* del cred string */
		    });

	    /* append the 2nd part to the 1st part */
	    retString = report + report2;
	} catch (Exception e) {
            // The failure is logged and printed, and a fixed fallback string is returned instead
            // of a report.
            debug.out(Debug.OPTS_CAT_CONTEXT, decodeString("") + e.toString());
	    e.printStackTrace();
	    retString = decodeString("");
	}
	return retString;
    }

    /**
     * Returns the mechanisms of the given credential, leaving out SPNEGO.
     */
    private LinkedList getMechsExcludingSpnego(GSSCredential cred)
			throws GSSException {
	// Keeps the credential's order and any repeats; a null mechanism array gives an empty list.
	LinkedList credNegMechList = new LinkedList();
	Oid [] mechs = cred.getMechs();
	if (mechs != null)
	{
	  for (int i = 0; i < mechs.length;i++)
	  {
	    if (!mechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO))
	    {
		credNegMechList.addLast(mechs[i]);
	    }
	  }
	}
	return credNegMechList;
    }

    /**
     * Builds the list of negotiable mechanisms: those of the credential
     * first, then the remaining ones known to the manager, without SPNEGO.
     */
    private Oid [] buildNegMechs(GSSCredential credential) throws GSSException {
	/* get the mech list for the credential */
	LinkedList negMechList = getMechsExcludingSpnego(credential);

	/* get all mechs known to the manager */
	Oid [] mechs = manager.getMechs();

	/* Append the manager's other mechs to negMechList */
	if (mechs != null) {
	    // Example: credential {K, SPNEGO} and manager {SPNEGO, K, X} give [K, X], with the
	    // credential's mechanisms first and no entry added twice from the manager.
	    for (int i = 0; i < mechs.length;i++) {
		if (!negMechList.contains(mechs[i])) {
		    if (!mechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO))
			    negMechList.addLast(mechs[i]);
		}
	    }
	}

	/* Package up the LinkedList into Oid[], keeping its order */
	Oid [] negMechs = new Oid[negMechList.size()];

	// An empty list gives an empty array, which is still returned.
	if (negMechs.length > 0)
	    negMechList.toArray(negMechs);

	/* pretty printing */
        if(debug.on(Debug.OPTS_CAT_CONTEXT)) {
            // The list is only formatted when context debugging is on.
            StringBuffer tmpBuffer = new StringBuffer();
            tmpBuffer.append(decodeString(""));
            for (int i = 0; i < negMechs.length; i++) {
                tmpBuffer.append(decodeString("")
			+ negMechs[i].toString() + "\n");
            }
            debug.out(Debug.OPTS_CAT_CONTEXT, tmpBuffer.toString());
        }

	return negMechs;
    }


    /* --------------------------------------------------------------------
     * Decodes an obfuscated string constant.
     * -------------------------------------------------------------------- */
    private static String decodeString(String encodedString) {

        // Each character is XORed with a key chosen by its index modulo the key count, so applying
        // the method twice gives the input back.
        char [] encodedBytes = encodedString.toCharArray();
        char[] keys = new char[] {0x09, 0x42, 0x66, 0x79, 0x42};

        for (int i = 0, n = encodedBytes.length; i < n; i++) {
            encodedBytes[i] = (char)(encodedBytes[i] ^ keys[i % keys.length]);
        }
        return new String(encodedBytes);
    }
}
