package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.EncAPRepPart;
import com.ibm.security.krb5.internal.EncKrbCredPart;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbCredInfo;
import com.ibm.security.krb5.internal.LocalSeqNumber;
import com.ibm.security.krb5.internal.ServiceName;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.DelegationPermission;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * The initiator field fixes the role for the whole life of the context. Each constructor sets it,
 * and doInitSecContext and doAcceptSecContext refuse the other role with UNAVAILABLE.
 */
class Krb5ContextImpl
    implements GSSContextSpi
{
    /**
     * Bit values OR-ed into ctxFlags. On the initiator the request methods set them and they
     * travel in the AP-REQ. On the acceptor, processApReq overwrites ctxFlags with the peer's
     * flags, so the get*State methods report what was negotiated.
     */
    private static final int

        FLAG_DELEG = 0x01,

        FLAG_MUTUAL_AUTH = 0x02,

        FLAG_REPLAY_DET = 0x04,

        FLAG_SEQUENCE_DET = 0x08,

        FLAG_CONF = 0x10,

        FLAG_INTEG = 0x20,

        FLAG_EXT_4096 = 0x1000,

        FLAG_EXT_8192 = 0x2000,

        FLAG_EXT_16384 = 0x4000;

    /**
     * Local credential: on the initiator it supplies the tickets for initSecContext; on the
     * acceptor its service keys decrypt incoming tickets. Cleared by dispose.
     */
    private Krb5CredElement      credElement       = null;
    /**
     * Filled by processApReq only when the peer delegated and sent a KRB-CRED. getDelegCred
     * returns it, and it may be null.
     */
    private Krb5CredElement      delegCredElement  = null;
    /**
     * Principal that the initiator requests a ticket for. Nothing on the acceptor path assigns it,
     * so there toString shows the unknown marker for it.
     */
    private Krb5NameElement      targetName        = null;
    /**
     * Initiator's name. On the acceptor it is filled from the ticket's client name, and if it is
     * already set the ticket's client must equal it.
     */
    private Krb5NameElement      sourceName        = null;
    /**
     * Used only as the key under which processApReq hands the decrypted ticket to AuthZInfo. Only
     * the second acceptor constructor can set it.
     */
    private GSSContext           gssContext        = null;
    /**
     * Seconds granted from startTime, as produced by computeLifetime. It is -1 only until a
     * constructor finishes.
     */
    private int                  lifetime          = -1;
    /**
     * Epoch seconds rather than milliseconds, so getLifetime and remainingLifetime can subtract it
     * from the current second directly.
     */
    private long                 startTime         = 0;

    /**
     * Set by setChannelBinding before the first step. The initiator passes it into the AP-REQ. The
     * acceptor compares it with the peer's binding data and checks its initiator address against
     * the ticket.
     */
    private Krb5ChannelBinding   channelBinding    = null;
    private boolean              initiator         = true;
    /**
     * Becomes true together with STATE_ESTABLISHED. checkContextState refuses every message call
     * until then.
     */
    private boolean              protReady         = false;
    /**
     * On the initiator it is copied from FLAG_MUTUAL_AUTH at the first step. On the acceptor it is
     * read from AP option bit 2, and it then decides whether a rejected request is answered with a
     * KRB-ERROR token.
     */
    private boolean              mutualAuth        = false;
    private boolean              delegated         = false;
    private boolean              transferable      = false;

    /**
     * STATE_INIT holds until the first token, STATE_LOOP lasts while the initiator waits for an
     * AP-REP, and STATE_ESTABLISHED follows. The acceptor and a non-mutual initiator jump straight
     * from INIT to ESTABLISHED.
     */
    private final int
        STATE_INIT           = 0,
        STATE_LOOP           = 1,
        STATE_ESTABLISHED    = 2;

    private int state                     = STATE_INIT;
    private int ctxFlags                  = 0;
    private boolean canRequest            = true;
    /**
     * Ticket session key. On the initiator it comes from the service credentials, and on the
     * acceptor from the decrypted ticket. It decrypts the authenticator and the AP-REP, encrypts
     * KRB-CRED data, and is the last fallback in selectKey.
     */
    private EncryptionKey sessionKey      = null;
    /**
     * Random key made by generateSubKey and passed into the AP-REQ token; only the initiator path
     * assigns it.
     */
    private EncryptionKey localSubKey     = null;
    /**
     * Subkey received from the other side: on the acceptor it comes from the authenticator, and on
     * the initiator from the AP-REP.
     */
    private EncryptionKey peerSubKey      = null;
    /**
     * Stepped once for each outgoing AP-REQ, AP-REP, wrap token or MIC token, so all of them share
     * one numbering.
     */
    private LocalSeqNumber localSeqNumber = null;
    /**
     * Next number expected from the peer. It stays null when the peer sent no sequence number, and
     * that turns sequence checking off.
     */
    private LocalSeqNumber peerSeqNumber  = null;
    /**
     * AP-REQ built at the initiator's first step. It is kept so the AP-REP can be checked against
     * its authenticator.
     */
    private Krb5Token      token          = null;
    /**
     * Acceptor-only cache, created at the first accept step for the service name;
     * checkAuthenticator locks it while querying it.
     */
    private ReplayCache    replayCache    = null;
    /**
     * Service ticket for targetName on the initiator. processApReq declares a separate local
     * variable with the same name that does not touch this field.
     */
    private Credentials    credentials    = null;
    /**
     * The initiator's own credentials from credElement, used to request both the service ticket
     * and the delegated ticket.
     */
    private Credentials    serviceCreds   = null;
    /**
     * Static, so one debug sink is shared by every context in the process.
     */
    private static Debug   debug          = new Debug();
    private boolean        disposed       = false;

    /**
     * Initiator constructor. A null credential is replaced by a default initiate-only credential
     * with a null name. A supplied credential must carry a name and be usable for initiation. The
     * context lifetime is the request capped by the credential, e.g. a request of 7200 against
     * 3600 remaining gives 3600.
     */
    public Krb5ContextImpl(Krb5NameElement targetName,
                           Krb5CredElement credElement,
                           int reqLifetime)
        throws GSSException
    {
        if (credElement == null) {
            credElement = new Krb5CredElement(null, reqLifetime, reqLifetime,
                                              GSSCredential.INITIATE_ONLY);
        } else {

            if (credElement.getName() == null)
                I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL,
                                                0, decodeText(""));

            if (!credElement.isInitiatorCredential())
                I18NException.throwGSSException(GSSException.NO_CRED,
                                                0, decodeText(""));
        }

        // A credential with no lifetime left fails with CREDENTIALS_EXPIRED before any field of
        // the context is set.
        int credLifetime = credElement.getInitLifetime();
        if (credLifetime <= 0)
            I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED,
                                            0, decodeText(""));

        this.startTime    = System.currentTimeMillis()/1000;
        this.lifetime     = computeLifetime(reqLifetime, credLifetime);
        this.credElement  = credElement;
        this.targetName   = targetName;
        // The credential's name becomes the source name; the acceptor instead learns it from the
        // ticket.
        this.sourceName   = (Krb5NameElement)credElement.getName();
        this.initiator    = true;
        this.state        = STATE_INIT;
    }

    /**
     * Acceptor without an outer GSSContext, so processApReq has no key under which to pass ticket
     * data to AuthZInfo.
     */
    public Krb5ContextImpl (Krb5CredElement credElement)
        throws GSSException
    {
        this (credElement, (GSSContext) null);
    }

    /**
     * Acceptor constructor. A null credential becomes a default accept-only one; a supplied one
     * must be named and able to accept. Because DEFAULT_LIFETIME makes computeLifetime return the
     * limit unchanged, the lifetime equals the credential's accept lifetime.
     */
    public Krb5ContextImpl (Krb5CredElement credElement,
                            GSSContext gssContext)
        throws GSSException
    {
        // Stored before the credential checks so processApReq can later key AuthZInfo data by it.
        this.gssContext = gssContext;

        if (credElement == null) {
            credElement = new Krb5CredElement(GSSCredential.ACCEPT_ONLY);
        } else {
            if (credElement.getName() == null)
                I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL,
                                                0, decodeText(""));

            if (!credElement.isAcceptorCredential())
                I18NException.throwGSSException(GSSException.NO_CRED,
                                                0, decodeText(""));
        }

        int credLifetime = credElement.getAcceptLifetime();
        if (credLifetime <= 0)
            I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED,
                                            0, decodeText(""));

        this.startTime = System.currentTimeMillis()/1000;
        this.lifetime = computeLifetime(GSSContext.DEFAULT_LIFETIME,
                                        credLifetime);
        this.credElement = credElement;
        this.initiator  = false;
        this.state = STATE_INIT;
    }

    /**
     * Importing a context is not supported. This constructor always throws UNAVAILABLE, the
     * counterpart of export.
     */
    public Krb5ContextImpl(byte interProcessToken[])
        throws GSSException
    {
        I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                        0, decodeText(""));
    }

    /**
     * Drives the initiator. In STATE_INIT it ignores the input, obtains a service ticket and
     * returns an encoded AP-REQ. In STATE_LOOP with mutual authentication it parses the peer's
     * reply and returns null. In STATE_ESTABLISHED neither branch runs and null is returned. A
     * KrbException keeps its return code as the GSS minor code.
     */
    private byte[] doInitSecContext(byte inputTokenBytes[],
                                    int offset,
                                    int len)
        throws GSSException
    {
        byte[] outputTokenBytes = null;

        if (disposed)
            I18NException.throwGSSException(GSSException.NO_CONTEXT,
                                            0, decodeText(""));

        if (!initiator)
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0, decodeText(""));

        if (state == STATE_INIT)
        {
            debug.out(Debug.OPTS_CAT_CONTEXT,
                      decodeText(""));

            String serviceName = targetName.toString();
            PrincipalName serverPrinc = targetName.getKrb5PrincipalName();
            // The permission check comes before any ticket is fetched. It sits outside the try, so
            // a denial leaves this method as the SecurityException itself.
            checkServicePermission(serviceName, decodeText(""));

            try {
                serviceCreds = credElement.getKrb5Credentials();
                debug.out(Debug.OPTS_CAT_CONTEXT,
                          decodeText("") +
                          serviceName);

                try {

                    try {
                        // With subject-only credentials, it first looks in the caller's Subject
                        // for a ticket to targetName. If the result has no ticket, or anything
                        // throws, it falls back to acquireServiceCreds below instead of failing.
                        if (GSSManagerImpl.useSubjectCredsOnly()) {
                            Krb5CredElement krb5Cred =
                                new Krb5CredElement(credElement.getName(),
                                                    targetName,
                                                    lifetime,
                                                    lifetime,
                                                    GSSCredential.ACCEPT_ONLY);
                            credentials = krb5Cred.getKrb5Credentials();
                            debug.out(Debug.OPTS_CAT_CONTEXT,
                                      decodeText(""));

                            if (credentials.getTicket() == null)
                                credentials = null;
                        }
                    } catch (Exception e) {
                        debug.out(Debug.OPTS_CAT_CONTEXT,
                                  decodeText("") +
                                  e + decodeText(""));
                        credentials = null;
                    }
                    // Reached only without a usable cached ticket. The request uses serviceCreds,
                    // with no extra KDC options or addresses.
                    if (credentials == null)
                    {
                        credentials = Credentials.acquireServiceCreds(serverPrinc,
                                                                      serviceCreds,
                                                                      null, null);
                    }
                    sessionKey = credentials.getSessionKey();

                    // Stores the newly obtained ticket back into the caller's Subject, and only
                    // when that Subject exists and is writable. A read-only or absent Subject
                    // merely skips this step.
                    if (GSSManagerImpl.useSubjectCredsOnly()) {

                        final AccessControlContext acc =
                            AccessController.getContext();

                        Subject s = (Subject)AccessController.doPrivileged(
                            new SubjectTicketAction(this, acc));

                        if (s != null && !s.isReadOnly()) {
                            final KerberosTicket ticket =
                                new KerberosTicket(credentials.getEncoded(),
                                new KerberosPrincipal(
                                            credentials.getClient().toString()),
                                new KerberosPrincipal(
                                            credentials.getServer().toString()),
                                sessionKey.getBytes(),
                                sessionKey.getEType(),
                                credentials.getFlags(),
                                credentials.getAuthTime(),
                                credentials.getStartTime(),
                                credentials.getEndTime(),
                                credentials.getRenewTill(),
                                credentials.getClientAddresses());

                            // Service keys held by the credentials are converted to KerberosKey
                            // objects under the client principal. A missing key version number
                            // becomes 0.
                            EncryptionKey[] keys = credentials.getServiceKeys();
                            final KerberosKey[] jKeys;
                            if (keys == null) {
                                jKeys = null;
                            } else {
                                jKeys = new KerberosKey[keys.length];
                                for (int i=0; i<keys.length; i++) {
                                    Integer kvno = keys[i].getKeyVersionNumber();
                                    jKeys[i] = new KerberosKey(
                                            new KerberosPrincipal(
                                                credentials.getClient().toString()),
                                            keys[i].getBytes(),
                                            keys[i].getEType(),
                                            (kvno==null)?0:kvno.intValue());
                                }
                            }

                            // Runs privileged with the Subject and the ticket built above, under
                            // the caller's access context captured earlier.
                            AccessController.doPrivileged(
                                new SubjectKeysAction(this,
                                                      s,
                                                      ticket));

                            if (jKeys != null) {
                                if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                                    debug.out(Debug.OPTS_CAT_CONTEXT,
                                              decodeText("") +
                                              jKeys.length +
                                              decodeText(""));
                                }

                                // Set.add returns false for a key the Subject already holds, so
                                // duplicates are only logged and added counts new keys. For
                                // example, three keys with one already present give added = 2.
                                int added = 0;
                                Set<Object> cred = s.getPrivateCredentials();
                                for (int i = 0; i < jKeys.length; ++i) {
                                    if (!cred.add(jKeys[i])) {
                                        if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                                            debug.out(Debug.OPTS_CAT_CONTEXT,
                                                      decodeText("") +
                                                      EncryptedData.encTypeToString(
                                                          jKeys[i].getKeyType()) +
                                                      decodeText(""));
                                        }
                                    } else {
                                        ++added;
                                        if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                                            debug.out(Debug.OPTS_CAT_CONTEXT,
                                                      decodeText("") +
                                                      EncryptedData.encTypeToString(
                                                          jKeys[i].getKeyType()));
                                        }
                                    }
                                }
                                if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                                    debug.out(Debug.OPTS_CAT_CONTEXT,
                                              decodeText("") +
                                              added +
                                              decodeText(""));
                                }
                            }

                            debug.out(Debug.OPTS_CAT_CONTEXT,
                                      decodeText(""));
                        } else {
                            debug.out(Debug.OPTS_CAT_CONTEXT,
                                      decodeText(""));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    I18NException.throwException(decodeText(""), new String[]{e.toString()});
                }

                debug.out(Debug.OPTS_CAT_CONTEXT,
                          decodeText("") +
                          EncryptedData.encTypeToString(sessionKey.getEType()));

                // If an earlier attempt failed after this point, state is still STATE_INIT, and
                // the subkey made then is reused.
                if (localSubKey == null)
                    localSubKey = generateSubKey(sessionKey);

                KRBCred delegCred = null;
                // Delegation data is built only when FLAG_DELEG is set, and only after the
                // DelegationPermission check. buildDelegCred may clear the flag and return null,
                // which is why flags is copied only afterwards.
                if (getCredDelegState()) {
                    checkDelegPermission(targetName);
                    delegCred = buildDelegCred(targetName, serviceCreds,
                                               credentials);
                }

                int flags = ctxFlags;

                APOptions options = new APOptions();
                // Bit 2 of the AP options requests mutual authentication; processApReq reads the
                // same bit on the acceptor.
                mutualAuth = getMutualAuthState();
                if (mutualAuth) {
                    options.set(2, true);
                }

                // The first stepped number goes into the AP-REQ, and the acceptor takes it as the
                // start of its peerSeqNumber.
                localSeqNumber = new LocalSeqNumber();
                initSeqNumber(localSeqNumber);

                token =
                    new Krb5Token(1,
                                  options,
                                  credentials,
                                  localSeqNumber.step(),
                                  channelBinding,
                                  flags,
                                  delegCred,
                                  localSubKey);
                state = STATE_LOOP;

                // Without mutual authentication no reply is coming, so the context becomes usable
                // as soon as the AP-REQ exists.
                if (!mutualAuth) {
                    protReady = true;
                    state = STATE_ESTABLISHED;
                }
                outputTokenBytes = token.encode();

            } catch (GSSException e) {
                throw e;
            } catch (KrbException e) {
                I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(), decodeText(""), new String[]{e.toString()});
            }
            catch (Exception e)
            {
                I18NException.throwGSSException(GSSException.FAILURE,
                                                0, decodeText(""),
                                                new String[]{e.toString()});
            }
        }

        else if (state == STATE_LOOP && getMutualAuthState())
        {
            try {

                Krb5Token kt =
                    new Krb5Token(2,
                                  inputTokenBytes,
                                  offset,
                                  len);
                Krb5Token apRepToken = (Krb5Token)kt.decode();

                debug.out(Debug.OPTS_CAT_CONTEXT,
                          decodeText(""));

                // Token id 2 carries an AP-REP and id 3 a KRB-ERROR. Any other id gives
                // DEFECTIVE_TOKEN with the id as argument.
                int tokenID = apRepToken.getTokenId();

                if (tokenID == 2) {
                    debug.out(Debug.OPTS_CAT_CONTEXT,
                              decodeText(""));

                    APRep apRep = apRepToken.getApRep();

                    byte[] dectedApRepPartBytes = null;
                    // DES session keys need reset on the decrypted bytes; other types use the
                    // decrypt result directly. Usage 12 matches the value processApReq encrypts
                    // the reply with.
                    if (EncryptedData.isDesEncType(sessionKey.getEType()))
                    {
                        byte[] dec = apRep.encPart.decrypt(sessionKey, 12);
                        dectedApRepPartBytes = apRep.encPart.reset(dec, true);
                    }
                    else
                        dectedApRepPartBytes = apRep.encPart.decrypt(sessionKey, 12);

                    debug.out(Debug.OPTS_CAT_CONTEXT,
                              decodeText(""));

                    EncAPRepPart apRepPart = new EncAPRepPart(dectedApRepPartBytes);
                    Authenticator authenticator = null;

                    // The stored AP-REQ supplies the authenticator whose time the reply must echo.
                    // Without it the reply cannot be checked, and the step fails.
                    if (this.token != null)
                    {
                        authenticator = this.token.getAuthenticator();
                        checkApRep(authenticator, apRepPart);
                        debug.out(Debug.OPTS_CAT_CONTEXT,
                                  decodeText(""));

                        // A reply without a sequence number leaves peerSeqNumber null, which
                        // switches off sequence checks for received tokens.
                        if (apRepPart.getSeqNumber() != null)
                        {
                            peerSeqNumber = new LocalSeqNumber(apRepPart.getSeqNumber());
                            debug.out(Debug.OPTS_CAT_CONTEXT,
                                      decodeText("") +
                                      apRepPart.getSeqNumber());
                        }
                        else
                            debug.out(Debug.OPTS_CAT_CONTEXT,
                                      decodeText(""));

                        // The acceptor returns the peer subkey in its reply. selectKey still
                        // prefers localSubKey on this side.
                        peerSubKey = apRepPart.getSubKey();

                    }
                    else
                        I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                        decodeText(""));

                    protReady = true;
                    state = STATE_ESTABLISHED;

                } else if (tokenID == 3) {
                    // An error token becomes FAILURE with the Kerberos error code as minor code.
                    // The message names the server principal and realm, and adds the error text
                    // when present.
                    KRBError krbError = apRepToken.getKrbError();

                    String errorMessage = null;
                    PropertyResource p = PropertyResource.getExceptionInstance();

                    if (krbError.eText != null) {
                        errorMessage =  p.getFormattedString(decodeText(""),
                                             new Object[]{krbError.sname,
                                                          krbError.realm,
                                                          new Integer(krbError.errorCode),
                                                          krbError.eText});
                    } else {
                        errorMessage =  p.getFormattedString(decodeText(""),
                                             new Object[]{krbError.sname,
                                                          krbError.realm,
                                                          new Integer(krbError.errorCode)});
                    }

                    debug.out(Debug.OPTS_CAT_CONTEXT,
                              errorMessage);

                    I18NException.throwGSSException(GSSException.FAILURE,
                        krbError.errorCode, errorMessage, true);
                }
                else {
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                                    0, decodeText(""),
                                                    new Integer[]{new Integer(tokenID)});
                }

            } catch (GSSException e) {
                throw e;
            } catch (KrbException e) {
                I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(), decodeText(""), new String[]{e.toString()});
            }
            catch (Exception e)
            {
                I18NException.throwGSSException(GSSException.FAILURE,
                                                0, decodeText(""),
                                                new String[]{e.toString()});
            }
        }

        return(outputTokenBytes);
    }

    /**
     * In STATE_INIT, or when no input is given, any input is ignored and the first step runs.
     * Otherwise exactly len bytes are read and passed on; for example, len 120 with only 100 bytes
     * before end of stream fails as DEFECTIVE_TOKEN.
     */
    public byte[] initSecContext(InputStream inputStream, int len)
        throws GSSException
    {
        if (state == STATE_INIT || inputStream == null ||
                len == 0) {
            return doInitSecContext(null, 0, 0);
        }

        try {
            byte[] inTok = readFully(inputStream, len);

            debug.out(Debug.OPTS_CAT_CONTEXT,
                      decodeText("") +
                      inTok.length +
                      decodeText(""));
            debug.out(Debug.OPTS_CAT_CONTEXT, inTok);
            return doInitSecContext(inTok, 0, len);

        } catch (GSSException gssE) {
            throw gssE;
        } catch(Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0, decodeText(""), new String[]{e.toString()});
        }

        return null;
    }

    /**
     * Processes one AP-REQ and returns the AP-REP, or null without mutual authentication. If the
     * request is rejected while mutual authentication was asked for, it returns a KRB-ERROR token
     * instead of throwing, and state is left unchanged.
     */
    private byte[] doAcceptSecContext(byte inputTokenBytes[],
                                      int offset,
                                      int len)
        throws GSSException
    {
        byte[] outputTokenBytes = null;

        if (disposed)
            I18NException.throwGSSException(GSSException.NO_CONTEXT,
                                            0, decodeText(""));

        if (initiator)
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0, decodeText(""));

        try {
            // The first call creates the replay cache for this service name and seeds the local
            // counter, whose next step goes into the AP-REP.
            if (state == STATE_INIT) {
                String serviceName = credElement.getName().toString();
                // Here the permission check sits inside the try, so a denial surfaces as FAILURE.
                checkServicePermission(serviceName, decodeText(""));
                replayCache = ReplayCache.getInstance(serviceName);
                localSeqNumber = new LocalSeqNumber();
                initSeqNumber(localSeqNumber);
            }

            Krb5Token apReqTok = new Krb5Token(2,
                inputTokenBytes, offset, len);

            apReqTok = (Krb5Token)apReqTok.decode();

            try {
                outputTokenBytes = processApReq(apReqTok);
            } catch (GSSException gsse) {
                // mutualAuth is set only once processApReq has read the AP options. Failures
                // before that point, such as a wrong token id, are therefore thrown rather than
                // answered with an error token.
                if (mutualAuth) {
                    try {
                        debug.out(Debug.OPTS_CAT_CONTEXT,
                                  decodeText("") +
                                  gsse.getMajor() +
                                  decodeText("") +
                                  gsse.getMinor() + "\n" + gsse);

                        // The error token names this acceptor's principal and realm. It carries
                        // the GSS minor code as the Kerberos error code and the exception message
                        // as the text.
                        Krb5NameElement myName = (Krb5NameElement)credElement.getName();
                        PrincipalName princ = myName.getKrb5PrincipalName();
                        Realm realm = new Realm(myName.getRealmString());

                        // Seconds and microseconds are taken from the same clock reading.
                        KerberosTime tStamp = new KerberosTime(true);
                        KRBError krbError = new
                            KRBError(null,
                                     null,
                                     null,
                                     tStamp,
                                     new Integer(tStamp.getMicroSeconds()),
                                     gsse.getMinor(),
                                     null,
                                     null,
                                     realm,
                                     princ,
                                     gsse.getMessage(),
                                     null
                                    );

                        Krb5Token kt = new Krb5Token(1, krbError);
                        return kt.encode();

                    } catch (Exception e) {
                        I18NException.throwException(decodeText(""),
                                                     new String[]{gsse.toString()});
                    }

                } else
                    throw gsse;
            }

            // Reached only when processApReq succeeded; the acceptor never enters STATE_LOOP.
            protReady = true;
            state = STATE_ESTABLISHED;

        } catch (GSSException gsse) {
            throw gsse;
        } catch(Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                decodeText(""),
                new String[]{e.toString()});
        }

        return outputTokenBytes;
    }

    /**
     * Reads exactly len bytes before any processing, so a shorter stream fails as DEFECTIVE_TOKEN
     * and the context is not touched.
     */
    public byte[] acceptSecContext (InputStream inputStream, int len)
        throws GSSException
    {
        try {
            byte[] inputTokenBuf = readFully(inputStream, len);
            return doAcceptSecContext(inputTokenBuf, 0, len);

        } catch (GSSException gsse) {
            throw gsse;
        } catch(Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                0,
                decodeText(""),
                new String[]{decodeText(""),
                             e.toString()});
        }

        return null;
    }

    public boolean isEstablished()
    {
        // A disposed context reports false even if it had been established.
        return(!disposed ? (state == STATE_ESTABLISHED) : false);
    }

    /**
     * Drops keys, credentials and names. Flags and counters stay, but the getters and
     * checkContextState test disposed first, so they are not reported or used.
     */
    public void dispose()
        throws GSSException
    {
        disposed        = true;
        credElement     = null;
        serviceCreds    = null;
        delegCredElement= null;
        credentials     = null;
        channelBinding  = null;
        targetName      = null;
        token           = null;
        sessionKey      = null;
        localSubKey     = null;
        peerSubKey      = null;
        replayCache     = null;
    }

    /**
     * Returns the same constant for every qop, confidentiality choice and output size.
     */
    public int getWrapSizeLimit(int qop, boolean confReq, int outputSize)
        throws GSSException
    {
        return(40);
    }

    /**
     * Wraps only the bytes that available() reports at call time, as one token. A null output
     * stream still consumes a sequence number.
     */
    public void wrap(InputStream inStream,
                     OutputStream outStream,
                     MessageProp msgProp)
        throws GSSException
    {
        try {
            byte[] inputMsgBytes = readAvailable(inStream);
            byte[] outputToken   = wrap(inputMsgBytes, 0, inputMsgBytes.length, msgProp);

            if (outStream != null) {
                outStream.write(outputToken);
                outStream.flush();
            }

        } catch (GSSException gsse) {
            throw gsse;
        } catch(Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                0, decodeText(""),
                new String[]{decodeText(""), e.toString()});
        }
    }

    /**
     * Needs an established, unexpired context and a MessageProp. Each call steps localSeqNumber,
     * so tokens carry consecutive numbers that the peer checks in updateSeqState. The key comes
     * from selectKey, so both ends use the same subkey.
     */
    public byte[] wrap(byte[] inputMsgBytes,
                       int strtOffset,
                       int inputLength,
                       MessageProp msgProp)
        throws GSSException
    {
        checkContextState();

        if (msgProp == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                decodeText(""));

        try {
            EncryptionKey key = selectKey();
            Krb5WrapToken wrapToken =
                Krb5WrapToken.newWrapToken(1,
                                                     inputMsgBytes,
                                                     strtOffset,
                                                     inputLength,
                                                     msgProp,
                                                     localSeqNumber.step(),
                                                     initiator,
                                                     key);
            return wrapToken.encode();

        } catch (GSSException gsse) {
            throw gsse;
        } catch(Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                0, decodeText(""),
                new String[]{decodeText(""), e.toString()});
        }

        return null;
    }

    /**
     * Copies the token only if the buffer has room. For example, a 100-byte buffer at offset 80
     * leaves 20 bytes, so a 30-byte token fails with FAILURE naming 30. A null buffer returns 0
     * after the token was already built.
     */
    public int wrap (byte[] inputMsgBytes,
                     int strtOffset,
                     int inputLength,
                     byte[] outputMsgBytes,
                     int outputOffset,
                     MessageProp msgProp)
        throws GSSException
    {
        int length = 0;

        byte[] wToken = wrap(inputMsgBytes,
                             strtOffset,
                             inputLength,
                             msgProp);
        if (wToken == null || outputMsgBytes == null)
            return 0;

        length = wToken.length;

        if (outputMsgBytes.length - outputOffset < length)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                decodeText(""), new Integer[]{new Integer(length)});
        }

        System.arraycopy(wToken, 0, outputMsgBytes, outputOffset, length);
        return length;
    }

    /**
     * The token is built before the stream is checked, so a null stream still advances the
     * sequence counter.
     */
    public void wrap(byte[] inputMsgBytes,
                     int strtOffset,
                     int inputLength,
                     OutputStream outStream,
                     MessageProp msgProp)
                     throws GSSException
    {
        byte[] wToken = wrap(inputMsgBytes,
                             strtOffset,
                             inputLength,
                             msgProp);

        if (wToken == null || outStream == null)
            return;

        try {
            outStream.write(wToken);
            outStream.flush();
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                0, decodeText(""), new String[]{e.toString()});
        }
    }

    /**
     * Parses one token from the stream and records sequence state in msgProp. It writes the
     * recovered message only when there is one and an output stream was given.
     */
    public void unwrap(InputStream inputInterProcessToken,
                       OutputStream outputMessage,
                       MessageProp msgProp)
        throws GSSException
    {
        checkContextState();

        if (inputInterProcessToken == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                decodeText(""));

        if (msgProp == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                decodeText(""));

        try {
            EncryptionKey key = selectKey();
            // Mode 2 parses an incoming token, so no local sequence number is consumed.
            Krb5WrapToken wt = Krb5WrapToken.newWrapTokenFromStream(2,
                                               inputInterProcessToken,
                                               msgProp,
                                               0,
                                               initiator,
                                               key);
            wt = (Krb5WrapToken)wt.decode();

            // Runs only after decode succeeded, so a rejected token never moves the expected
            // number.
            updateSeqState(msgProp, wt);

            byte[] enc_msg = wt.getData();
            if (enc_msg != null && outputMessage != null) {
                outputMessage.write(enc_msg);
                outputMessage.flush();
            }

        } catch (GSSException gsse) {
            throw gsse;
        } catch(Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                0, decodeText(""),
                new String[]{decodeText(""), e.toString()});
        }
    }

    /**
     * Array form of unwrap: checks state and msgProp, decodes with the key from selectKey, updates
     * sequence state, and returns the message bytes.
     */
    public byte[] unwrap(byte[] inputMsgBytes,
                         int strtOffset,
                         int len,
                         MessageProp msgProp)
        throws GSSException
    {
        checkContextState();

        if (msgProp == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            decodeText(""));

        try {
            debug.out(Debug.OPTS_CAT_WRAP,
                      decodeText("") +
                      len +
                      decodeText("") +
                      strtOffset +
                      decodeText(""));
            debug.out(Debug.OPTS_CAT_WRAP, inputMsgBytes);

            EncryptionKey key = selectKey();
            Krb5WrapToken wt = Krb5WrapToken.newWrapToken(2,
                    inputMsgBytes,
                    strtOffset,
                    len,
                    msgProp,
                    0,
                    initiator,
                    key);

            wt = (Krb5WrapToken)wt.decode();

            updateSeqState(msgProp, wt);

            return(wt.getData());

        } catch (GSSException gsse) {
            throw gsse;
        } catch(Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                decodeText(""),
                new String[]{
                decodeText(""), e.toString()});

        }
        return(null);
    }

    /**
     * Returns 0 when there is no message or no buffer. Otherwise it applies the same room check as
     * the wrap form and returns the number of bytes copied.
     */
    public int unwrap(byte[] inputMsgBytes,
                      int strtOffset,
                      int inputLength,
                      byte[] outputMsgBytes,
                      int outputOffset,
                      MessageProp msgProp)
       throws GSSException
    {

        byte[] enc_msg = unwrap(inputMsgBytes,
                                strtOffset,
                                inputLength,
                                msgProp);
        int length = 0;
        if (enc_msg == null || outputMsgBytes == null)
            return 0;

        length = enc_msg.length;

        if (outputMsgBytes.length - outputOffset < length)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                decodeText(""), new Integer[]{new Integer(length)});

        System.arraycopy(enc_msg, 0, outputMsgBytes, outputOffset, length);
        return length;
    }

    /**
     * Parses one token from the stream the same way as the stream-to-stream form, then copies the
     * message into the caller's buffer with the same room check.
     */
    public int unwrap(InputStream inStream,
                      byte[] outputMsgBytes,
                      int outputOffset,
                      MessageProp msgProp)
       throws GSSException
    {

        EncryptionKey key = selectKey();
        Krb5WrapToken wt = Krb5WrapToken.newWrapTokenFromStream(2,
                                           inStream,
                                           msgProp,
                                           0,
                                           initiator,
                                           key);

        wt = (Krb5WrapToken)wt.decode();

        updateSeqState(msgProp, wt);

        byte[] enc_msg = wt.getData();
        int length = 0;
        if (enc_msg == null || outputMsgBytes == null)
            return 0;

        length = enc_msg.length;

        if (outputMsgBytes.length - outputOffset < length)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                decodeText(""), new Integer[]{new Integer(length)});

        System.arraycopy(enc_msg, 0, outputMsgBytes, outputOffset, length);
        return length;
    }

    /**
     * A null MessageProp becomes MessageProp(false), so callers may omit it here, unlike wrap and
     * unwrap. Each call steps localSeqNumber, so MIC and wrap tokens share one numbering.
     */
    public byte[] getMIC(byte[] messageBytes, int strtOffset, int len, MessageProp msgProp)
        throws GSSException
    {
        checkContextState();

        try
        {
            if (msgProp == null)
                msgProp = new MessageProp(false);

            EncryptionKey key = selectKey();
            Krb5MicToken wt =
                Krb5MicToken.newMicToken(1,
                               messageBytes,
                               strtOffset,
                               len,
                               msgProp,
                               localSeqNumber.step(),
                               initiator,
                               key);
            return wt.encode();

        } catch (GSSException gsse) {
            throw gsse;
        } catch(Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                decodeText(""), new String[]{decodeText(""), e.toString()});
        }

        return null;
    }

    public void getMIC(InputStream msgStream,
                       OutputStream signedStream,
                       MessageProp msgProp)
        throws GSSException
    {
        try
        {
            byte[] messageBytes = readAvailable(msgStream);
            byte[] signedBytes = getMIC(messageBytes, 0, messageBytes.length, msgProp);

            if (signedBytes != null && signedStream != null) {
                signedStream.write(signedBytes);
                signedStream.flush();
            }

        } catch (GSSException gsse) {
            throw gsse;
        } catch(Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                decodeText(""), new String[]{decodeText(""), e.toString()});
        }
    }

    /**
     * Decodes and verifies the token against the message, then applies the same sequence rules as
     * updateSeqState.
     */
    public void verifyMIC(byte[] tokenBuffer,
                          int tokenOffset,
                          int tokenLen,
                          byte[] msgBuffer,
                          int msgOffset,
                          int msgLen,
                          MessageProp msgProp)
        throws GSSException
    {
        checkContextState();

        try
        {
            EncryptionKey key = selectKey();
            Krb5MicToken wt = Krb5MicToken.newMicToken(2,
                    tokenBuffer,
                    tokenOffset,
                    tokenLen,
                    msgProp,
                    0,
                    initiator,
                    key);

            wt = (Krb5MicToken)wt.decode();
            wt.verify(msgBuffer, msgOffset, msgLen);
            // Example with 100 expected: token 100 advances the counter, token 99 sets the
            // unsequenced flag and token 103 sets the gap flag. In both mismatches the counter
            // stays at 100.
            if (getSequenceDetState() && peerSeqNumber != null)
            {
                int seqNumber = wt.getSeqNumber();
                int peerSeqNum = peerSeqNumber.current();

                if (seqNumber == peerSeqNum) {
                    peerSeqNumber.step();
                } else {
                    if (seqNumber < peerSeqNum)
                        msgProp.setSupplementaryStates(false, false,
                                    true, false, 0, null);
                    else if (seqNumber > peerSeqNum)
                        msgProp.setSupplementaryStates(false, false,
                                    false, true, 0, null);
                }
            }

        } catch (GSSException gsse) {
            throw gsse;
        } catch(Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                decodeText(""),
                new String[]{decodeText(""), e.toString()});
        }
    }

    /**
     * Reads the message from whatever the stream reports as available and verifies the token.
     * Sequence state is neither checked nor advanced here.
     */
    public void verifyMIC(InputStream tokStream,
                          InputStream msgStream,
                          MessageProp msgProp)
        throws GSSException
    {
        try
        {
            byte[] messageBytes = readAvailable(msgStream);

            EncryptionKey key = selectKey();
            Krb5MicToken wt = Krb5MicToken.newMicTokenFromStream(2,
                              tokStream,
                              msgProp,
                              0,
                              initiator,
                              key);

            wt = (Krb5MicToken)wt.decode();
            wt.verify(messageBytes, 0, messageBytes.length);

        } catch (GSSException gsse) {
            throw gsse;
        } catch(Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                decodeText(""),
                new String[]{decodeText(""), e.toString()});
        }
    }

    public byte[] export()
        throws GSSException
    {
        I18NException.throwGSSException(GSSException.UNAVAILABLE,
            0, decodeText(""));

        return(null);
    }

    /**
     * Accepted only on a live initiator before the first init step. A disposed context gets
     * NO_CONTEXT, and every other case gets UNAVAILABLE. doInitSecContext later reads the flag to
     * set AP option bit 2.
     */
    public void requestMutualAuth(boolean state)
        throws GSSException
    {
        if (!disposed && canRequest && initiator && this.state == STATE_INIT)
        {
            if (state)
                ctxFlags |= FLAG_MUTUAL_AUTH;
            else
                ctxFlags &= ~FLAG_MUTUAL_AUTH;
        }
        else if (disposed)
            I18NException.throwGSSException(GSSException.NO_CONTEXT,
                0, decodeText(""));
        else {
            String[] objs = new String[]{decodeText("")};
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0,
                decodeText(""),
                objs);
        }
    }

    /**
     * Same guard as requestMutualAuth; it toggles FLAG_REPLAY_DET, which goes to the acceptor in
     * the flags.
     */
    public void requestReplayDet(boolean state)
        throws GSSException
    {
        if (!disposed && canRequest && initiator && this.state == STATE_INIT)
        {
            if (state)
               ctxFlags |= FLAG_REPLAY_DET;
            else
               ctxFlags &= ~FLAG_REPLAY_DET;
        }
        else if (disposed)
            I18NException.throwGSSException(GSSException.NO_CONTEXT,
                0, decodeText(""));
        else {
            String[] objs = new String[]{decodeText("")};
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0,
                decodeText(""),
                objs);
        }
    }

    /**
     * Same guard; the flag decides whether updateSeqState and verifyMIC compare incoming numbers.
     */
    public void requestSequenceDet(boolean state)
        throws GSSException
    {
        if (!disposed && canRequest && initiator && this.state == STATE_INIT)
        {
            if (state)
                ctxFlags |= FLAG_SEQUENCE_DET;
            else
                ctxFlags &= ~FLAG_SEQUENCE_DET;
        }
        else if (disposed)
            I18NException.throwGSSException(GSSException.NO_CONTEXT,
                0, decodeText(""));
        else {
            String[] objs = new String[]{decodeText("")};
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0,
                decodeText(""),
                objs);
        }
    }

    /**
     * Same guard; the flag makes doInitSecContext build a KRB-CRED and check DelegationPermission.
     */
    public void requestCredDeleg(boolean state)
        throws GSSException
    {
        if (!disposed && canRequest && initiator && this.state == STATE_INIT)
        {
            if (state)
                ctxFlags |= FLAG_DELEG;
            else
                ctxFlags &= ~FLAG_DELEG;
        }
        else if (disposed)
            I18NException.throwGSSException(GSSException.NO_CONTEXT,
                0, decodeText(""));
        else {
            String[] objs = new String[]{decodeText("")};
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0,
                decodeText(""),
                objs);
        }
    }

    /**
     * Anonymity is never offered, so this always throws UNAVAILABLE, whatever the argument.
     */
    public void requestAnonymity(boolean state)
        throws GSSException
    {
        I18NException.throwGSSException(GSSException.UNAVAILABLE,
            0, decodeText(""));
    }

    /**
     * Turning confidentiality on also turns integrity on. Turning it off leaves integrity as it
     * was.
     */
    public void requestConf(boolean state)
        throws GSSException
    {
        if (!disposed && canRequest && initiator && this.state == STATE_INIT)
        {
            if (state) {
                ctxFlags |= FLAG_CONF;
                ctxFlags |= FLAG_INTEG;
            } else
                ctxFlags &= ~FLAG_CONF;
        }
        else if (disposed)
            I18NException.throwGSSException(GSSException.NO_CONTEXT,
                0, decodeText(""));
        else {
            String[] objs = new String[]{decodeText("")};
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0,
                decodeText(""),
                objs);
        }
    }

    /**
     * Turning integrity off also clears confidentiality, so CONF is never left set without INTEG
     * by these two methods.
     */
    public void requestInteg(boolean state)
        throws GSSException
    {
        if (!disposed && canRequest && initiator && this.state == STATE_INIT)
        {
            if (state)
                ctxFlags |= FLAG_INTEG;
            else
            {
                ctxFlags &= ~FLAG_INTEG;
                ctxFlags &= ~FLAG_CONF;
            }
        }
        else if (disposed)
            I18NException.throwGSSException(GSSException.NO_CONTEXT,
                0, decodeText(""));
        else {
            String[] objs = new String[]{decodeText("")};
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0,
                decodeText(""),
                objs);
        }
    }

    /**
     * Recomputes lifetime against the credential's init lifetime. startTime is not reset, so the
     * countdown still runs from construction.
     */
    public void requestLifetime (int lifetime)
        throws GSSException
    {
        if (!disposed && canRequest && initiator && this.state == STATE_INIT)
        {
            int credLifetime;
            if (this.initiator)
                credLifetime = credElement.getInitLifetime();
            else
                credLifetime = credElement.getAcceptLifetime();

            this.lifetime = computeLifetime(lifetime, credLifetime);
        }
        else if (disposed)
            I18NException.throwGSSException(GSSException.NO_CONTEXT,
                0, decodeText(""));
        else {
            String[] objs = new String[]{decodeText("")};
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0,
                decodeText(""),
                objs);
        }
    }

    /**
     * Unlike the other setters, this one is also open to the acceptor, because processApReq
     * compares the peer's binding data with it. A null binding is refused with FAILURE.
     */
    public void setChannelBinding (ChannelBinding channelBinding)
        throws GSSException
    {
        if (!disposed && canRequest && this.state == STATE_INIT)
        {
            if (channelBinding == null) {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decodeText(""));
            }

            this.channelBinding =
                new Krb5ChannelBinding(channelBinding);
        }
        else if (disposed)
            I18NException.throwGSSException(GSSException.NO_CONTEXT,
                0, decodeText(""));
        else {
            String[] objs = new String[]{decodeText("")};
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0,
                decodeText(""),
                objs);
        }
    }

    /**
     * On the initiator this reflects the request. On the acceptor it reflects the peer's flags
     * after processApReq. buildDelegCred may clear it when delegation is declined.
     */
    public boolean getCredDelegState()
    {
        if (!disposed) {
            return((ctxFlags & FLAG_DELEG) == FLAG_DELEG ?
                    true : false);
        } else
            return(false);
    }

    public boolean getMutualAuthState()
    {
        if (!disposed) {
            return((ctxFlags & FLAG_MUTUAL_AUTH) == FLAG_MUTUAL_AUTH ?
                    true : false);
        } else
            return(false);
    }

    public boolean getReplayDetState()
    {
        if (!disposed) {
            return((ctxFlags & FLAG_REPLAY_DET) == FLAG_REPLAY_DET ?
                    true : false);
        } else
            return(false);
    }

    public boolean getSequenceDetState()
    {
        if (!disposed) {
            return((ctxFlags & FLAG_SEQUENCE_DET) == FLAG_SEQUENCE_DET ?
                    true : false);
        } else
            return(false);
    }

    public boolean getAnonymityState()
    {
        // Always false, matching requestAnonymity's refusal.
        return(false);
    }

    public boolean isTransferable ()
        throws GSSException
    {
        if (!disposed) {
            return(transferable);
        } else
            return(false);
    }

    public boolean isProtReady()
    {
        if (!disposed) {
            return(protReady);
        } else
            return(false);
    }

    public boolean getConfState()
    {
        if (!disposed) {
            return((ctxFlags & FLAG_CONF) == FLAG_CONF ?
                    true : false);
        } else
            return(false);
    }

    public boolean getIntegState()
    {
        if (!disposed) {
            return((ctxFlags & FLAG_INTEG) == FLAG_INTEG ?
                    true : false);
        } else
            return(false);
    }

    /**
     * Counts down from startTime. For example, startTime 1000, lifetime 3600 and now 4000 give
     * 600; at 5000 the raw -400 is clamped to 0. INDEFINITE_LIFETIME is returned unchanged.
     */
    public int getLifetime()
    {
        if (disposed)
            return(0);

        if (lifetime == GSSContext.INDEFINITE_LIFETIME)
            return(GSSContext.INDEFINITE_LIFETIME);
        else {
            long timeNow  = System.currentTimeMillis()/1000;
            long newLifetime;

            newLifetime = startTime + lifetime - timeNow;
            if (newLifetime < 0)
                newLifetime = 0;
            return((int)newLifetime);
        }
    }

    public GSSNameSpi getSrcName ()
        throws GSSException
    {
        // Throws NO_CONTEXT once disposed. On an acceptor the result stays null until processApReq
        // has read the ticket.
        if (disposed)
            I18NException.throwGSSException(GSSException.NO_CONTEXT,
                                            0, decodeText(""));
        return(sourceName);
    }

    public GSSNameSpi getTargName ()
        throws GSSException
    {
        // Throws NO_CONTEXT once disposed. On the acceptor side nothing assigns the target name,
        // so the result stays null.
        if (disposed)
            I18NException.throwGSSException(GSSException.NO_CONTEXT,
                                            0, decodeText(""));
        return(targetName);
    }

    public Oid getMech()
        throws GSSException
    {
        if (disposed)
            I18NException.throwGSSException(GSSException.NO_CONTEXT,
                                            0, decodeText(""));

        return(Krb5MechFactory.getDefaultOid());
    }

    /**
     * Only an established acceptor may ask. The result is null when the initiator delegated
     * nothing.
     */
    public GSSCredentialSpi getDelegCred()
        throws GSSException
    {

        if (disposed || initiator || !isEstablished()) {

            if (disposed)
                I18NException.throwGSSException(GSSException.NO_CONTEXT,
                                                0, decodeText(""));
            else {
                String[] objs = new String[]{decodeText("")};
                I18NException.throwGSSException(GSSException.UNAVAILABLE,
                    0,
                    decodeText(""),
                    objs);
            }
        }

        return(delegCredElement);
    }

    /**
     * Refused with UNAVAILABLE in STATE_INIT, so the role is reported only after the first step.
     */
    public boolean isInitiator ()
        throws GSSException
    {
        if (disposed)
            I18NException.throwGSSException(GSSException.NO_CONTEXT,
                0, decodeText(""));

        else if (state == STATE_LOOP || state == STATE_ESTABLISHED)
            return(initiator);

        else {
            String[] objs = new String[]{decodeText("")};
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0,
                decodeText(""),
                objs);
        }

        return false;
    }

    public Provider getProvider() {
        // Provider supplied by Krb5MechFactory; unlike the other getters it does not check
        // disposed.
        return Krb5MechFactory.getDefaultProvider();
    }

    /**
     * Skipped when sequence detection is off or the peer supplied no start number. A match steps
     * peerSeqNumber. A lower number is flagged unsequenced and a higher one as a gap, and the
     * expected value does not move.
     */
    private void updateSeqState(MessageProp msgProp, Krb5WrapToken wt) throws GSSException
    {
        if (getSequenceDetState() && peerSeqNumber != null)
        {
            int seqNumber = wt.getSeqNumber();
            int peerSeqNum = peerSeqNumber.current();

            if (seqNumber == peerSeqNum) {
                peerSeqNumber.step();
            } else {
                if (seqNumber < peerSeqNum)
                    msgProp.setSupplementaryStates(
                                false, false, true,
                                false, 0,
                                null);
                else if (seqNumber > peerSeqNum)
                    msgProp.setSupplementaryStates(
                            false, false, false,
                            true, 0,
                            null);
            }
        }
    }

    /**
     * Reads, in a single call, as many bytes as available() reports. It returns null when none are
     * reported, and a short read fails as DEFECTIVE_TOKEN with both counts. Callers take .length
     * of the result directly.
     */
    private byte[] readAvailable (InputStream instream)
        throws GSSException
    {
        try
        {
            int availBytes = instream.available();

            if (availBytes < 1) {
                return null;
            }

            byte[] buf = new byte[availBytes];
            int bytesRead = instream.read(buf, 0, availBytes);

            if (bytesRead != availBytes) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    0, decodeText(""),
                    new Integer[]{new Integer(availBytes), new Integer(bytesRead)});
            }

            return buf;

        }  catch(GSSException gssE) {
            throw gssE;
        } catch(Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                0, decodeText(""), new String[]{e.toString()});
        }

        return null;
    }

    /**
     * readNBytes blocks until len bytes or end of stream. Fewer bytes means a truncated token,
     * reported as DEFECTIVE_TOKEN with expected and actual counts; len 0 yields an empty array.
     */
    private byte[] readFully(InputStream in, int len)
        throws GSSException
    {

        byte[] buf = new byte[len];
        int bytesRead = 0;

        try {
            bytesRead = in.readNBytes(buf, 0, len);
        } catch (Exception ex) {

            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                0, decodeText(""), new String[]{ex.toString()});

        }

        if (bytesRead != len) {

            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                        0, decodeText(""),
                        new Integer[]{new Integer(len), new Integer(bytesRead)});
        }

        return buf;
    }

    /**
     * Acceptor core. It decrypts the ticket with the service key and the authenticator with the
     * ticket's session key. It then validates the authenticator, adopts the peer's flags,
     * delegation and channel bindings from the checksum, and builds the AP-REP when mutual
     * authentication was requested. The returned bytes are null without mutual authentication.
     */
    private byte[] processApReq(Krb5Token krbApReqTok)
        throws GSSException
    {
        Authenticator authenticator   = null;

        byte[] apRepBytes = null;

        try {

            int tokenID = krbApReqTok.getTokenId();
            // Only token id 1, an AP-REQ, is accepted here.
            if (tokenID != 1)
            {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    0,
                    decodeText(""),
                    new Integer[]{new Integer(tokenID)});
            }

            APReq apRequest  = krbApReqTok.getApReq();
            APOptions apOpts       = apRequest.getOptions();
            Ticket ticket = apRequest.getTicket();
            EncryptedData encAuthenticator   = apRequest.getEncryptedAuthenticator();

            // Bit 2 requests mutual authentication, and a request with bit 1 set is refused as
            // UNAVAILABLE. mutualAuth is assigned first, so doAcceptSecContext can answer later
            // failures with an error token.
            mutualAuth = apOpts.get(2);

            if (apOpts.get(1))
                I18NException.throwGSSException(GSSException.UNAVAILABLE,
                    0,
                    decodeText(""));

            EncryptedData encPart = ticket.getEncryptedPart();

            if (debug.on(Debug.OPTS_CAT_CONTEXT))
                debug.out(Debug.OPTS_CAT_CONTEXT,
                            decodeText("") +
                            encPart.encTypeToString());

            // The acceptor needs a service key that matches the ticket's encryption type. Without
            // one the failure is NO_CRED, naming the type.
            EncryptionKey key = getServiceKey2(encPart.getEType());
            if (key == null)
                I18NException.throwGSSException(GSSException.NO_CRED, 0,
                    decodeText(""),
                    new String[]{encPart.encTypeToString()});

            byte[] decryptedTicket = null;
            // DES tickets are decrypted with usage 2 and then reset. Other types try usage 8 first
            // and fall back to usage 2 on a KrbException.
            if (encPart.isDesEncType())
            {
                byte[] dec = encPart.decrypt(key, 2);
                decryptedTicket = encPart.reset(dec, true);
            }
            else
            {
                try
                {
                    decryptedTicket = encPart.decrypt(key, 8);
                }
                catch (KrbException ke)
                {
                    debug.out(Debug.OPTS_CAT_CONTEXT,
                              decodeText(""));

                    decryptedTicket = encPart.decrypt(key, 2);
                }
            }

            debug.out(Debug.OPTS_CAT_CONTEXT,
                      decodeText(""));

            AuthZInfo authZInfo = AuthZInfo.getReference();
            // The raw ticket plaintext goes to AuthZInfo under the outer context only when both
            // exist. The reference is released right after.
            if (authZInfo != null && gssContext != null)
            {
                authZInfo.put(gssContext, decryptedTicket);
                debug.out(Debug.OPTS_CAT_CONTEXT,
                          decodeText(""));

                authZInfo.releaseReference();
            }

            EncTicketPart decryptedencTicketPart = new EncTicketPart(decryptedTicket);
            sessionKey = decryptedencTicketPart.getEncryptionKey();
            if (sessionKey == null)
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    decodeText(""));

            debug.out(Debug.OPTS_CAT_CONTEXT,
                      decodeText("") +
                      EncryptedData.encTypeToString(sessionKey.getEType()));

            // A name without a realm takes the realm from the ticket (server) or from the ticket's
            // client realm, so the comparisons below use full names.
            PrincipalName sName = ticket.getServer();
            if (sName.getRealm() == null)
                sName.setRealm(ticket.getRealm());
            PrincipalName cName = decryptedencTicketPart.getClient();
            if (cName.getRealm() == null)
                cName.setRealm(decryptedencTicketPart.getClientRealm());

            if (sourceName == null)
                sourceName = new Krb5NameElement(cName);
            else
            {
                Krb5NameElement kName = new Krb5NameElement(cName);
                if (!sourceName.equals(kName))
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        decodeText(""),
                        new String[]{kName.toString(), sourceName.toString()});
            }

            byte[] decryptedAuthenticatorBytes = null;
            // Computed once and reused when the reply is encrypted below.
            boolean desType = EncryptedData.isDesEncType(sessionKey.getEType());

            if (desType)
            {
                byte[] dec = encAuthenticator.decrypt(sessionKey, 11);
                decryptedAuthenticatorBytes = encAuthenticator.reset(dec, true);
            }
            else
            {
                decryptedAuthenticatorBytes = encAuthenticator.decrypt(sessionKey, 11);
            }
            debug.out(Debug.OPTS_CAT_CONTEXT,
                      decodeText(""));

            authenticator = new Authenticator(decryptedAuthenticatorBytes);
            // The initiator's subkey, if one was sent, becomes peerSubKey, and selectKey on the
            // acceptor then picks it.
            peerSubKey = authenticator.getSubKey();
            if (peerSubKey != null) {
                debug.out(Debug.OPTS_CAT_CONTEXT,
                          decodeText("") +
                          EncryptedData.encTypeToString(peerSubKey.getEType()));
            }

            // Runs before the checksum is trusted, so flags and delegation are adopted only from
            // an authenticator that passed the name, time, address and replay checks.
            checkAuthenticator(authenticator, decryptedencTicketPart);

            // Context flags, delegation and channel bindings are read only from this checksum.
            // Without a checksum, ctxFlags keeps its initial 0 and no binding comparison runs.
            if (authenticator.getChecksum() != null)
            {
                int cksumType = (authenticator.getChecksum()).getType();

                // Any checksum type other than 32771 is rejected as DEFECTIVE_TOKEN, with the type
                // as argument.
                if (cksumType != 32771) {
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                        0,
                        decodeText(""),
                        new Integer[]{new Integer(cksumType)});
                }

                krbApReqTok.parseChecksum(authenticator.getChecksum().getBytes());

                // The peer's flags replace ctxFlags wholesale, so the state getters report what
                // the initiator asked for.
                ctxFlags = krbApReqTok.getContextFlags();

                // A delegation flag without a KRB-CRED is a DEFECTIVE_TOKEN. When the KRB-CRED is
                // present, it is decrypted with the session key into a credential element.
                if (getCredDelegState()) {
                    KRBCred krbCreds = krbApReqTok.getKrbCred();
                    if (krbCreds == null) {
                        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                            0, decodeText(""));
                    }
                    debug.out(Debug.OPTS_CAT_CONTEXT,
                              decodeText(""));
                    Credentials credentials = extractDelegCreds(krbCreds,
                                                        getSessionKey(),
                                                        false);
                    delegCredElement = new Krb5CredElement(credentials);

                } else
                    debug.out(Debug.OPTS_CAT_CONTEXT,
                              decodeText(""));

                byte[] peerChannelBindingData = krbApReqTok.getChannelBindingData();
                debug.out(Debug.OPTS_CAT_CONTEXT,
                          decodeText(""));

                // Fails with BAD_BINDINGS when the peer's binding data does not match this
                // context's binding.
                if (!Krb5ChannelBinding.matches(channelBinding, peerChannelBindingData))
                {
                    I18NException.throwGSSException(GSSException.BAD_BINDINGS,
                        0, decodeText(""));
                }
            }

            // The authenticator's sequence number becomes the first number expected on incoming
            // tokens.
            if (authenticator.getSeqNumber() != null) {
                peerSeqNumber = new LocalSeqNumber(authenticator.getSeqNumber().intValue());
            }

            // The reply echoes the authenticator's time and microseconds, which checkApRep
            // compares on the initiator. It also returns the peer subkey and the first local
            // sequence number, encrypted under the session key with usage 12.
            if (mutualAuth) {
                KerberosTime krb5KTicket = authenticator.getTime();

                EncAPRepPart replyEnc =
                    new EncAPRepPart(krb5KTicket,
                                     krb5KTicket.getMicroSeconds(),
                                     peerSubKey,
                                     new Integer(localSeqNumber.step()));

                byte[] encbytes = replyEnc.asn1Encode();

                EncryptedData reply_encdata = null;
                if (desType)
                    reply_encdata = new EncryptedData(sessionKey, encbytes, 12);
                else
                    reply_encdata = new EncryptedData(sessionKey, encbytes, 12);

                APRep apRep = new APRep(reply_encdata);
                Krb5Token apRepToken = new Krb5Token(1, apRep);
                apRepBytes = apRepToken.encode();
            }
        }
        catch (GSSException e)
        {
            if (debug.on(Debug.OPTS_CAT_CONTEXT))
                e.printStackTrace();

            throw e;
        }
        catch (KrbException e)
        {
            if (debug.on(Debug.OPTS_CAT_CONTEXT))
                e.printStackTrace();

            I18NException.throwGSSException(GSSException.FAILURE,
                                            e.returnCode(),
                                            decodeText(""),
                                            new String[]{e.toString()});
        }
        catch (Exception e)
        {
            if (debug.on(Debug.OPTS_CAT_CONTEXT))
                e.printStackTrace();

            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            decodeText(""),
                                            new String[]{e.toString()});
        }

        return apRepBytes;
    }

    /**
     * Fetches the acceptor credentials on every call and returns the key for eType, or null when
     * none matches. A failure to fetch becomes FAILURE.
     */
    private EncryptionKey getServiceKey2(int eType)
        throws GSSException
    {
        try {
            Credentials serviceCreds = credElement.getKrb5Credentials();
            return serviceCreds.getServiceKey(eType);
        }
        catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                decodeText(""),
                new String[]{e.toString()});
        }

        return null;
    }

    /**
     * Builds the KRB-CRED sent to the acceptor for delegation. A ticket with KDC options 1 and 2
     * is obtained for a service in the client's realm, from the Subject or through
     * acquireServiceCreds, and saved back into a writable Subject. It is then packed by
     * buildKrbCredMessage.
     */
    private KRBCred buildDelegCred(Krb5NameElement targetName,
                                   Credentials serviceCreds,
                                   Credentials clientCreds)
        throws GSSException
    {
        KRBCred krbCred = null;
        try {
            int clientDelegConfig = Config.getInstance().
              getDefaultIntValue(
                decodeText(""), decodeText(""));
            debug.out(Debug.OPTS_CAT_CONTEXT,
                    decodeText("") +
                    clientDelegConfig);
            // When the configured value is 1 and the client credentials fail checkDelegate,
            // delegation is dropped quietly. FLAG_DELEG is cleared and null returned, so the
            // AP-REQ goes without a KRB-CRED.
            if (clientDelegConfig == 1 && !clientCreds.checkDelegate()) {
                ctxFlags &= ~FLAG_DELEG;
                debug.out(Debug.OPTS_CAT_CONTEXT,
                          decodeText(""));
                return null;
            }
            debug.out(Debug.OPTS_CAT_CONTEXT,
                      decodeText(""));

            KDCOptions	options = new KDCOptions();
            options.set(2, true);
            options.set(1, true);

            // The service name is built from the client's realm, used both as second component and
            // as realm.
            String serviceRealm = serviceCreds.getClient().getRealmString();
            ServiceName serviceName = new ServiceName(decodeText(""),
                                                      serviceRealm,
                                                      serviceRealm);
            Krb5NameElement krbTGTName = new Krb5NameElement(serviceName);

            PrincipalName target   = targetName.getKrb5PrincipalName();
            // The addresses come from the target principal and are used both for the ticket
            // request and as recipient addresses in the KRB-CRED.
            HostAddresses addresses = new HostAddresses(target);

            Credentials delegCreds = null;
            try {
                // As in doInitSecContext, a ticket already held in the Subject is preferred. No
                // ticket or any exception leads to a fresh request below.
                if (GSSManagerImpl.useSubjectCredsOnly()) {
                    Krb5CredElement krb5Cred =
                        new Krb5CredElement(credElement.getName(),
                                            krbTGTName,
                                            lifetime,
                                            lifetime,
                                            GSSCredential.ACCEPT_ONLY);
                    delegCreds = krb5Cred.getKrb5Credentials();
                    if (delegCreds.getTicket() == null)
                        delegCreds = null;
                }
            } catch (Exception e) {
                debug.out(Debug.OPTS_CAT_CONTEXT,
                          decodeText("") +
                          e + decodeText(""));
                delegCreds = null;
            }

            if (delegCreds == null) {
                delegCreds = Credentials.acquireServiceCreds(serviceName,
                                                             serviceCreds,
                                                             options,
                                                             addresses);
            }

            // Same write-back pattern as in doInitSecContext, using the delegation actions and the
            // delegated ticket.
            if (GSSManagerImpl.useSubjectCredsOnly()) {

                final AccessControlContext acc =
                    AccessController.getContext();

                Subject s =
                    (Subject)AccessController.doPrivileged(
                        new SubjectDelegTicketAction(this, acc));

                if (s != null && !s.isReadOnly()) {
                    final KerberosTicket ticket =
                        new KerberosTicket(delegCreds.getEncoded(),
                        new KerberosPrincipal(
                                delegCreds.getClient().toString()),
                        new KerberosPrincipal(
                                delegCreds.getServer().toString()),
                        delegCreds.getSessionKey().getBytes(),
                        delegCreds.getSessionKey().getEType(),
                        delegCreds.getFlags(),
                        delegCreds.getAuthTime(),
                        delegCreds.getStartTime(),
                        delegCreds.getEndTime(),
                        delegCreds.getRenewTill(),
                        delegCreds.getClientAddresses());

                    // The keys come from clientCreds, which doInitSecContext passes as the
                    // service-ticket credentials, not from delegCreds.
                    EncryptionKey[] keys = clientCreds.getServiceKeys();
                    final KerberosKey[] jKeys;
                    if (keys == null) {
                        jKeys = null;
                    } else {
                        jKeys = new KerberosKey[keys.length];
                        for (int i=0; i<keys.length; i++) {
                            Integer kvno = keys[i].getKeyVersionNumber();
                            jKeys[i] = new KerberosKey(
                                        new KerberosPrincipal(
                                                clientCreds.getClient().toString()),
                                        keys[i].getBytes(),
                                        keys[i].getEType(),
                                        (kvno==null)?0:kvno.intValue());
                        }
                    }

                    AccessController.doPrivileged(
                        new SubjectDelegKeysAction(this,
                                                   s,
                                                   ticket));

                    if (jKeys != null) {
                        if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                            debug.out(Debug.OPTS_CAT_CONTEXT,
                                      decodeText("") +
                                      jKeys.length +
                                      decodeText(""));
                        }

                        Set<Object> cred = s.getPrivateCredentials();
                        int added = 0;
                        for (int i = 0; i < jKeys.length; ++i) {
                            if (!cred.add(jKeys[i])) {
                                if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                                    debug.out(Debug.OPTS_CAT_CONTEXT,
                                              decodeText("") +
                                              EncryptedData.encTypeToString(
                                                  jKeys[i].getKeyType()) +
                                              decodeText(""));
                                }
                            } else {
                                ++added;
                                if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                                    debug.out(Debug.OPTS_CAT_CONTEXT,
                                              decodeText("") +
                                              EncryptedData.encTypeToString(
                                                  jKeys[i].getKeyType()));
                                }
                            }
                        }
                        if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                            debug.out(Debug.OPTS_CAT_CONTEXT,
                                      decodeText("") +
                                      added +
                                      decodeText(""));
                        }
                    }

                    debug.out(Debug.OPTS_CAT_CONTEXT,
                              decodeText(""));
                    debug.out(Debug.OPTS_CAT_CONTEXT,
                              decodeText(""));
                } else {
                    debug.out(Debug.OPTS_CAT_CONTEXT,
                              decodeText(""));
                }
            }

            debug.out(Debug.OPTS_CAT_CONTEXT,
                      decodeText("") +
                      targetName);

            // The following uses the delegCreds ticket.
            krbCred = buildKrbCredMessage(addresses, delegCreds);

        } catch (KrbException e) {
            if (debug.on(Debug.OPTS_CAT_CONTEXT))
                e.printStackTrace();
            I18NException.throwGSSException(GSSException.FAILURE,
                                            e.returnCode(),
                                            decodeText(""),
                                            new Integer[]{new Integer(e.returnCode())});
        } catch (Exception e) {
            if (debug.on(Debug.OPTS_CAT_CONTEXT))
                e.printStackTrace();
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            decodeText(""),
                                            new String[]{e.toString()});
        }

        return krbCred;
   }

   /**
    * Accepts only a KRB-CRED with exactly one ticket. For DES, a failed decryption falls back to
    * the encrypted part's bytes as plaintext. The first ticket info supplies client, server, key,
    * flags, times and addresses, with each name given its realm.
    */
   private static Credentials extractDelegCreds(KRBCred krbCreds,
                                                EncryptionKey sessionKey,
                                                boolean logEncPart)
        throws GSSException
   {

        if (krbCreds.tickets.length != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                decodeText(""),
                new Integer[]{new Integer(krbCreds.tickets.length)});
        }

        try {
            byte[] tempPlaintext = null;

            if (EncryptedData.isDesEncType(sessionKey.getEType())) {
                try {
                    byte[] plaintext = krbCreds.encPart.decrypt(sessionKey,
                                            14);
                    tempPlaintext = krbCreds.encPart.reset(plaintext, true);

                } catch (Exception e) {
                    tempPlaintext = krbCreds.encPart.getBytes();
                }
            } else {
                tempPlaintext = krbCreds.encPart.decrypt(sessionKey,
                                        14);
            }

            debug.out(Debug.OPTS_CAT_CONTEXT,
                      decodeText(""));

            byte[] plaintext = tempPlaintext;

            EncKrbCredPart krbEncKrbCredPart = new EncKrbCredPart(plaintext);

            PrincipalName client = krbEncKrbCredPart.ticketInfo[0].pname;
            PrincipalName server = krbEncKrbCredPart.ticketInfo[0].sname;
            client.setRealm(krbEncKrbCredPart.ticketInfo[0].prealm);
            server.setRealm(krbEncKrbCredPart.ticketInfo[0].srealm);

            Credentials delegCreds = new Credentials(krbCreds.tickets[0],
                            client,
                            server,
                            krbEncKrbCredPart.ticketInfo[0].key,
                            krbEncKrbCredPart.ticketInfo[0].flags,
                            krbEncKrbCredPart.ticketInfo[0].authtime,
                            krbEncKrbCredPart.ticketInfo[0].starttime,
                            krbEncKrbCredPart.ticketInfo[0].endtime,
                            krbEncKrbCredPart.ticketInfo[0].renewTill,
                            krbEncKrbCredPart.ticketInfo[0].caddr);

            return(delegCreds);

        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                e.returnCode(),
                decodeText(""), new String[]{e.toString()});
        } catch(Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                decodeText(""),
                new String[]{e.toString()});
        }

        return null;
    }

    /**
     * Checks, in this order: the client name matches the ticket's (minor 36); the time is within
     * clock skew (37); the ticket has started (33); it has not ended (32); flag 7 is clear (33);
     * the binding address is among the ticket's addresses (38); and the authenticator is not a
     * replay (34).
     */
    private void checkAuthenticator(Authenticator authenticator,
                                    EncTicketPart decryptedTicket)
        throws GSSException
    {
        // Check cname and crealm
        KerberosTime krb5KTicket = authenticator.getTime();
        PrincipalName cName     = authenticator.getClient();
        try
        {
            // The authenticator's microseconds are folded into its time before the skew check and
            // before the reply built from it.
            krb5KTicket.setMicroSeconds(
                        authenticator.getMicroSeconds());
            if (cName.getRealm() == null)
                cName.setRealm(authenticator.getRealm());

        }
        catch (KrbException ske)
        {
            I18NException.throwGSSException(GSSException.FAILURE,
                ske.returnCode(),
                decodeText(""), new String[]{ske.toString()});
        }
        catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                decodeText(""), new String[]{e.toString()});
        }

        PrincipalName dtCrealm = decryptedTicket.getClient();
        // Compared by full name. The realm was filled in above, so a missing realm in the
        // authenticator does not cause a mismatch.
        if (!cName.equals(dtCrealm))
        {
            String dtCrealmName = null;

            if (dtCrealm != null)
                dtCrealmName = dtCrealm.toString();

            if (dtCrealmName != null) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    36,
                    decodeText(""),
                    new String[]{cName.toString(), dtCrealmName});
            } else {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    36,
                    decodeText(""), new String[]{cName.toString()});
            }
        }

        if (!krb5KTicket.inClockSkew())
        {

            debug.out(Debug.OPTS_CAT_CONTEXT,
                      decodeText("") +krb5KTicket.toDate()+decodeText(""));

            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                37,
                decodeText(""), new Date[]{krb5KTicket.toDate()});
        }

        // Validity starts at the ticket's start time, or at its auth time when no start time is
        // present.
        KerberosTime begTicket = decryptedTicket.getStartTime();
        if (begTicket == null)
            begTicket = decryptedTicket.getAuthTime();

        KerberosTime now = new KerberosTime(true);

        // Both the start and end checks compare with the clock-skew allowance rather than with
        // exact times.
        if (begTicket.greaterThanWRTClockSkew(now))
        {
            debug.out(Debug.OPTS_CAT_CONTEXT,
                      decodeText("") +begTicket.toDate()+
                      decodeText("") +now.toDate()+
                      decodeText(""));

            I18NException.throwGSSException( GSSException.DEFECTIVE_TOKEN,
                33,
                decodeText(""),
                new Date[]{begTicket.toDate(), now.toDate()});
        }

        if (now.greaterThanWRTClockSkew(decryptedTicket.getEndTime()))
        {
            debug.out(Debug.OPTS_CAT_CONTEXT,
                      decodeText("") +
                      now.toDate() + decodeText("") +
                      decryptedTicket.getEndTime().toDate()+
                      decodeText(""));

            I18NException.throwGSSException( GSSException.DEFECTIVE_TOKEN,
                32,
                decodeText(""), new Date[]{now.toDate(),
                                                decryptedTicket.getEndTime().toDate()});
        }

        TicketFlags tktFlags = decryptedTicket.getTicketFlags();
        // A ticket with flag bit 7 set is rejected, with minor code 33.
        if (tktFlags != null && tktFlags.get(7)) {
            I18NException.throwGSSException( GSSException.DEFECTIVE_TOKEN,
                33,
                decodeText(""));
        }

        if (channelBinding != null)
        {
            // The initiator address of the channel binding must be among the ticket's client addresses

            HostAddress hAddr = channelBinding.getInitiatorAddress();
            // Checked only when the binding names an initiator address and the ticket lists client
            // addresses. An address that cannot be converted is reported with a fixed text
            // instead.
            if (hAddr != null)
            {
                HostAddresses sTicAddress =
                        decryptedTicket.getClientAddresses();

                if (sTicAddress != null &&
                        !sTicAddress.inList(hAddr)) {

                    InetAddress iaddr = null;
                    try {
                        iaddr = hAddr.getInetAddress();
                    } catch (Exception e) {
                        iaddr = null;
                    }
                    String errMesg = null;
                    if (iaddr != null)
                        errMesg = iaddr.toString();
                    else
                        errMesg = decodeText("");

                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                        38,
                        decodeText(""),
                        new String[]{errMesg});
                }
            }
        }

        try
        {
            // Access is serialized on the cache object. Stale entries are removed as of now before
            // the replay test. replayCache must already have been set by the first accept step.
            synchronized (replayCache)
            {
                replayCache.removeStale(now);
                if (replayCache.isReplayed(authenticator))
                {
                    I18NException.throwGSSException( GSSException.DUPLICATE_TOKEN,
                        34,
                        decodeText(""));
                }
            }
        }
        catch (RuntimeException re)
        {
            System.out.println(decodeText(""));
            re.printStackTrace();
            System.out.println(decodeText(""));
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                decodeText(""), new String[]{re.toString()});
        }
    }

    /**
     * The reply must echo the authenticator's time and microseconds exactly. Any difference is
     * DEFECTIVE_TOKEN with minor code 46, and the initiator never becomes established.
     */
    private void checkApRep(Authenticator authenticator, EncAPRepPart krbApRep)
        throws GSSException
    {
        KerberosTime cTime = krbApRep.getTime();
        KerberosTime ct    = authenticator.getTime();

        try {
            cTime.setMicroSeconds(krbApRep.getMicroSeconds());
            ct.setMicroSeconds(authenticator.getMicroSeconds());
        } catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                decodeText(""),
                new String[]{decodeText("")});
        }

        if (!cTime.equals(ct))
        {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                46,
                decodeText(""),
                new Date[]{cTime.toDate(), ct.toDate()});
        }

        // The microsecond fields are also compared directly, as read from each structure.
        if (krbApRep.getMicroSeconds() != authenticator.getMicroSeconds())
        {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                46,
                decodeText(""));
        }
    }

    /**
     * DEFAULT_LIFETIME returns the credential limit, a negative request fails, and any other
     * request is capped. For example, 7200 against 3600 gives 3600, and INDEFINITE_LIFETIME
     * against 3600 gives 3600.
     */
    private int computeLifetime(int initiatorRequest, int acceptorLimit)
        throws GSSException
    {
        if (initiatorRequest == GSSContext.DEFAULT_LIFETIME)
            return(acceptorLimit);

        if (initiatorRequest < 0) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                decodeText(""));
        }
        return(Math.min(initiatorRequest, acceptorLimit));
    }

    /**
     * Same countdown as getLifetime without the disposed test. checkContextState uses it to refuse
     * an expired context.
     */
    private int remainingLifetime() {

        if (lifetime == GSSContext.INDEFINITE_LIFETIME) {
            return GSSContext.INDEFINITE_LIFETIME;
        } else {
            long timeNow  = System.currentTimeMillis()/1000;
            long newLifetime;

            newLifetime = startTime + lifetime - timeNow;
            if (newLifetime < 0)
                newLifetime = 0;
            return((int)newLifetime);
        }
    }

    /**
     * Builds a localized summary from property strings. getDelegCred throws for initiators and for
     * unestablished acceptors, and that is shown as unknown. Any other failure while building
     * gives a fixed fallback string and is logged.
     */
    public String toString()
    {
        String s = null;
        try
        {
            final PropertyResource p = PropertyResource.getGeneralInstance();
            final String _unknown = p.getString(decodeText(""));
            String _initiator = null;
            String _acceptor = null;
            String _state = null;
            String _lifetime = null;
            String _protReady = null;
            String _conf = null;
            String _deleg = null;
            String _integ = null;
            String _mutual = null;
            String _replay = null;
            String _sequence = null;
            String _delegatedCred = null;

            if (credElement != null)
                _initiator = credElement.getName().toString();
            else
                _initiator = _unknown;

            if (targetName != null)
                _acceptor = targetName.toString();
            else
                _acceptor = _unknown;

            if (state == STATE_LOOP)
                _state = p.getString(decodeText(""));
            else if (state == STATE_ESTABLISHED)
                _state = p.getString(decodeText(""));
            else
                _state = p.getString(decodeText(""));

            final int _infinity = GSSContext.INDEFINITE_LIFETIME;

            if (lifetime == _infinity)
            {
                _lifetime = p.getString(decodeText(""));
            }
            else if (lifetime > 0)
            {
                _lifetime = p.getFormattedString(decodeText(""),
                    new Integer[]{new Integer(lifetime)});
            }
            else
            {
                _lifetime = p.getString(decodeText(""));
            }

            if (isProtReady())
                _protReady = p.getString(decodeText(""));
            else
                _protReady = p.getString(decodeText(""));

            final String _yes = p.getString(decodeText(""));
            final String _no = p.getString(decodeText(""));

            if (getConfState())
                _conf = _yes;
            else
                _conf = _no;

            if (getCredDelegState())
                _deleg = _yes;
            else
                _deleg = _no;

            if (getIntegState())
                _integ = _yes;
            else
                _integ = _no;

            if (getMutualAuthState())
                _mutual = _yes;
            else
                _mutual = _no;

            if (getReplayDetState())
                _replay = _yes;
            else
                _replay = _no;

            if (getSequenceDetState())
                _sequence = _yes;
            else
                _sequence = _no;

            try
            {
                GSSCredentialSpi delegCred = getDelegCred();
                if (delegCred != null)
                    _delegatedCred = delegCred.toString();
                if (_delegatedCred == null)
                    _delegatedCred = p.getString(decodeText(""));
            }
            catch (Exception e)
            {
                _delegatedCred = _unknown;
            }

            s = p.getFormattedString(decodeText(""),
                new Object[]{_initiator,
                _acceptor,
                _state,
                _lifetime,
                _protReady,
                _conf,
                _deleg,
                _integ,
                _mutual,
                _replay
                });
            s += p.getFormattedString(decodeText(""),
                new Object[]{_sequence, _delegatedCred });
        }
        catch (Exception ex)
        {
              debug.out(Debug.OPTS_CAT_CONTEXT,
                        decodeText("") +
                        ex.toString());
              s = decodeText("");
        }
        return s;
    }


    /**
     * Keeps a nonzero current value and otherwise picks a random start in [0, 0x4000); for
     * example, Math.random() = 0.25 gives 4096. Math.abs drops the sign of a negative kept value.
     */
    private void initSeqNumber(LocalSeqNumber localSeqNumber)
    {
        int initSeqNum = 0;

        initSeqNum = localSeqNumber.current();
        if (initSeqNum == 0) {

            double rand = Math.random();
            initSeqNum = ((int)(rand*0x4000));
        }

        localSeqNumber.init(Math.abs(initSeqNum));

    }

    /**
     * Order matters for the reported code: disposal is reported first, then a context not yet
     * ready, then expiry.
     */
    private void checkContextState() throws GSSException
    {
        if (disposed)
            I18NException.throwGSSException(GSSException.NO_CONTEXT,
                                            0, decodeText(""));

        if (!protReady)
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0, decodeText(""));

        if (remainingLifetime() <= 0)
            I18NException.throwGSSException(GSSException.CONTEXT_EXPIRED,
                                            0, decodeText(""));

    }

    /*
     * Check with the SecurityManager whether the initiator may
     * delegate to the acceptor.
     */
    private void checkDelegPermission(Krb5NameElement acceptor) {
        // With no SecurityManager the check is skipped. A denial throws SecurityException inside
        // doInitSecContext's try, where it is reported as FAILURE.
        SecurityManager sm = Krb5MechFactory.getSecurityManager();
        if (sm == null)
            return;

        String acPrincipal = ""+acceptor.toString()+"";
        String acRealm     = acceptor.getRealmString();

        String targetName = decodeText("")+acRealm+""+acRealm+"";

        sm.checkPermission(
            new DelegationPermission(acPrincipal+" "+targetName));
    }

    /*
     * Check with the SecurityManager whether the given action
     * on serviceName is allowed.
     */
    private void checkServicePermission(String serviceName,
                                        String action)
    {
        // A denial throws SecurityException; with no SecurityManager the action is allowed without
        // a check.
        SecurityManager sm = Krb5MechFactory.getSecurityManager();
        if (sm == null)
            return;

        sm.checkPermission(new ServicePermission(serviceName, action));
    }

    /**
     * The initiator prefers its own subkey and the acceptor prefers the peer's, falling back to
     * the session key. Since localSubKey goes into the AP-REQ and the acceptor reads it into
     * peerSubKey, both ends normally pick the same key.
     */
    private EncryptionKey selectKey() {
        EncryptionKey key = null;

        if (initiator) {
            if (localSubKey != null)
                key = localSubKey;
            else if (peerSubKey != null)
                key = peerSubKey;
            else
                key = sessionKey;
        } else {
            if (peerSubKey != null)
                key = peerSubKey;
            else if (localSubKey != null)
                key = localSubKey;
            else
                key = sessionKey;
        }

        return key;
    }

    private EncryptionKey getSessionKey() {

        EncryptionKey key = null;
        if (sessionKey != null) {
            key = sessionKey;
        }

        return key;
    }


    /**
     * Packs the delegated ticket and one matching KrbCredInfo into a KRB-CRED. Missing times stay
     * null, and the receiving side reads exactly this one ticket back in extractDelegCreds.
     */
    private KRBCred buildKrbCredMessage(HostAddresses krbTGTaddress,
                                        Credentials delegCreds)
        throws KrbException, UnknownHostException, Exception
    {
        Date ktCTime = delegCreds.getAuthTime();

        Date ktSTime = delegCreds.getStartTime();
        Date ktETime  = delegCreds.getEndTime();
        Date ktRTime  = delegCreds.getRenewTill();

        KrbCredInfo krbCredInfo = new KrbCredInfo(delegCreds.getSessionKey(),
                                                  delegCreds.getClient().getRealm(),
                                                  delegCreds.getClient(),
                                                  delegCreds.getTicketFlags(),
                                                  ktCTime != null ? new KerberosTime(ktCTime) : null,
                                                  ktSTime != null ? new KerberosTime(ktSTime) : null,
                                                  ktETime != null ? new KerberosTime(ktETime) : null,
                                                  ktRTime != null ? new KerberosTime(ktRTime) : null,
                                                  delegCreds.getTicket().getRealm(),
                                                  delegCreds.getTicket().getServer(),
                                                  new HostAddresses(delegCreds.getClientAddresses()));

        KrbCredInfo[] credInfos     = new KrbCredInfo[1];
        credInfos[0] = krbCredInfo;

        Ticket[] tickets = new Ticket[1];
        tickets[0] = delegCreds.getTicket();

        KerberosTime tstamp = new KerberosTime(true);

        HostAddress sOnly = new HostAddress();

        EncKrbCredPart encKrbCredPart =
            new EncKrbCredPart(credInfos,
                               tstamp,
                               new Integer(tstamp.getMicroSeconds()),
                               new Integer((int)tstamp.getTime()),
                               sOnly,
                               krbTGTaddress);

        // Encrypted under the session key with usage 14, the same usage that extractDelegCreds
        // decrypts with.
        EncryptionKey sessKey = getSessionKey();
        EncryptedData encryptedData = null;
        if (EncryptedData.isDesEncType(sessKey.getEType()))
            encryptedData =
                new EncryptedData(sessKey,
                                  encKrbCredPart.asn1Encode(),
                                  14);
        else
            encryptedData =
                new EncryptedData(sessKey,
                                  encKrbCredPart.asn1Encode(),
                                  14);

        return new KRBCred(tickets, encryptedData);
    }

    /**
     * Chooses a KeyGenerator algorithm by session-key type: RC4-HMAC types get one name, type 16
     * another and every other type a third. The random key keeps the session key's type and
     * version number. An unknown algorithm throws, and doInitSecContext reports that as FAILURE.
     */
    private EncryptionKey generateSubKey(EncryptionKey sessionKey)
        throws Exception
    {
        int eType = sessionKey.getEType();
        String algName = null;

        if (EncryptedData.isRc4HMacEncType(eType))
            algName = decodeText("");
        else if (eType == 16)
            algName = decodeText("");
        else
            algName = decodeText("");

        KeyGenerator keyGen = KeyGenerator.getInstance(algName);
        keyGen.init(new SecureRandom());
        SecretKey key = keyGen.generateKey();

        return
            new EncryptionKey(
                key.getEncoded(),
                eType,
                sessionKey.getKeyVersionNumber());
    }

    /**
     * Mechanism negotiation is not offered, so this always throws UNAVAILABLE.
     */
    public void setNegMechs(Oid[] mechs, GSSCredential initCred)
        throws GSSException {

        I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                        0, decodeText(""));
    }



    // Undoes the XOR encoding of embedded strings, keyed by character position.
    private static String decodeText(final String text) {
        final char[] ac = text.toCharArray();
        final int i = ac.length;
        for (int k = 0; k < i; k++) {
            ac[k] = (char) (ac[k] ^
                    (k % 5 == 0 ? 101 :
                    k % 5 == 1 ? 107 :
                    k % 5 == 2 ? 30 :
                    k % 5 == 3 ? 57 : 18));
        }

        return new String(ac);
    }
}
