package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.LSDPlugin_02;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.org.omg.SendingContext.CodeBaseHelper;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;

public class Connection implements CDRConnection, PartnerVersion, ORBConnection {
    /**
     * Used as the trace source by getImplementation, getFVD and getBases, which have no instance
     * context in their trace calls.
     */
    private static final String thisClassName = "com.ibm.rmi.iiop.Connection";

    /**
     * Lifecycle values held in state. setState stores them and wakes threads blocked in
     * waitForStateChange. OPENING lasts until setStreams sets ESTABLISHED; purge_calls goes
     * through CLOSE_RECVD or ABORT and ends in CLOSED, send sets FAILING before purging, and
     * cleanUp sets CLOSE_SENT on the server side.
     */
    private static final int OPENING = 1;
    private static final int ESTABLISHED = 2;
    private static final int CLOSE_SENT = 3;
    private static final int CLOSE_RECVD = 4;
    private static final int ABORT = 5;
    private static final int FAILING = 6;
    private static final int CLOSED = 7;

    /**
     * Sentinels placed in fragment queues and compared by identity in getNextFragment: END_FRAG is
     * appended after the last fragment of a request, and CANCEL_REQUEST is pushed to the front
     * when a CancelRequest arrives.
     */
    private static final Object END_FRAG = new Object();
    private static final Object CANCEL_REQUEST = new Object();

    /**
     * Reasons passed to purge_calls: CONN_REBIND is used when the partner closed or this side
     * cleans up, and fails calls with COMPLETED_NO; CONN_ABORT covers read, write and protocol
     * failures and uses COMPLETED_MAYBE.
     */
    public static final int CONN_ABORT = 1;
    public static final int CONN_REBIND = 2;

    /**
     * Shared by all connections and advanced only under the class lock in updateTimeStamp, so
     * every connection gets a distinct, increasing stamp that isMoreStaleThan can compare.
     */
    private static long globalTimeCounter = 0;

    /**
     * Cached code base delegate, rebuilt by getFVDCodeBase whenever codeBaseServerIOR is no longer
     * the same reference as oldCodeBaseServerIOR.
     */
    private FVDCodeBaseDelegate cbd = null;
    protected ORB orb;
    protected long timeStamp = 0;
    protected boolean isServer = false;
    /**
     * Maps an Integer request id to a LinkedList holding fragment streams, pending
     * SystemExceptions, exception repository id strings and the two sentinels. Stays null when the
     * no-argument constructor is used.
     */
    protected Hashtable fragments;
    /**
     * Maps an Integer request id to the OutCallDesc a sending thread waits on. Entries are added
     * before writing, removed in send's finally block, and all failed and cleared by purge_calls.
     */
    private Hashtable out_calls = new Hashtable();
    /**
     * Count of incoming requests being served, raised by requestBegins and lowered by requestEnds;
     * while it is above zero, isBusy is true and cleanUp refuses to run.
     */
    protected int requestCount = 0;
    protected ServerGIOP server;

    /**
     * Default to GIOP 1.0 and are replaced by the version of the first incoming message;
     * sendCloseConnection writes its message with these values.
     */
    private byte GIOPMajor = 1;
    private byte GIOPMinor = 0;
    private boolean firstMessage = true;

    /**
     * Stays true until the first send, sendFragment or respondTo, so a fresh connection reports
     * busy and is not picked for cleanup before it is used.
     */
    private boolean newConnection = true;
    /**
     * Once set by callers, getServiceContexts and getServiceContextReplyList stop returning the
     * full context lists for requests and replies respectively.
     */
    private boolean postInitialRequestContexts = false;
    private boolean postInitialReplyContexts = false;

    /**
     * Negotiated transmission code sets for char and wchar data; zero until setCodeSets runs, and
     * read and written only under lockCharCodeSet.
     */
    private int tcsChar = 0x00000000;
	private int tcsWChar = 0x00000000;

	private Object lockCharCodeSet = new Object();

    /**
     * codeBaseServerIOR is the partner's code base reference set through setCodeBaseRef;
     * oldCodeBaseServerIOR records the reference cbd was built from. Both are guarded by
     * lockCodeBaseServerIOR.
     */
    private IOR codeBaseServerIOR = null;
    private IOR oldCodeBaseServerIOR = null;
    private Object lockCodeBaseServerIOR = new Object();
    /**
     * Built once by getConnectionString and then reused for trace entries.
     */
    private String connectionString = null;

    /**
     * Written only through setState so waiters are always notified.
     */
    private int state;

    // Service Contexts
    private ServiceContext[] requestContexts = null;     // Send with each request message
    /**
     * replyContexts is built lazily under replyContextsLock; connectionContexts is rebuilt by
     * getServiceContexts, which then resets requestContexts so it is derived again; cleanUp clears
     * all three.
     */
    private ServiceContext[] replyContexts = null;       // Send with each reply message
    private ServiceContext[] connectionContexts = null;  // Send during this connection only

    /**
     * Assigned in setStreams; readMoreData reads from inputStream and every send path writes to
     * and flushes outputStream.
     */
    protected InputStream inputStream;
    protected OutputStream outputStream;

    protected boolean versionIdSent = false;

    /**
     * Shared read buffer. Bytes from startMsgOffset up to endDataOffset have been read from the
     * socket but not yet handed out as a message; bytesAlreadyRead is that count for the message
     * being parsed.
     */
    byte[] buf;
    private int startMsgOffset = 0;
    private int endDataOffset = 0;
    private int bytesAlreadyRead = 0;

    /**
     * Replaced by the ORB's buffer size in the constructor. Reads into buf are limited to stop at
     * halfBufferSize, so the upper half is left for messages that start late and run past that
     * point.
     */
    private int bufferSize = 2048;
    private int halfBufferSize = bufferSize / 2;
    /**
     * Milliseconds getNextFragment waits for the next fragment; zero makes it wait without limit.
     */
    private int fragTimeout = 0;

    private TransportConnection transportConnection = null;
    private PMIPlugin pmiServer;
    private LSDPlugin lsdPlugin;

    /**
     * Starts as KeyAddr and is replaced by the ORB setting in the constructor; it is the
     * disposition written into NeedsAddressingMode replies and LocateReplies.
     */
    private short addressingDisposition = org.omg.GIOP.KeyAddr.value;
    private Object lockAddrDisp = new Object();

    /**
     * Static cache from code base IOR to narrowed CodeBase, shared by all connections and used by
     * getCodeBase.
     */
    private static Hashtable cbs = new Hashtable();

    // Partner information used to determine capabilities

    private short partnerMajor = -1;
    /**
     * -1 means no partner version has been recorded yet; setPartnerVersion keeps only the first
     * value it receives.
     */
    private short partnerMinor = -1;
    private short partnerExtended = -1;

    // Stream format version inidcates which special IBM features
    // are understood by that version

    private byte streamFormatVersion = 0;

    /**
     * Guards the lazy build of replyContexts, which several worker threads may request at once.
     */
    private final Object replyContextsLock = new Object();

    /**
     * Set once a common code set was found, so later calls of getServiceContexts skip negotiation.
     */
    private boolean codeSetNegotiationCompleted = false;

    /**
     * True while processInput routes a message; read through synchronized accessors by isBusy and
     * cleanUp.
     */
    private boolean processingInput = false;

    /**
     * Assigns only the time stamp; the ORB, read buffer and fragment table stay unset.
     */
    public Connection() {
        updateTimeStamp();
    }

    public ORB getORB() {
        return orb;
    }

    /**
     * Returns the forwarded IOR, or null when the partner says the object is here; depth zero lets
     * _locate retry once with another addressing disposition.
     */
    public IOR locate(
        int requestId,
        IOR entry,
        byte giopMajor,
        byte giopMinor,
        short addressingDisposition ) {

        return _locate(requestId,
                       entry,
                       giopMajor,
                       giopMinor,
                       addressingDisposition,
                       0);
    }

    /**
     * Writes one LocateRequest, waits for the LocateReply through send and turns its status into a
     * result or an exception.
     */
    private IOR _locate(
        int requestId,
        IOR entry,
        byte giopMajor,
        byte giopMinor,
        short addressingDisposition,
        int depth ) {

        LocateRequestMessage lm =
            new LocateRequestMessage(requestId,
                                     entry,
                                     giopMajor,
                                     giopMinor,
                                     addressingDisposition);

        // The stream is created with the caller's GIOP version so header and body agree.
        IIOPOutputStream _os = (IIOPOutputStream)orb.newOutputStream(
            this,
            giopMajor,
            giopMinor);

        lm.write(_os);

        _os.setMessage(lm);

        // Two-way send: blocks until processInput hands over the matching LocateReply, or throws
        // on timeout, interrupt or connection failure.
        IIOPInputStream _is = send(_os,false);

        LocateReplyMessage lrep = (LocateReplyMessage)_is.getMessage();

        // Example: a first answer of LOC_NEEDS_ADDRESSING_MODE at depth 0 sends one more request
        // using the partner's disposition; the same answer at depth 1 throws INTERNAL rather than
        // looping.
        switch (lrep.getLocateReplyStatus()) {

        case org.omg.GIOP.LocateStatusType_1_2._UNKNOWN_OBJECT:

        throw new OBJECT_NOT_EXIST("LocateRequest " + requestId +
                                   " received LocateReply.UNKNOWN_OBJECT",
                                   1229126657,

                                   CompletionStatus.COMPLETED_NO);

        case org.omg.GIOP.LocateStatusType_1_2._OBJECT_HERE:

        return null;     // We're done

        case org.omg.GIOP.LocateStatusType_1_2._OBJECT_FORWARD:

        // The forwarded reference follows the LocateReply header in the same input stream.
        IOR forwardedIOR = new com.ibm.rmi.IOR(orb);
        forwardedIOR.read(_is);

        return forwardedIOR;

        case org.omg.GIOP.LocateStatusType_1_2._LOC_SYSTEM_EXCEPTION:

        throw lrep.getSystemException();

        case org.omg.GIOP.LocateStatusType_1_2._LOC_NEEDS_ADDRESSING_MODE:

        short ad = lrep.getAddressingDisposition();

        // Guards against recursion: only one readdressing round trip is allowed per locate.
        if (depth > 0)
        throw new INTERNAL("LocateRequest " + requestId +
                           " received LocateReply.LOC_NEEDS_ADDRESSING_MODE twice", 1229125049, CompletionStatus.COMPLETED_NO);

        depth++;

        // The next locate uses the addressing disposition asked for by the partner

        return _locate(requestId,
                       entry,
                       giopMajor,
                       giopMinor,
                       ad,
                       depth); // recurse

        default:

        throw new INTERNAL("LocateRequest " + requestId +
                           " received unknown LocateReply status: " +
                           lrep.getLocateReplyStatus(),
                           1229124997,

                           CompletionStatus.COMPLETED_NO);
        }

    }

    /**
     * Locks the class rather than the instance because globalTimeCounter is static and shared by
     * all connections.
     */
    public void updateTimeStamp() {
        synchronized (Connection.class) {
        timeStamp = globalTimeCounter++;
        }
    }

    /**
     * A null argument counts as fresher, so this connection is reported as more stale. The
     * argument is cast to Connection. Example: stamps 3 and 5 give true, 5 and 3 give false.
     */
    public boolean isMoreStaleThan(ORBConnection other) {
        if (other == null)
            return true;
        if (timeStamp < ((Connection) other).timeStamp)
            return true;
        else
            return false;
    }

    public int localPort() {
        return transportConnection.getLocalPort();
    }

    public String localHost() {
        return transportConnection.getLocalHostName();
    }

    /**
     * Synchronized and followed by notifyAll, so every thread blocked in waitForStateChange wakes
     * and checks the new state.
     */
    private synchronized void setState(int state) {
        this.state = state;

        notifyAll();

    }

    /**
     * Interrupts are swallowed and the loop checks again, so only a change of state ends the wait.
     * Callers pass OPENING to wait until setStreams or a purge moves the connection on.
     */
    private synchronized void waitForStateChange(int aState) {
        while (state == aState) {
            try
            {
            wait();
            }
            catch (InterruptedException ex)
            {

            }
        }
    }

    /**
     * Keeps null when the ORB has no PMI plugin; requestBegins and requestEnds check for null
     * before counting.
     */
    public void pmiInit() {

        if (orb != null)
            pmiServer = orb.getPMIServer();
    }


    /**
     * The plugin is asked for a direct IOR in respondTo and doLocateRequestWork; null skips that
     * check.
     */
    public void lsdInit() {

        if (orb != null)
            lsdPlugin = orb.getLSDPlugin();
    }


    /**
     * Sets buffers, fragment timeout and addressing disposition from the ORB, and leaves the
     * connection in OPENING until setStreams provides the transport.
     */
    public Connection(
        ORB orb,
        ServerGIOP server,
        boolean isServer) {

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4132,this,"<init>:558");

        this.orb = (com.ibm.CORBA.iiop.ORB)orb;
        this.server = server;

        fragments = new Hashtable();

        // Example: a buffer size of 4096 gives halfBufferSize 2048, so reads into buf stop at
        // offset 2048.
        bufferSize = orb.getBufferSize();
        halfBufferSize = bufferSize / 2;

        buf = new byte[bufferSize];

        fragTimeout = orb.getFragmentTimeout();
        addressingDisposition = orb.getAddressingDisposition();

        if (isServer) {
            this.isServer = true;
        }

        // Threads calling checkEstablished or isClosed block until setStreams or purge_calls
        // changes this.
        state = OPENING;

        pmiInit(); // Init Statistics
        lsdInit(); // For local server direct

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100,this,"<init>:591");
    }

    //-------------------------------------------------------------------
    // Version dependent: Give feature flags to RMI code based on
    //                      whether partner ORB has them.
    //-------------------------------------------------------------------

    public void setPartnerVersion          /* PartnerVersion */
        ( short partnerMajor,
          short partnerMinor,
          short partnerExtended ) {

        // Unlocked check, then a locked recheck, so of two threads racing to record a version only
        // the first stores all three values. Later calls never overwrite them; a differing value
        // is only traced.
        if (this.partnerMajor == -1) {
            synchronized (this) {
                // Other thread could have gotten in while we were waiting!
                if (this.partnerMajor == -1) {

                    // Locking and double check
                    this.partnerMajor     = partnerMajor;
                    this.partnerMinor     = partnerMinor;
                    this.partnerExtended  = partnerExtended;

                    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112,
                        this,
                        "setPartnerVersion:606",
                        "partnerVersion set to 0x" +
                        Integer.toHexString( partnerMajor) + ":" +
                        partnerMinor + ":" +
                        Integer.toHexString( partnerExtended));
                    return;
                }
            }
        }

        if (this.partnerMajor      != partnerMajor ||
            this.partnerMinor      != partnerMinor ||
            this.partnerExtended   != partnerExtended) {

            ORBRas.orbTrcLogger.trace(4112,
                               this,
                               "setPartnerVersion:620",
                               "PartnerVersion conflict: received 0x" +
                               Integer.toHexString( partnerMajor)
                               + ":" +
                               partnerMinor + ":" +
                               Integer.toHexString( partnerExtended)
                               + ". Already set to 0x" +
                               Integer.toHexString( this.partnerMajor)
                               + ":" +
                               this.partnerMinor + ":" +
                               Integer.toHexString( this.partnerExtended));
        }
    }

    /**
     * While the version is unset, the read takes the instance lock, so it cannot run inside
     * setPartnerVersion's locked block; after it is set, the value is read directly.
     */
    public short getPartnerMajor  () {
        if (partnerMajor == -1)
            synchronized (this) {
                return this.partnerMajor;
            }
        else
            return this.partnerMajor;
    }

    public short getPartnerMinor  () {
        if (partnerMajor == -1)
            synchronized (this) {
                return this.partnerMinor;
            }
        else
            return this.partnerMinor;
    }

    public short getPartnerExtended () {
        if (partnerMajor == -1)
            synchronized (this) {
                return this.partnerExtended;
            }
        else
            return this.partnerExtended;
    }

    public byte getStreamFormatVersion () {
        return streamFormatVersion;
    }

    /**
     * Zero means unset, so the first call passing a non-zero value fixes it; a call passing zero
     * leaves it open. Once fixed, a different value is only traced.
     */
    public void setStreamFormatVersion(byte streamFormatVersion) {
        if (this.streamFormatVersion == 0) {
            this.streamFormatVersion = streamFormatVersion;
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112,
                this,
                "setStreamFormatVersion:685",
                "streamFormatVersion=" +
                streamFormatVersion);
        }
        else {
            if (this.streamFormatVersion != streamFormatVersion) {
                ORBRas.orbTrcLogger.trace(4112,
                                   this,
                                   "setStreamFormatVersion:691",
                                   "StreamFormatVersion conflict: " +
                                   "received=" + streamFormatVersion + ", " +
                                   "already set=" + this.streamFormatVersion
                    );
            }
        }
    }

    /**
     * Builds the contexts for an outgoing request: code set negotiation on first use, then a
     * connection context list with partner version, stream format version for GIOP 1.2 and the
     * code base servant, then a shorter per-request list once the initial list has been sent.
     */
    public final synchronized ServiceContext[] getServiceContexts(
        IOR ior,
        byte giopMajor,
        byte giopMinor) {

        String mn = "getServiceContexts";

        ArrayList arr = null;

        boolean contextsChanged = false;
        boolean csNegotiated = false;

        // Bootstrap connection - send our version info across

        if (ior.isBootstrap()) {
            // Bootstrap requests carry only our version information and change none of the cached
            // context state.
            return new ServiceContext[]{ orb.getPartnerServiceCtx() };
        }

        // Special processing for initial connection - set up code set

        if (!codeSetNegotiationCompleted) {

            // Negotiation uses the target IOR's code set component against the ORB's own; an IOR
            // without one leaves negotiation open for a later request.
            CodeSetComponentInfo codeSetCI =
                (CodeSetComponentInfo) ior.getCodeSetComponentInfo();

            if (codeSetCI!=null){

                CodeSetComponentInfo.CodeSetContext codeSetCtx =
                    (CodeSetComponentInfo.CodeSetContext) orb.getCodeSetComponentInfo().
                negotiate(codeSetCI);

                if (codeSetCtx != null)
                    setCodeSets(codeSetCtx.char_data,
                                codeSetCtx.wchar_data);

                // With no common code set no context is sent
                if (codeSetCtx != null) {
                    // Send up the negotiation data

                    com.ibm.CORBA.iiop.CDROutputStream _os_tmp = orb.newOutputStream();

                    // The byte order marker comes first so the context data can be decoded on its
                    // own as an encapsulation.
                    _os_tmp.putEndian();

                    codeSetCtx.write(_os_tmp);

                    arr = new ArrayList();

                    arr.add(com.ibm.CORBA.iiop.ORB.createServiceContext(
                        1, _os_tmp.toByteArray()));

                    _os_tmp.releaseBuffer();

                    // csNegotiated tells the code below that the context list must be rebuilt even
                    // if connectionContexts already exists.
                    codeSetNegotiationCompleted = true;
                    csNegotiated = true;

                    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(8208,
                        this,
                        mn + ":755",
                        "CodeSet Negotiation Completed");
                }

            }

        }

        // First build of the connection contexts: anything already in arr, the code set context,
        // is kept at the front.
        if (connectionContexts == null) {

            if (arr == null)
                arr = new ArrayList();

            // Partner versioning info

            arr.add(orb.getPartnerServiceCtx());

            // The stream format version context is added only for GIOP 1.2 requests.
            if ((giopMajor == 1) && (giopMinor == 2)) {
                arr.add(orb.getStreamFormatVersionCtx());
            }

            // Next, the codeBase
            if (orb.getCbSupported()) {
                // Carries a reference to the ORB's code base servant for this connection, so the
                // partner can query value type information.
                IIOPOutputStream _os_tmp =
                    (IIOPOutputStream) orb.newOutputStream(this);

                _os_tmp.putEndian();

                _os_tmp.write_Object(orb.getCodeBaseServant(this));

                arr.add(com.ibm.CORBA.iiop.ORB.createServiceContext(
                    6, _os_tmp.toByteArray()));

                _os_tmp.releaseBuffer();

            }

            contextsChanged = true;
        }
        else if (csNegotiated) {
            // Code sets were negotiated after the connection contexts already existed: the new
            // code set context goes first and the earlier contexts are appended to it.
            for (int i=0; i<connectionContexts.length; ++i)
            arr.add(connectionContexts[i]);
            contextsChanged = true;
        }

        // Any rebuild clears the post-initial flag and the request list, so the next requests
        // carry the full new list again.
        if (contextsChanged) {
            // Convert to a proper array
            connectionContexts =
                (ServiceContext[])arr.toArray(new ServiceContext[arr.size()]);

            postInitialRequestContexts = false;

            requestContexts = null;
        }

        // Request contexts only send changes once initial send passes

        if (!isPostInitialRequestContexts()) {
            // Until a caller marks the initial contexts as sent, every request gets the full
            // connection list.
            return connectionContexts;
        }
        else if (requestContexts == null) {

            // Unless the connection contexts are always sent, build the
            // list again for partners that do not cache request contexts.

            if (orb.alwaysSendConnectionContexts()) {
                // With the ORB set to always send connection contexts, every request keeps the
                // full list.
                requestContexts = connectionContexts;
            }
            else if (!com.ibm.rmi.util.PartnerVersionUtil.requestContextsAreCached(
                partnerMajor,
                partnerMinor,
                partnerExtended)) {

                // Partners that do not cache request contexts get the version contexts again on
                // each request, but not the code set or code base contexts.
                arr = new ArrayList();    // Replace

                // Partner versioning info
                arr.add(orb.getPartnerServiceCtx());

                if (giopMajor == 1 && giopMinor == 2) {
                    arr.add(orb.getStreamFormatVersionCtx());
                }

                // Convert to a proper array
                requestContexts =
                    (ServiceContext[])arr.toArray(new ServiceContext[arr.size()]);
            }
            else {
                // No request contexts to send!
                requestContexts = new ServiceContext[0];
            }
        }

        // Example: with a caching partner and always-send off, once the initial list has been
        // marked sent this returns an empty array on every call until a rebuild.
        return requestContexts;
    }

    /**
     * Returns the reply contexts while the initial reply contexts are unsent or always-send is on,
     * and null afterwards, not an empty array.
     */
    public final ServiceContext[] getServiceContextReplyList() {
        if (orb.alwaysSendConnectionContexts() || !isPostInitialReplyContexts()) {
            // This list can be read concurrently by other threads,
            // so building the reply contexts needs synchronization.

            synchronized (replyContextsLock) {

                // Built only once per connection: a single code base context when the ORB supports
                // it, else an empty array.
                if (replyContexts == null) {
                    if (orb.getCbSupported()) {
                        replyContexts = new ServiceContext[1];

                        IIOPOutputStream _os_tmp =
                            (IIOPOutputStream) orb.newOutputStream(this);

                        _os_tmp.putEndian();

                        _os_tmp.write_Object(orb.getCodeBaseServant(this));

                        replyContexts[0] =
                            com.ibm.CORBA.iiop.ORB.createServiceContext(
                                6, _os_tmp.toByteArray());

                        _os_tmp.releaseBuffer();
                    }
                    else {
                        replyContexts = new ServiceContext[0];
                    }
                }

                return replyContexts;
            }
        }
        else {
            // null here means no contexts are added to this reply.
            return null;
        }
    }

    //-------------------------------------------------------------------
    // Outgoing means this information is set by this connection
    //-------------------------------------------------------------------

    public void setAddressingDisposition(short disposition) {
        // A separate lock object keeps this short read and write from contending with the instance
        // lock used for state and purging.
        synchronized (lockAddrDisp) {
            this.addressingDisposition = disposition;
        }
    }

    //-------------------------------------------------------------------
    // Member accessors
    //-------------------------------------------------------------------

    public short getAddressingDisposition()
    {

        synchronized (lockAddrDisp)
        {
                  return addressingDisposition;
        }

    }

    /**
     * These flags are read and written without locking.
     */
    public boolean isPostInitialRequestContexts() {
        return postInitialRequestContexts;
    }

    public boolean isPostInitialReplyContexts() {
        return postInitialReplyContexts;
    }

    /**
     * Called from outside this class; respondTo sets the reply flag itself once a caching partner
     * has received the initial reply contexts.
     */
    public void setPostInitialRequestContexts() {
        postInitialRequestContexts = true;
    }

    public void setPostInitialReplyContexts() {
        postInitialReplyContexts = true;
    }

    //-------------------------------------------------------------------
    // Code Base CodeSet accessors
    //-------------------------------------------------------------------

    public void setCodeBaseRef(IOR codeBase)
    {

        // Changing the reference makes the next getFVDCodeBase call build a new delegate.
        synchronized (lockCodeBaseServerIOR)
        {
            this.codeBaseServerIOR = codeBase;
        }

    }

    public IOR getCodeBaseRef()
    {

        synchronized (lockCodeBaseServerIOR)
        {
            return codeBaseServerIOR;
        }

    }

    /**
     * Both values are set under one lock, so readers never see a char code set from one
     * negotiation with a wchar code set from another.
     */
    public void setCodeSets (int char_data,
                             int wchar_data)
    {

        synchronized (lockCharCodeSet)
        {
            this.tcsChar = char_data;
            this.tcsWChar = wchar_data;
        }

    }

    public int getCharCodeSet()
    {

        synchronized (lockCharCodeSet)
        {
            return tcsChar;
        }

    }

    public int getWCharCodeSet()
    {

        synchronized (lockCharCodeSet)
        {
            return tcsWChar;
        }

    }

    /**
     * Rebuilds the delegate under the lock when none exists or the code base reference has
     * changed; the delegate is returned after the lock is released.
     */
    public CodeBase getFVDCodeBase()
    {

        synchronized (lockCodeBaseServerIOR)
        {
            // Compares references, not contents. Example: a delegate built for A is reused while A
            // stays set; after setCodeBaseRef(B) the next call builds one for B.
            if ((cbd == null) || (oldCodeBaseServerIOR != codeBaseServerIOR))
            {
                cbd = FVDCodeBaseDelegate.createFVDCodeBaseDelegate
                    (orb, codeBaseServerIOR);

                oldCodeBaseServerIOR = codeBaseServerIOR;
            }

        }

        return cbd;

    }

    public InputStream getInputStream()
    {
    return inputStream;
    }

    public ServerGIOP getServerGIOP()
    {
    return server;
    }

    /**
     * Tracks whether our version id has been sent; set once and never cleared here.
     */
    public boolean isVersionIdSent()
    {
    return versionIdSent;
    }

    public void setVersionIdSent()
    {
    versionIdSent = true;
    }

    /**
     * Reads one complete GIOP message from the socket and wraps it in a stream. It first ensures
     * the 12-byte header is buffered, parses it, then reads the rest either into buf or into a
     * separate array when the message would not fit, and finally advances the offsets past it.
     */
    public IIOPInputStream createInputStream() throws Exception {

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100,this,
        "createInputStream:1051");

    // Bytes left over from the previous read may already contain this message's header or more.
    bytesAlreadyRead = endDataOffset - startMsgOffset;

        Message message = null;
    byte[] msgBuf = null;

    // 12 is the length of the GIOP message header
    if (bytesAlreadyRead < 12) {
        // Example: with bufferSize 2048, halfBufferSize is 1024 and the threshold about 819; a
        // partial header ending at offset 900 is copied to offset 0 of a fresh array. The old
        // array is left to streams still reading from it.
        if (endDataOffset > (0.8 * halfBufferSize)) {
        // there isn't enough room in the buffer for the
        // remaining part of the message so get a new buffer
        // and copy the partial data into it
        byte[] target = buf;
        buf = new byte[bufferSize];
        System.arraycopy(target, startMsgOffset, buf, 0, bytesAlreadyRead);
        startMsgOffset = 0;
        endDataOffset = bytesAlreadyRead;
        }
        // Asks for at least the missing header bytes and at most the space below halfBufferSize.
        // Example: 5 bytes buffered from offset 0 gives minimum 7 and maximum 1019.
        readMoreData(buf,endDataOffset,12 - bytesAlreadyRead,halfBufferSize - endDataOffset);
    }

    try {
        // Parses the header at startMsgOffset; the message body stays in the buffer for the stream
        // to read.
        message = Message.createMessage(buf, startMsgOffset);
        // A minor version above the ORB's maximum is rejected like an unsupported version.
        if (message.getGIOPMinor()>orb.getMaxGIOPMinor()){
                throw new GIOPVersionException(""+message.getGIOPMajor()+"."+message.getGIOPMinor());
        }
    } catch (GIOPVersionException e) {
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(8208,
                                                   this,
                                                   "createInputStream:1092",
                                                   e.toString());
        // Replies with a MessageError that carries our highest GIOP version and rethrows, so the
        // caller decides what to do with the connection.
        IIOPOutputStream _os = new IIOPOutputStream(orb,this);
            Message outMessage = new MessageErrorMessage((byte) 1,orb.getMaxGIOPMinor());
            _os.setMessage(outMessage);
            outMessage.write(_os);
            send(_os, true);
            throw(e);
    }

    // The size covers the whole message including its header, as the checks against 12 and
    // bytesAlreadyRead show.
    int messageSize = message.getSize();

    // a message can never be shorter than its own header
    if (messageSize < 12) {
        throw new IOException("Invalid GIOP message size: " + messageSize);
    }

    // Only the first message fixes the GIOP version used later for this connection's
    // CloseConnection.
    if (firstMessage) {
        GIOPMajor = message.getGIOPMajor();
        GIOPMinor = message.getGIOPMinor();
        firstMessage = false;
    }

    // Example: a message starting at offset 1500 with size 1000 ends at 2500, past a 2048-byte
    // buf, so it gets its own 1000-byte array holding the bytes already read. All buffered bytes
    // belong to it, since buf cannot hold its end.
    if (startMsgOffset + messageSize > buf.length) {
        msgBuf = new byte[messageSize];
        System.arraycopy(buf, startMsgOffset, msgBuf, 0, bytesAlreadyRead);
    }

    if (messageSize > bytesAlreadyRead) {   // need more data
        int length;
        if (msgBuf == null) {
        // A message ending past about 80% of halfBufferSize reads exactly its missing bytes;
        // otherwise the read fills up to halfBufferSize and may pull in the start of following
        // messages. Example: start 0, size 100, 12 bytes read gives minimum 88, maximum 1012.
        if (startMsgOffset + messageSize > 0.8 * halfBufferSize)
            length = messageSize - bytesAlreadyRead;
        else
            length = halfBufferSize - endDataOffset;

        readMoreData(buf, endDataOffset, messageSize - bytesAlreadyRead,length);
        } else {
        // Reads exactly the missing bytes into the private array; buf offsets are not touched.
        readMoreData(msgBuf, bytesAlreadyRead, messageSize - bytesAlreadyRead,messageSize - bytesAlreadyRead);
        }
    }

    IIOPInputStream inputStream = null;

    if (msgBuf == null) {
        // The stream keeps a reference to buf. Later reads only append past endDataOffset, and
        // when space runs low a new array is taken instead of compacting, so bytes under earlier
        // streams are not overwritten.
        inputStream = createStreamObject(buf, startMsgOffset, message);
        startMsgOffset += messageSize;
    } else {
        inputStream = createStreamObject(msgBuf, 0, message);
        // Everything from startMsgOffset on was copied into msgBuf, so resetting endDataOffset
        // leaves nothing pending in buf.
        endDataOffset = startMsgOffset;
    }

    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100,this,
          "createInputStream:1160");

    return inputStream;
    }


    /**
     * Wraps the message in the stream type its kind needs: a server request, a client response or
     * a plain input stream; any other type throws INTERNAL.
     */
    private IIOPInputStream createStreamObject(byte[] buf, int msgStart, Message message) throws Exception {

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100,this,
          "createStreamObject:1175");

        switch (message.getType()) {

        case Message.GIOPRequest :

        ((RequestMessage)message).setOrb((com.ibm.CORBA.iiop.ORB)orb);

        ServerRequestImpl sri = new ServerRequestImpl(this, buf, (RequestMessage)message, msgStart);

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100,this,
          "createStreamObject:1190");

        return sri;

        case Message.GIOPReply  :

        ClientResponseImpl cri = new ClientResponseImpl(this, buf, (ReplyMessage)message, msgStart);

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100,this,
          "createStreamObject:1201");

        return cri;

        // LocateRequests need the ORB set on their message, then share the plain stream with the
        // other control and fragment types.
        case Message.GIOPLocateRequest:

        ((LocateRequestMessage)message).setOrb((com.ibm.CORBA.iiop.ORB)orb);
        // fall through

        case Message.GIOPCancelRequest:

        case Message.GIOPLocateReply :

        case Message.GIOPFragment     :

        case Message.GIOPCloseConnection:

        case Message.GIOPMessageError :

        IIOPInputStream in = new IIOPInputStream(this, buf, message, msgStart);

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100,this,
          "createStreamObject:1219");

        return in;

        default:

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100,this,
          "createStreamObject:1228");

        // The type is shown in hex in the message; the connection is not purged here, that is left
        // to the caller.
        throw new INTERNAL("Bad GIOP message type:0x" +
                   Integer.toHexString(message.getType()),
                   1229125000,
                   CompletionStatus.COMPLETED_NO);
        }

    }


    /**
     * Fills buf from start until at least minBytes have arrived, each read asking for what is left
     * of maxBytes, since one read may return fewer bytes. Only reads into the shared buf update
     * its offsets.
     */
    private void readMoreData(byte[] buf, int start, int minBytes,int maxBytes)
        throws IOException {
        int bytesRead = 0;
        int bytesReadTotal = 0;
        while (bytesReadTotal < maxBytes) {
            int numTrys = 0;
            do {
                try {
            bytesRead = inputStream.read(buf, start + bytesReadTotal, maxBytes - bytesReadTotal);

                    break;
                } catch (SocketException e) {
                    // Each read is tried up to six times when it throws SocketException; the sixth
                    // failure is rethrown.
                    if (numTrys++ < 5) {
                        continue; // gotta try again
                    }
                    throw e;
                }
            } while (true);

            // A negative count means end of stream; the IOException makes doReaderWorkOnce purge
            // the connection.
            if (bytesRead < 0) {
                throw new IOException("bytesRead < 0");
            }

            bytesReadTotal += bytesRead;

            if (bytesReadTotal >= minBytes) {
                break;
            }
        }

    // Identity check: reads into a private message array leave the shared buffer offsets
    // unchanged.
    if (buf == this.buf) {
        endDataOffset += bytesReadTotal;
        bytesAlreadyRead += bytesReadTotal;
    }
    }

    /**
     * Routes one parsed message on the reader thread: requests go to worker threads, replies
     * complete waiting calls, fragments and cancels go to per-request queues, and a close or an
     * unknown type purges the connection.
     */
    void processInput(IIOPInputStream in) {
    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100,this,
          "processInput:1293");

        setProcessingInput(true);

        Message message = (Message) in.getMessage();

    int messageType = message.getType();
    Integer reqId = new Integer (message.getRequestId());

    // A non-fragment that announces more fragments opens the queue for its request id first, so
    // the fragments that follow have somewhere to go; fragments for unknown ids are dropped below.
    if (messageType != Message.GIOPFragment && message.isFragmentToFollow()) {
            LinkedList queue = new LinkedList();
            fragments.put(reqId, queue);
    }

    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112,
      this,
      "processInput:1314",
      "messageType=" + message.getTypeName());

    switch (messageType) {

    // The reader does not process requests itself, so it can keep reading further messages, such
    // as fragments of this request.
    case Message.GIOPRequest:
    case Message.GIOPLocateRequest: {
        // Requests are handed to a worker thread
        WorkUnitImpl work = new WorkUnitImpl(server.getRequestHandler(), this, in);
        orb.getThreadPool().startWorkerThread(work);
    }
    break;

    case Message.GIOPReply:
        case Message.GIOPLocateReply:

        OutCallDesc call = (OutCallDesc) out_calls.get(reqId);

        // The received flag makes a second reply for the same id go to the fragment branch instead
        // of completing the call twice.
        if (call != null && !call.alreadyReceived()) {
        call.setReceived();
        synchronized (this) {
            call.complete(in);
        }
        } else {
        LinkedList queue = (LinkedList) fragments.get(reqId);

                if (queue != null) {
            synchronized (queue) {

                            // Exception replies are pushed to the front so the next
                            // getNextFragment call throws them before any queued fragment; a
                            // repository id string becomes UNKNOWN there.
                            if (messageType == Message.GIOPReply) {
                                ReplyMessage rm = (ReplyMessage) message;
                                if (rm.getReplyStatus() == ReplyMessage.SYSTEM_EXCEPTION) {
                queue.addFirst(rm.getSystemException());
                                } else if (rm.getReplyStatus() == ReplyMessage.USER_EXCEPTION) {

                queue.addFirst(rm.getExceptionId());
                                }
                            } else if (messageType == Message.GIOPLocateReply) {
                                LocateReplyMessage rm = (LocateReplyMessage) message;
                                if (rm.getLocateReplyStatus() == org.omg.GIOP.LocateStatusType_1_2._LOC_SYSTEM_EXCEPTION) {
                queue.addFirst(rm.getSystemException());
                                }
                            }

            queue.notify();
                    }
                }
        }

        break;

    // A CloseConnection from the partner fails waiting calls with COMPLETED_NO, so callers know
    // the request did not run.
    case Message.GIOPCloseConnection:
                purge_calls(CONN_REBIND);
        // Don't delete, we may want to rebind connection
        break;

        // The cancel goes to the front of the queue, so a worker reading fragments of that request
        // stops with CancelRequestException.
        case Message.GIOPCancelRequest: {
            LinkedList queue = (LinkedList) fragments.get(reqId);
            if(queue != null) {
                synchronized(queue) {
                    queue.addFirst(CANCEL_REQUEST);
                    queue.notify();
                }
            }
        }
        break;

    // Each fragment stream is appended in arrival order; the last one is followed by END_FRAG so
    // the reader knows nothing more will come.
    case Message.GIOPFragment:
        LinkedList queue = (LinkedList) fragments.get(reqId);
        if (queue != null) {
            synchronized (queue) {
        queue.add(in);
        if (!message.isFragmentToFollow()) {
            queue.add(END_FRAG);
        }
        queue.notify();
            }
        } else {
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112,
        this,
        "processInput:1418",
        "Ignoring orphaned fragment (reqId=" + reqId + ")");
        }
        break;

    // Messages with no case here, such as MessageError, abort the connection.
    default: //invalid GIOP message we will abort the connection
        purge_calls(CONN_ABORT);
    }
        setProcessingInput(false);

    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100,this,
          "processInput:1439");

    }

    /**
     * Fails every waiting outgoing call and fragment reader with COMM_FAILURE, detaches the
     * transport and ends in CLOSED. Runs under the instance lock, so it does not interleave with
     * another purge.
     */
    private synchronized void purge_calls(int reason) {

    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100,this,
          "purge_calls:1457",
          "reason=" + reason + " connection state is " + state);

    // Already closing or closed: only makes sure the state reaches CLOSED, so exceptions are not
    // delivered a second time.
    if (state==ABORT || state==CLOSE_RECVD || state==CLOSED) {
        if (state != CLOSED) {
            setState(CLOSED);
        }
    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100,this,
          "purge_calls:1479");
        return;
    }

        org.omg.CORBA.SystemException se;

        // A rebind leaves calls retryable with COMPLETED_NO; an abort cannot tell whether requests
        // ran and uses COMPLETED_MAYBE.
        if(reason == CONN_REBIND) {
            setState(CLOSE_RECVD);
            se = new COMM_FAILURE(
            "purge_calls:1500 reason=" + reason + " state=" + state,
            1229124357,
            CompletionStatus.COMPLETED_NO);
        } else {
            setState(ABORT);
            se = new COMM_FAILURE(
            "purge_calls:1500 reason=" + reason + " state=" + state,
            1229124358,
            CompletionStatus.COMPLETED_MAYBE);
        }

        // Each call gets the exception, which ends its wait loop in send; each fragment queue gets
        // it at the front so getNextFragment throws it next.
        Enumeration elements = out_calls.elements();

        while (elements.hasMoreElements()) {
            OutCallDesc call = (OutCallDesc) elements.nextElement();
            call.exception( se );
        }

        elements = fragments.elements();

    while (elements.hasMoreElements()) {
        LinkedList queue = (LinkedList) elements.nextElement();
        synchronized (queue) {
        queue.addFirst(se);
        queue.notify();
        }
    }

        // Calls are cleared after being failed; their senders still remove their own entries in
        // send's finally block.
        out_calls.clear();

        if (transportConnection != null) {
            transportConnection.removeConnection();
            transportConnection = null;
        }

        setState(CLOSED);

    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100,this,
          "purge_calls:1544");
    }

    //-------------------------------------------------------------------
    // Implement CDRConnection
    //-------------------------------------------------------------------

    public void setStreams(
        InputStream inputStream,
        OutputStream outputStream,
        TransportConnection transportConnection) {

    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112,this,"setStreams:1566",
        "setting streams into " +
        this +
        " TransportConnection's connection parameters are:" +
                    transportConnection.getConnectionParameterString());

        // Switching to ESTABLISHED wakes threads blocked in checkEstablished or isClosed.
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.transportConnection = transportConnection;

        setState(ESTABLISHED);
    }

    /**
     * Only sets the state; waiting threads see a non-ESTABLISHED state, but nothing is purged
     * here.
     */
    public void abortConnection() {
        setState(ABORT);
    }

    public void delete() {
    delete(CONN_ABORT);
    }

    /**
     * Only detaches the transport; state, waiting calls and fragment queues are left as they are.
     */
    void delete(int reason) {
        if (transportConnection != null) {
            transportConnection.removeConnection();
            transportConnection = null;
        }
    }

    /**
     * A normal invocation is a two-way send that waits for the reply.
     */
    public IIOPInputStream invoke(IIOPOutputStream out) throws SystemException {
        return send(out, false);
    }

    /**
     * Writes one message and, unless it is one-way, waits for the matching reply. The call is
     * posted in out_calls first, so a purge during the write or the wait can fail it; the entry is
     * removed in the finally block on every path.
     */
    public IIOPInputStream send(
        IIOPOutputStream out,
        boolean oneWay) {

        IIOPInputStream in = null;

        // From here the connection no longer counts as new in isBusy.
        newConnection = false;

        Message message = (Message) out.getMessage();

        int requestId = message.getRequestId();
        int type = message.getType();

        SystemException se = null;

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(8196,
        this,
        "send:1652",
        "reqID=" + requestId + " type=" + message.getTypeName());

    OutCallDesc call;

        try {
            // A fragment belongs to a request already sent, so it waits on the call posted for
            // that request's first message.
            if (type == Message.GIOPFragment) { // fetch reply future already posted
          call = (OutCallDesc) out_calls.get(new Integer(requestId));
            }
            else {

                // Create and post the reply future

                call = new OutCallDesc();
            out_calls.put(new Integer(requestId), call);
        }

        // Check to see if connection is established
        // Will wait and maybe throw TRANSIENT if it was broken.
        // WARNING: Must be done after putting the call in the queue
        // else connection purge will think that we are not waiting!

            checkEstablished();

            // Write the message out

        transportConnection.preWrite(oneWay==false);

        try {
            // lastFragSent runs only after writeTo succeeded; a failed write skips it.
            out.writeTo(outputStream);
            out.lastFragSent();
            outputStream.flush();
        } catch (IOException e) {
        ORBRas.orbTrcLogger.exception(4104,this,
                              "send:1676",
                              e);
        // A write failure fails every call on this connection, not only this one; this caller gets
        // COMPLETED_NO because it did not finish writing.
        setState(FAILING);
        purge_calls(CONN_ABORT);
        throw new COMM_FAILURE(e.toString(),
                       1229124368,
                       CompletionStatus.COMPLETED_NO);
            }

        // One-way messages return null; the finally block still removes the posted call.
        if (oneWay) {
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(8196,this,
              "send:1689",
              "reqID=" + requestId + ":one-way");
        return null;
    }

                // Wait for reply here
         transportConnection.preReply();

        // LocateRequests use the ORB's locate timeout, everything else the request timeout; zero
        // means wait without limit.
        long timeout = 0; // If LocateRequest, overide with locatetimeout

        if (out.getMessage() instanceof LocateRequestMessage)
            timeout = orb.getLocateRequestTimeout();
        else
            timeout = orb.getRequestTimeout();

                // Loops until processInput supplies a stream or a purge supplies an exception; a
                // wake-up with neither simply waits again.
                if (timeout == 0) // No timeout
                    {
                    while ((in = call.getStream()) == null
                            && (se = call.getException()) == null) {

                        try {
                            call.waitForResponse();
                        } catch (InterruptedException e) {
                            // When user interrupts are not allowed, an interrupt is only traced
                            // and the wait goes on.
                            if (orb.getAllowUserInterrupt()) {
                                throw new NO_RESPONSE(
                                        "Request "
                                                + requestId
                                                + " interrupted by user",
                                        1229126403,

                                        CompletionStatus.COMPLETED_MAYBE);
                            } else {
                                if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(
                                        8208,
                                        this,
                                        "send:1734",
                                        "Request "
                                                + requestId
                                                + " wait interrupted");
                            }
                        }
                    }
                } else { // There is a finite timeout

                    // The deadline is fixed once, so wake-ups do not extend the total wait.
                    // Example: timeout 5000 and a wake-up after 2000 leaves 3000; at zero or below
                    // NO_RESPONSE is thrown.
                    long expireTime = System.currentTimeMillis() + timeout;
                    long timeToWait = timeout;

                    while ((in = call.getStream()) == null
                            && (se = call.getException()) == null) {

                        if (timeToWait <= 0) {
                            throw new NO_RESPONSE(
                                    "Request " + requestId + " timed out",
                                    1229126401,

                                    CompletionStatus.COMPLETED_MAYBE);
                        }

                        try {
                            call.waitForResponse(timeToWait);
                        } catch (InterruptedException e) {
                            if (orb.getAllowUserInterrupt()) {
                                throw new NO_RESPONSE(
                                        "Request "
                                                + requestId
                                                + " interrupted by user",
                                        1229126403,

                                        CompletionStatus.COMPLETED_MAYBE);
                            } else {
                                if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(
                                        8208,
                                        this,
                                        "send:1773",
                                        "Request "
                                                + requestId
                                                + " timer interrupted");
                            }
                        }

                        timeToWait =
                                expireTime - System.currentTimeMillis();
                    }
                }

            // The exception comes from a purge or from a MessageError set on the call, and is
            // thrown to the caller.
            if (se != null) {
                ORBRas.orbTrcLogger.exception(4104,this,
                      "send:1787",
                      se);
                throw se;
            }

      } finally {

    // After this call has completed, remove it from out_calls.

    out_calls.remove(new Integer(requestId));
      }

    // Reached only with a stream, since an exception was thrown above; for a fragmented reply the
    // message reads its own data from the stream before it is returned.
    Message inMessage = (Message) in.getMessage();

        if (inMessage.isFragmentToFollow()) {
            inMessage.read(in);
            if (in.isFirstFragment()) {
                in.logCommTrace();
            }
        }

    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(8196,this,
          "send:1810",
          "reqID=" + requestId +
          " type=" + inMessage.getTypeName());

    return in;
    }

    /**
     * Writes one fragment of an outgoing request without waiting for a reply, posting or removing
     * the call in out_calls according to streamState; on any failure the call is removed and the
     * exception rethrown.
     */
    public void sendFragment(
        IIOPOutputStream out,
        int requestId,
        int streamState,
        boolean streamUsed) throws Exception {

        newConnection = false;

        checkEstablished();

    OutCallDesc call;
        try {
            synchronized (this) {

                // Posting the call under the instance lock keeps it from interleaving with
                // purge_calls, which holds the same lock; other streamState values write without
                // touching out_calls.
                if (streamState == 2) { // Sending cancel
                    // Remove the call from the out queue
                    out_calls.remove(new Integer(requestId));
                } else if (streamState == 0
                     || streamState == 3) {

                    // The first write of a stream creates and posts the call and stores it on the
                    // stream; later writes reuse it from there.
                    if (!streamUsed) {
                        call = new OutCallDesc();
                        out_calls.put(new Integer(requestId), call);
                        out.setCall(call);
                    } else {
                        call = out.getCall();
                    }

                    // Grab any exception, if set, this occurs with message error

                    SystemException se;
                    // An exception already set on the call stops the write before anything is
                    // sent.
                    if ((se = call.getException()) != null) {
                        ORBRas.orbTrcLogger.exception(4104,this,
                          "sendFragment:1854",
                          se);
                        throw se;
                    }
                }
            }

            transportConnection.preWrite(false);

            out.writeTo(outputStream);
            outputStream.flush();

        } catch (Exception fail) {
        ORBRas.orbTrcLogger.exception(4104,this,
                              "sendFragment:1867",
                              fail);

        // The call is removed on any failure, including the rethrown exception above, so no entry
        // is left for a request that will not finish.
        out_calls.remove(new Integer(requestId));
        throw fail;
        }
    }

    /**
     * Needs an established connection; a write failure is logged and rethrown without purging the
     * connection.
     */
    public void sendReply(com.ibm.CORBA.iiop.CDROutputStream out) throws Exception {

        checkEstablished();
        try {

            transportConnection.preWrite(false);

            out.writeTo(outputStream);
            outputStream.flush();

        } catch (Exception fail) {
        ORBRas.orbTrcLogger.exception(4104,this,
                              "sendReply:1899",
                              fail);
        throw fail;
        }
    }

    /**
     * Blocks until the next item of the request's fragment queue is available, waiting up to
     * fragTimeout in total, and returns the fragment stream or throws the queued exception, cancel
     * or timeout.
     */
    public CDRInputStream getNextFragment(int reqId, int timeout) {

    CDRInputStream in = null;
        long beginTime = System.currentTimeMillis();
        long endTime = beginTime + fragTimeout;
        long timeLeft = fragTimeout;
        LinkedList queue = null;
        Integer reqIdObj = new Integer(reqId);

    while (true) {
        // The queue is looked up once; a missing queue means every fragment was consumed or the
        // request had none, so reading further is a MARSHAL error.
        if (fragments != null && queue == null) {
                queue = (LinkedList) fragments.get(reqIdObj);
        if (queue == null) {
        throw new MARSHAL("Request " + reqId + ":read beyond end of data. No fragments available.",
                          1229125825,
                CompletionStatus.COMPLETED_MAYBE);
        }
        }

        synchronized (queue) {
                // Example: fragTimeout 3000 and a wake-up after 1000 leaves 2000; once no time is
                // left, the queue is dropped and NO_RESPONSE thrown. With fragTimeout 0 the wait
                // has no limit.
                if ((queue == null) || queue.isEmpty()) {
            try {
                            if (fragTimeout == 0) {
                    queue.wait();
                            } else {
                if (timeLeft <= 0) {
                    fragments.remove(reqIdObj);
                    throw new NO_RESPONSE("Request " + reqId + ":fragment timed out",
                        1229126402,
                                        CompletionStatus.COMPLETED_NO);
                }
                    queue.wait(timeLeft);
                            }
            } catch (InterruptedException ie) { } //InterruptedException ignored
            timeLeft = endTime - System.currentTimeMillis();
        } else {

        // Cancels, exceptions and repository ids end the request, so the queue is dropped before
        // throwing.
        Object obj = queue.removeFirst();

        if(obj == CANCEL_REQUEST) {
            fragments.remove(reqIdObj);
            throw new CancelRequestException();
        }

        if (obj instanceof SystemException) {
            fragments.remove(reqIdObj);
            throw (SystemException)obj;
        }

        // A string is the repository id of a user exception from a reply, reported here as
        // UNKNOWN.
        if (obj instanceof String) {
            fragments.remove(reqIdObj);
            throw new UNKNOWN( (String)obj,
                               1229127326,
                               CompletionStatus.COMPLETED_MAYBE);
        }

        // When only END_FRAG remains, this was the last fragment; dropping the queue makes a
        // further call throw MARSHAL.
        if (queue.size() == 1 && queue.getFirst() == END_FRAG) {
            fragments.remove(reqIdObj);
        }

        in = (CDRInputStream)obj;

        break;
        }
        }
    }

    return in;
    }

    /**
     * Narrows and caches a CodeBase per IOR in the static cache, so connections sharing a code
     * base reference share one object; a null IOR throws MARSHAL.
     */
    private static CodeBase getCodeBase (ORB orb, IOR codeBaseServerIOR ) {
        if (codeBaseServerIOR == null)
            throw new MARSHAL("Can't get codebase for null IOR",
                              1229125802,

                              CompletionStatus.COMPLETED_NO);

        // Check the local cache
        CodeBase codebase = (CodeBase) cbs.get(codeBaseServerIOR);

        if (codebase != null)
            return codebase;

        // Need to create a new codebase.
        codebase = CodeBaseHelper.narrow(orb.string_to_object(codeBaseServerIOR.stringify()));

        // Add to the cache.
        cbs.put( codeBaseServerIOR, codebase );
        return codebase;
    }

    // Get repository id of concrete class
    public String getImplementation(String valueRepid) {

    // Always logs and throws INTERNAL; getFVD and getBases below behave the same way.
    INTERNAL Lid = new INTERNAL(thisClassName +
                      ".getImplementation no longer in use", 1229125056, CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104, thisClassName, "getImplementation:2009", Lid);
    throw Lid;
    }

    // Return FullValueDescription
    public FullValueDescription getFVD(String valueRepid) {

    INTERNAL Lid = new INTERNAL(thisClassName + ".getFVD no longer in use", 1229125057, CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104, thisClassName, "getFVD:2025", Lid);
    throw Lid;

    }

    // Return bases of valueRepId

    public String [] getBases(String valueRepid) {

    INTERNAL Lid = new INTERNAL(thisClassName + ".getBases no longer in use", 1229125058, CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104, thisClassName, "getBases:2040", Lid);
    throw Lid;
    }

    /**
     * Uses the GIOP version of the first incoming message; a write failure is only logged, since
     * the connection is closing anyway.
     */
    private void sendCloseConnection() {

        Message messageOut =   new Message(GIOPMajor,GIOPMinor);
            messageOut.setType( Message.GIOPCloseConnection);
            IIOPOutputStream out =
                (IIOPOutputStream)orb.newOutputStream(this,GIOPMajor,GIOPMinor);

            messageOut.write(out);
            out.setMessage(messageOut);

        try {
            transportConnection.preWrite(false);

            out.writeTo(outputStream);
            outputStream.flush();
        } catch (IOException fail) {
             ORBRas.orbTrcLogger.exception(4104,this,
                      "sendCloseConnection:2068",
                      fail);
        }
    }

    /**
     * A connection is busy while routing input, serving requests, waiting on outgoing calls, or
     * while it has not been used yet.
     */
    public boolean isBusy() {
        if (isProcessingInput() ||
            requestCount > 0 || out_calls.size() > 0 ||
            newConnection ) {
            return true;
        }
        return false;
    }

    /**
     * Refuses with an exception while work is in progress, otherwise closes the transport, purges
     * remaining waiters and clears cached contexts. Failures during closing are logged, not
     * thrown, so the cached data is cleared anyway.
     */
    public synchronized void cleanUp() throws Exception {

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112,
      this,
      "cleanUp:2107",
      "cleaning up " + this);

        if (isProcessingInput() ||
                requestCount > 0 || out_calls.size() > 0) {
            throw new Exception("Connection is busy");
        }

        try {
            // Only the server side announces the close; CLOSE_SENT is not a terminal state, so the
            // purge below still runs fully.
            if (isServer) // server sends close connection msg
                {
                sendCloseConnection();
                setState(CLOSE_SENT);
            }

            // Remove the connection; purging cleans up any waiting threads.

            transportConnection.removeConnection();
            transportConnection = null;
            // The rebind purge moves the state through CLOSE_RECVD to CLOSED and fails waiters
            // with COMPLETED_NO.
            purge_calls(CONN_REBIND); // Purge any others

        } catch (Exception ex) {
        ORBRas.orbTrcLogger.exception(4104,
                              this,
                              "cleanUp:2133",
                              ex);
        }

        // Clear any stored info

        codeBaseServerIOR = null;

        // Cleared so any reuse of this object builds fresh contexts; code set negotiation state is
        // kept.
        requestContexts = null;
        replyContexts = null;
        connectionContexts = null;

    }

    /**
     * Synchronized so the counter and the PMI statistics stay in step when worker threads begin
     * and end requests at once.
     */
    public  synchronized void requestBegins() {
        if (pmiServer != null) {
            pmiServer.newRequest();
        }
        requestCount++;
    }

    public  synchronized void requestEnds() {

        if (pmiServer != null) {
            pmiServer.requestCompleted();
        }

        requestCount--;
    }

    /**
     * Waits out OPENING first, so a connection whose streams are not yet set is not reported
     * closed too early.
     */
    public boolean isClosed() {
        waitForStateChange(OPENING);
        return (state != ESTABLISHED);
    }

    /**
     * Runs respondTo and, on every exit, drops the request's fragment queue and releases and
     * closes the response stream; a close failure is only traced.
     */
    public void doWork(RequestHandler rh, IIOPInputStream stream) {

        IIOPOutputStream response = null;
        try {
            response = respondTo(rh, stream);
        } finally {
            // Fragment data no longer needed, remove it
            Integer reqId = new Integer(stream.getMessage().getRequestId());
            // The queue is dropped even when respondTo throws, so a failed request leaves no entry
            // behind.
            if(fragments.containsKey(reqId)) {
                if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112,
                                                           this,
                                                           "doWork:2203",
                                                           "Cleaning up fragments (reqId=" +
                                                           reqId +
                                                           ")");
                fragments.remove(reqId);
            }

            if (response != null) {
                try {
                    response.releaseBuffer();
                response.close();
                } catch (IOException e) {
                    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exception(4104, this, "doWork:2219", e);
                }

                    }
        }
    }

    /**
     * Handles all ServerGIOP requests
     *
     * @param in the request from the client
     */
    public IIOPOutputStream respondTo(
        RequestHandler server,
        IIOPInputStream in) {

    // The connection string is built only when trace logging is on; building it waits for the
    // connection to be established.
    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100,this,
          "respondTo:2239",
          getConnectionString());

        IIOPOutputStream out = null;

    Message message = (Message) in.getMessage();

    int messageType = 0;
    
    // A fragmented request reads all its fragments here through getNextFragment; a cancel during
    // that read returns null before the request is counted.
    if (message.getType() == Message.GIOPFragment || message.isFragmentToFollow() ){

            try {
        message.read(in);
        if (in.isFirstFragment()) {
            in.logCommTrace();
                }
            } catch(CancelRequestException e) {

          if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112,
                            this,
                            "respondTo:2262",
                            "REQUEST CANCELLED");

          if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100,this,
                              "respondTo:2269");

                return out;
            }
    }

    // Each return path below pairs this with requestEnds, keeping requestCount balanced for isBusy
    // and cleanUp.
    requestBegins();

        newConnection=false;


    // No reply is sent on a closed connection.
    if (isClosed()) {
        requestEnds();

      if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100,this,
              "respondTo:2289");

        return out;
    }

    switch (message.getType()) {

    case Message.GIOPRequest:

        ServerRequestImpl sri = (ServerRequestImpl) in;
        // Interceptors run before addressing and dispatch, so they see every request.
        sri.runInterceptors();

        // The client gets a NeedsAddressingMode reply carrying this connection's disposition
        // instead of a dispatch.
        if (((RequestMessage)message).needsReAddressing())
        {
            out = (IIOPOutputStream)sri.createNeedsAddressingMode
            (addressingDisposition);
        }
                else
                {
            try
                    {
                // The plugin may supply a direct IOR for this object key and client host and port.
                // LSDPlugin_02 takes the key object, the base plugin its bytes.
                if (!sri.hasException() && lsdPlugin != null) // Check for direct local serverdirect
                        {

                    IOR ior;

                                        if (lsdPlugin instanceof LSDPlugin_02)
                        {
                        ior = ((LSDPlugin_02)lsdPlugin).
                        getDirectIOR(((RequestMessage)message).getObjectKeyObject(),
                        transportConnection.getRemoteHost(),
                        transportConnection.getRemotePort());
                        }
                    else
                    {
                         ior = lsdPlugin.
                                    getDirectIOR(((RequestMessage)message).getObjectKeyObject().getBytes(),
                                        transportConnection.getRemoteHost(),
                                        transportConnection.getRemotePort());
                    }

                    // A direct IOR turns the reply into LOCATION_FORWARD and the request is not
                    // dispatched.
                    if (ior != null)
                            {
                        ReplyMessage reply =
                            new ReplyMessage(null, message.getRequestId(),
                            ReplyMessage.LOCATION_FORWARD,
                            message.getGIOPMajor(),message.getGIOPMinor());

                        out = (IIOPOutputStream)new ServerResponseImpl
                        (sri, reply, ior, true);
                    }
                        }

                // Process the request
                        if (out == null)
                        {
                    out = (IIOPOutputStream)server.process(sri);

                    // One-way requests end without a reply.
                    if (sri.isOneWay()) { // we're done
                        requestEnds();
                    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100,this,
                              "respondTo:2359");
                        return out;
                    }
                        }

            } catch (CancelRequestException cre) {
                // Create a dummy response, it will not be marshalled
                sri.createDummyExceptionResponse(
                    new TRANSIENT(
                        "Request Cancelled",
                        1330446339,
                        CompletionStatus.COMPLETED_NO));
                // A cancelled request gets a response that is never sent; out is returned
                // unchanged.
                requestEnds();
                if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100,this,
                          "respondTo:2379",
                          "REQUEST CANCELLED");

                return out;
            }

            catch (SystemException cex) {

            // Try to marshal the exception back to the client.
            // If there is a problem doing that, close the connection.

            ORBRas.orbTrcLogger.exception(4104,this,
                          "respondTo:2389",
                          cex);
            try {
                // The exception is marshalled only while the connection is open; if building the
                // response fails, the request ends with no reply.
                if (!isClosed()) {
                out = (IIOPOutputStream)sri.createSystemExceptionResponse(cex);
                }
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104,this,
                              "respondTo:2401",
                              e);
            requestEnds();

            return out;
            }
            }
            catch (ThreadDeath e) {
                // ThreadDeath is rethrown so the thread can terminate; requestEnds is not called
                // on this path.
                throw e;
            }
            catch(Throwable ex) {
            // Need to catch this..we're at the thread's top level and
            // nobody else can catch it!
            ORBRas.orbTrcLogger.trace(4104,
                               this,
                               "respondTo:2415",
                                "Caught an unknown Throwable, marshal SystemException back to client",
                                ex);
            // Any other Throwable is reported to the client as UNKNOWN with COMPLETED_MAYBE, since
            // the request may have partly run.
            UNKNOWN lufe = new UNKNOWN(ex.toString(),
                               1229127299,
                           CompletionStatus.COMPLETED_MAYBE);
            try {

                if (!isClosed()) {
                out = (IIOPOutputStream)sri.createSystemExceptionResponse(lufe);
                }
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104,
                              this,
                              "respondTo:2436",
                              e);
                requestEnds();
                return out;
            }

            }
        }
                break;
               // A cancel needs no reply; it ends the request count only.
               case Message.GIOPCancelRequest:
                        requestEnds();
                if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100,this,
                          "respondTo:2459");
                    return out;
        // LocateRequests get a LocateReply built by doLocateRequestWork and sent like any other
        // reply.
        case org.omg.GIOP.MsgType_1_1._GIOPLocateRequest:
        {
            out =  doLocateRequestWork(server,in,message);
        }
        break;

              default:
                requestEnds();
                if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100,this,
                          "respondTo:2474");
            return out;

    }

    // We just processed a request, send the reply
    try {
            // requestEnds runs only after the reply was written, so the connection stays busy
            // while the reply is sent.
            sendReply(out);
        requestEnds();
        out.releaseBuffer();

            // Check to see if we've sent all the initial service contexts

            if (out instanceof ServerResponseImpl) {

                // Only for partners that cache contexts: once a reply carried the initial
                // contexts, later replies can omit them.
                if (PartnerVersionUtil.requestContextsAreCached(
                                        partnerMajor,
                                        partnerMinor,
                                        partnerExtended))
                    if (((ServerResponseImpl)out).replyHasInitialContexts())
                        setPostInitialReplyContexts();
            }

    } catch (Exception e) {
                    ORBRas.orbTrcLogger.exception(4104,
                              this,
                              "respondTo:2501",
                              e);
            requestEnds();
        return out;
    }

    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100,this,
          "respondTo:2512");

    return out;
    }


    /**
     * Builds a LocateReply: readdressing when needed, else a forward IOR from the local direct
     * plugin or the request handler, else OBJECT_HERE; a failed lookup gives LOC_SYSTEM_EXCEPTION
     * or UNKNOWN_OBJECT.
     */
    private IIOPOutputStream doLocateRequestWork(
        RequestHandler server,
        IIOPInputStream in,
        Message message) {

    IOR forwardIOR = null;
        SystemException se = null; //exception to be sent
    LocateReplyMessage lrm;
    LocateRequestMessage lreq = (LocateRequestMessage)message;
        int requestId = message.getRequestId();

    // The reply body will hold this connection's addressing disposition.
    if (lreq.needsReAddressing())
        {
            lrm =  new LocateReplyMessage (
            requestId,
            org.omg.GIOP.LocateStatusType_1_2._LOC_NEEDS_ADDRESSING_MODE,
            message.getGIOPMajor(),
            message.getGIOPMinor());
    }
        else
        {
        try {

                        // The direct plugin is asked first; the request handler is asked only when
                        // it returns null.
                        if (lsdPlugin != null) // Check for direct local serverdirect
                        {
                            if (lsdPlugin instanceof LSDPlugin_02)
                            {
                                forwardIOR = ((LSDPlugin_02)lsdPlugin).
                                    getDirectIOR(lreq.getObjectKeyObject(),
                                    transportConnection.getRemoteHost(),
                                    transportConnection.getRemotePort());
                            }
                            else
                            {
                                forwardIOR = lsdPlugin.
                                    getDirectIOR(lreq.getObjectKeyObject().getBytes(),
                                    transportConnection.getRemoteHost(),
                                    transportConnection.getRemotePort());
                            }
                        }

                        if (forwardIOR == null) // Not using Fast local
                        {
                forwardIOR = server.locate(lreq.getObjectKeyObject());
                        }

            // A null IOR from both means the object is served here.
            if (forwardIOR == null) {
                lrm = new LocateReplyMessage (
                        requestId,
                org.omg.GIOP.LocateStatusType_1_2._OBJECT_HERE,
                        message.getGIOPMajor(),
                        message.getGIOPMinor());
            } else {
                lrm = new LocateReplyMessage (
                        requestId,
                org.omg.GIOP.LocateStatusType_1_2._OBJECT_FORWARD,
                        message.getGIOPMajor(),
                        message.getGIOPMinor());
            }
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104,
                              this,
                              "doLocateRequestWork:2584",
                              ex);
            // A SystemException is sent back as LOC_SYSTEM_EXCEPTION only when preGIOP12() is
            // false; other failures, and all failures for earlier versions, report UNKNOWN_OBJECT.
            if (ex instanceof SystemException && !message.preGIOP12() ) {
                se = (SystemException) ex;
                lrm =    new LocateReplyMessage (
                requestId,
                org.omg.GIOP.LocateStatusType_1_2._LOC_SYSTEM_EXCEPTION,
                message.getGIOPMajor(),
                message.getGIOPMinor());
            }
            else {
            lrm = new LocateReplyMessage (
                requestId,
                org.omg.GIOP.LocateStatusType_1_2._UNKNOWN_OBJECT,
                message.getGIOPMajor(),
                message.getGIOPMinor());
            }
        }
    }


    // The body follows the LocateReply header: the exception, the disposition or the forward IOR,
    // or nothing for OBJECT_HERE and UNKNOWN_OBJECT.
    IIOPOutputStream os =  new IIOPOutputStream( in.getConnection().getORB(),
                  in.getConnection(),
                  message.getGIOPMajor(),
                  message.getGIOPMinor());

    lrm.write(os);
        os.setMessage (lrm);

    // Only one body is written, chosen in the same order as the status above.
    if (se != null) { // we have a sys exc
            Utility.writeSystemException(se,os);
        }
        else
        {
            if (lreq.needsReAddressing())
        {
                os.write_short(addressingDisposition);
        }
        else
        {
            if (forwardIOR != null)
        {
                forwardIOR.write(os);
            }
        }
        }

    return os;
    }

    /**
     * One reader cycle: parse one message and route it. An IOException while reading purges the
     * connection and returns normally; other exceptions and errors purge and are rethrown.
     */
    public void doReaderWorkOnce() throws Exception {

        try {

            IIOPInputStream in = null;
            try {
                in = createInputStream();
            } catch (IOException e) {

                if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(8208,
                        this,
                        "doReaderWorkOnce:2658",
                        "IOException [" +
                        e + "]" +
                        " for " +
                        this);

                // in stays null after this, so nothing is routed.
                purge_calls(CONN_ABORT);
            }

            if (in != null) {
                processInput(in);
            }
        } catch (ThreadDeath th) {
            throw th;
        } catch(Error e) {

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4104,
                           this,
                           "doReaderWorkOnce:2681",
                           e.toString(),
                           e);
        // Purge failures are swallowed so the original error is the one rethrown.
        try { purge_calls(CONN_ABORT); } catch(Throwable t) { }
        throw e;
        } catch(Exception e) {

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exception(4104,
                              this,
                              "doReaderWorkOnce:2698",
                              e);
        try { purge_calls(CONN_ABORT); } catch(Throwable t) { }
        throw e;
        }

    }

    /**
     * Shows the time stamp, side, state number and transport for trace output; reads the fields
     * without locking.
     */
    public String toString() {

        StringBuffer s = new StringBuffer();
        s.append(this.getClass().getName());
        s.append('@');
        s.append(Integer.toHexString(this.hashCode()));
        s.append(" timeStamp=" + timeStamp);
        s.append(" isServer=" + isServer);
        s.append(" state=" + state);
        s.append(" transportConnection=" + transportConnection);
        return s.toString();
    }

    /**
     * Blocks while OPENING, then throws TRANSIENT with COMPLETED_NO for any state other than
     * ESTABLISHED, so callers know nothing was sent.
     */
    private void checkEstablished() {

        waitForStateChange(OPENING);
        if (state != ESTABLISHED) {
            throw new TRANSIENT(
            "Connection state: " + state,
            1229124359,
            CompletionStatus.COMPLETED_NO);
        }
    }

    public TransportConnection getTransportConnection() {
        checkEstablished();
        return this.transportConnection;
    }

    /**
     * Returns an empty string when the transport was already removed after establishment.
     */
    public String getConnectionParameterString()
    {
        checkEstablished();
        if (transportConnection!=null) {
       return transportConnection.getConnectionParameterString();
     } else {
       return "";
     }
    }

    public Object getConnectionData() {
        checkEstablished();
        if (transportConnection != null) {
            return transportConnection.getConnectionData();
        }
        return null;
    }

    /**
     * Built once and cached, so later changes to the transport parameters are not shown; the first
     * call can block in checkEstablished or throw TRANSIENT.
     */
    private String getConnectionString() {
        // IMPORTANT TO KEEP this fast

        if(connectionString == null) {
            connectionString = new StringBuffer()
                    .append("P=").append(ORB.orbLoadTime)
                    .append(":")
                    .append("O=").append(orb.thisInstanceNumber)
                    .append (":")
                    .append(getConnectionParameterString())
                    .toString();
        }

        return connectionString;
    }

/**
 * Both accessors use the instance lock, the same one purge_calls and cleanUp hold.
 */
private synchronized  boolean isProcessingInput() {
  return processingInput;
 }

 private synchronized void setProcessingInput (boolean isInUse )
  {
    processingInput = isInUse;
  }



}
