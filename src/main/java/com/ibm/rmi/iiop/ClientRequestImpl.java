/*
 * Builds one client-side GIOP request, and the request object is also the output stream its
 * arguments are marshalled into. The connected constructor runs the client send_request
 * interceptors, writes the request header through a RequestMessage, and records where the body
 * begins. The caller then marshals arguments through the write_ overrides, and invoke() copies the
 * body bytes out and hands the stream to the connection. reInvoke rebuilds the header for another
 * IOR's profile and appends the saved body again, so the arguments are not marshalled a second
 * time. Interceptor and marshalling failures are stored in interceptorException instead of being
 * thrown, and throwInterceptorException() raises them later; a request made without a connection
 * keeps its name and service contexts in NoConnectionDetails.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.buffer.ByteBuffer;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * The request is itself an IIOPOutputStream, so header and argument bytes both go into the
 * inherited byteBuf, and conn.send is given this object.
 */
public class ClientRequestImpl extends IIOPOutputStream implements ClientRequest {

    // The purpose of this attribute is to keep track of how many retries we have attempted
    // to send the request, so that we know when to stop.

    private int _retryCount = 0;
    /**
     * Only stored by setRetryIOR and returned by getRetryIOR; nothing in this class reads it.
     */
    private IOR _retryIOR = null;
    /**
     * Only stored and returned through its setter and getter; this class does no timing with it.
     */
    private long marshalStartTime;

    /**
     * An opaque object that this class only stores and returns.
     */
    private Object requestEncap = null;

    /**
     * This is not null if this is a ClientRequest that doesn't have a connection (e.g. if 
     * the connection couldn't be set up)
     */
    private NoConnectionDetails noConnectionDetails = null;

    /**
     * Set only by the connected constructor and null for a connectionless request, which is why
     * the accessors that read it call checkClientRequestIntegrity first.
     */
    private RequestMessage request;


    ////////////////////////////////////////////////////////////////////////////////
    // Protected Base Class Constructor 
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Client-side constructor for a request that is sent over the given connection.
     */
    protected ClientRequestImpl(IOR ior,
            String opName,
            boolean isOneway,
            ServiceContext[] contexts,
            int requestId,
            Connection connection,
            byte major, byte minor, byte streamFormatVersion,
            org.omg.CORBA.Object target,
            ClientDelegate cd,
            Request diiRequest,
            short targetRepContext) {

        // The ORB is taken from the connection, so connection must not be null here; the
        // connectionless constructor uses its own super call.
        super(connection.getORB(), connection);

        // The GIOP version is set before anything is written, so the header and the body are both
        // encoded for the same major and minor version.
        this.setGIOPVersion(major, minor, true);

        // A stream format version of zero or less keeps the stream's default; only a positive
        // value overrides it.
        if (streamFormatVersion > 0) {
            setStreamFormatVersion(streamFormatVersion);
        }

        if (ORBRas.isTrcLogging) {
            String methodSig = "opName[" + opName + "] RequestId[" + Integer.toString(requestId) + "]";
            ORBRas.orbTrcLogger.entry(4100L,
                this,
                "<init>:121",
                methodSig);
        }

        this.cd = cd;
        this.target = target;
        this.diiRequest = diiRequest;
        this.isOneway = isOneway;

        // The response-expected flag is the negation of isOneway, so a oneway request asks the
        // server for no reply.
        request = new RequestMessage(contexts,
                requestId,
                !this.isOneway,
                ior, opName,
                null,
                major, minor,
                targetRepContext);

        // Create Client Request Info for client side interceptors.
        InterceptorManager im = (InterceptorManager) (((com.ibm.rmi.corba.ORB) orb).getInterceptorManager());
        // Request info is created only when client interceptors exist; otherwise interceptorInfo
        // stays null and getClientRequestInfo returns null.
        if (im.haveClientInterceptors()) {
            interceptorInfo =
                    (ClientRequestInfoImpl) im.createClientInfo(this,
                            request,
                            cd,
                            this.target,
                            diiRequest,
                            connection.getConnectionData(),
                            false);

            // An exception from a send_request interceptor is kept and re-thrown later
            // by throwInterceptorException().
            try {
                // Interceptors run before request.write below, so any change they make to the
                // request message is in place when the header is marshalled.
                im.iterateSendRequest(interceptorInfo);
            } catch (Throwable tt) {
                // The constructor still completes after a failure, but because
                // interceptorException is now non-null every write_ override skips its work until
                // the exception is surfaced.
                interceptorException = tt;
            }
        }

        // The message is registered with the stream before its header is written into it.
        setMessage(request);

        request.write(this); // writes the entire message header.

        // catch the current position in the stream... we will append
        // the current data with the passed args if the request
        // is reinvoke'd (i.e. if we forwarded it)
        // body immediately follows header

        bodyBeginPosition = byteBuf.getWritePosition();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                this,
                "<init>:166");
        }
    }

    /** Client-side constructor that is used when the request does not have an active connection.
     *
     */
    public ClientRequestImpl(com.ibm.CORBA.iiop.ORB orb,
            String opName,
            boolean isOneway,
            boolean isPatchedRequest,
            org.omg.CORBA.Object target,
            com.ibm.CORBA.iiop.ClientDelegate cd) {

        // No connection is passed to the stream, and request, diiRequest and the body position all
        // stay null for this kind of request.
        super(orb, isPatchedRequest);

        // Holds the operation name, the oneway flag and any service contexts set later, and its
        // presence is what makes isConnectionless return true.
        noConnectionDetails = new NoConnectionDetails(opName, isOneway);

        if (ORBRas.isTrcLogging) {
            String methodSig = "opName[" + opName + "]";
            ORBRas.orbTrcLogger.entry(4100L,
                this,
                "<init>:199",
                methodSig);
        }

        // Only the delegate, the target and the oneway flag are kept; there is no DII request on
        // this path.
        this.cd = cd;
        this.target = target;
        this.isOneway = isOneway;

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                this,
                "<init>:212");
        }

    }

    public Object getRequestEncap() {
        return requestEncap;
    }

    public void setRequestEncap(Object requestEncap) {
        this.requestEncap = requestEncap;
    }

    /** If there was an exception (specifically ForwardRequest) thrown during the
     * sendRequest of a client-side interceptor, then it is re-thrown.
     * 
     * @throws ForwardRequest
     * @throws Throwable
     */
    public void throwInterceptorException() throws ForwardRequest, Throwable {
        // Rethrows whatever was stored: a failure from a send_request interceptor in the
        // constructor or in reInvoke, or the first failure of a write_ override.
        if (interceptorException != null)
            throw interceptorException;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Public Interface  
    ////////////////////////////////////////////////////////////////////////////////

    public int getRequestId() {
        // Like the other accessors below that call this guard, it throws INTERNAL instead of a
        // NullPointerException when there is no request message.
        checkClientRequestIntegrity("getRequestId");
        return request.getRequestId();
    }

    public boolean isOneWay() {
        // this means "no response expected"
        return isOneway;
    }

    public boolean isConnectionless() {
        // True only for requests built by the connectionless constructor, because that is the only
        // place noConnectionDetails is assigned.
        return (noConnectionDetails != null);
    }

    public ServiceContext[] getServiceContextList()
    {

        // Service context and operation-name calls are routed to whichever holder exists, so they
        // work for both kinds of request without the integrity check.
        return this.isConnectionless() ? noConnectionDetails.getServiceContextList() : request.getServiceContextList();
    }

    public ServiceContext getServiceContext(int id) {
        return this.isConnectionless() ? noConnectionDetails.getServiceContext(id) : request.getServiceContext(id);
    }

    public boolean setServiceContext(ServiceContext sc, boolean override) {
        // The return value and the meaning of override come from the chosen holder; this method
        // only routes the call.
        return this.isConnectionless() ? noConnectionDetails.setServiceContext(sc, override) : request.setServiceContext(sc, override);

    }

    public String getOperationName() {
        return this.isConnectionless() ? noConnectionDetails.getOperationName() : request.getOperation();
    }

    public byte[] getObjectKey() {
        checkClientRequestIntegrity("getObjectKey");
        // Returns the raw bytes of the same ObjectKey that getObjectKeyObject returns.
        return request.getObjectKeyObject().getBytes();
    }

    public ObjectKey getObjectKeyObject() {
        checkClientRequestIntegrity("getObjectKeyObject");
        return request.getObjectKeyObject();
    }

    public byte[] getAdapterId() {
        checkClientRequestIntegrity("getAdapterId");
        return request.getAdapterId();
    }

    public byte getGIOPMajor() {
        checkClientRequestIntegrity("getGIOPMajor");
        return request.getGIOPMajor();
    }

    public byte getGIOPMinor() {
        checkClientRequestIntegrity("getGIOPMinor");
        return request.getGIOPMinor();
    }

    /**
     * Sends the marshalled request on conn. It returns null for a oneway call, the connection's
     * response otherwise, and a ClientResponseImpl wrapping the exception when a SystemException
     * is raised.
     */
    public ClientResponse invoke()
    {
        String methodSig = null; // trace
        SystemException sysexc;
        ClientResponse response;

        if (ORBRas.isTrcLogging) {
            methodSig = "invoke(isOneway=" + isOneway + ")";
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                this,
                "invoke:339",
                methodSig);
        }

        // extract data for reinvocation.
        checkClientRequestIntegrity("invoke");
        // Set before sending and never cleared in this class, so isMarshalComplete reports true
        // even when the send fails.
        marshalComplete = true;
        try {
            // Copy the request body out of the byte buffer so that it can be
            // re-sent by reInvoke().
            if (invokeData == null) {
                // The body is copied only on the first invoke, and bodyBeginPosition is cleared
                // after it. A later invoke after reInvoke keeps the saved copy, and reInvoke reads
                // invokeData.length, so invoke must have run before reInvoke.
                invokeData = byteBuf.toByteArrayFrom(bodyBeginPosition);
                bodyBeginPosition = null;
            }

            // The connection returns the response; for a oneway call it is dropped and null is
            // returned below.
            response = (ClientResponse) conn.send(this, isOneway);
            if (isOneway) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L,
                        this,
                        "invoke:363",
                        methodSig);
                }
                return null;
            } else {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L,
                        this,
                        "invoke:370",
                        methodSig);
                }
                return response;
            }
        }

        catch (SystemException sre) {
            // A SystemException is not thrown to the caller: after the request is cancelled it is
            // returned inside a response built for this request's GIOP version.
            cancelRequest();

            sysexc = sre;
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L,
                    this,
                    "invoke:389",
                    methodSig);
            }
            return new ClientResponseImpl(sysexc, // Throwable t
                    getGIOPMajor(),
                    getGIOPMinor());
        } catch (RuntimeException rte) {
            // SystemException extends RuntimeException, so it is caught by the earlier clause;
            // only other runtime exceptions reach here, and they are rethrown after the request is
            // cancelled.
            cancelRequest();
            throw rte;
        }

        catch (Error error) {
            // Errors are handled like runtime exceptions: the request is cancelled, then the error
            // is rethrown.
            cancelRequest();
            throw error;
        }

    }

    // Rebuilds the request for the target described by the given IOR,
    // reusing the body data of the original invocation.

    public void reInvoke(IOR ior) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                this,
                "reInvoke:416",
                ior);
        }

        checkClientRequestIntegrity("reInvoke");
        // The new target is taken from the single profile the IOR returns; that profile decides
        // the connection and the object key used below.
        Profile p = (Profile) ior.getProfile();

        // The stream's current message is used as a RequestMessage; its GIOP version is kept for
        // the rebuilt header.
        RequestMessage msg = (RequestMessage) this.msg;

        // The connection is replaced by one the transport manager provides for the new profile, so
        // the next invoke sends on it.
        conn = ((ORB) orb).getTransportManager().get(p, cd, getOperationName());

        // The version is taken from the old message because the saved body was encoded for it; a
        // different version would not match the replayed bytes.
        byte major = msg.getGIOPMajor();
        byte minor = msg.getGIOPMinor();

        // Service contexts are reset from the new connection for this IOR and version before the
        // interceptors run again.
        msg.resetServiceContextList(conn.getServiceContexts(ior, major, minor));

        // Re-create Client Request Info.
        InterceptorManager im = (InterceptorManager) (((com.ibm.rmi.corba.ORB) orb).getInterceptorManager());
        // Interceptors run again for the rebuilt request. An earlier exception is cleared first,
        // so only a new send_request exception is kept.
        interceptorException = null;
        // Request info is rebuilt with the new connection's data and the stored DII request, then
        // send_request is run again.
        if (im.haveClientInterceptors()) {
            interceptorInfo =
                    (ClientRequestInfoImpl) im.createClientInfo(this,
                            request,
                            cd,
                            this.target,
                            this.diiRequest,
                            conn.getConnectionData(),
                            false);
            try {
                im.iterateSendRequest(interceptorInfo);
            } catch (Throwable tt) {
                // As in the constructor, the failure is stored, and the write_ overrides skip
                // until it is surfaced.
                interceptorException = tt;
            }
        }
        // The object key comes from the new profile, so the rebuilt header addresses the forwarded
        // target.
        msg.setObjectKey(p.getObjectKeyObject());
        // Resetting the write position lets the new header overwrite the old bytes from the start
        // of the buffer; a new header may differ in length from the old one, so the body cannot be
        // left in place.
        byteBuf.reset(); // Reset writePos so we can re-write the header

        // Positions are reset before writing so the header is laid out as for a new message.
        msg.resetPositions(); // Update positions in the header
        // After the header, the saved body is appended unchanged; an empty body appends nothing.
        msg.write(this); // writes the message header

        // Add data from original invocation back into buffer
        if (invokeData.length > 0)
            byteBuf.write(invokeData, 0, invokeData.length);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                this,
                "reInvoke:473");
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Additional  Commands to support Client-side PortableInterceptors
    ///////////////////////////////////////////////////////////////////////

    public ClientRequestInfoImpl getClientRequestInfo() {

        // Null when no client interceptors were registered when the request was built or last
        // rebuilt.
        return interceptorInfo;
    }

    public boolean isMarshalComplete() {
        // True from the first invoke onward.
        return marshalComplete;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // state
    ////////////////////////////////////////////////////////////////////////////////

    private ByteBuffer.Position bodyBeginPosition = null; // Extract invoke data

    // (args etc)

    private byte[] invokeData = null; // Holds invoke data (body) until reinvoke

    /**
     * Protected, unlike the other state, so subclasses can read the oneway flag directly.
     */
    protected boolean isOneway;

    private ClientDelegate cd;

    private org.omg.CORBA.Object target;

    /**
     * Null for connectionless requests; passed to the interceptors when request info is created.
     */
    private Request diiRequest;

    /**
     * Shared by the interceptor calls and every write_ override; only reInvoke clears it, and
     * while it is non-null all marshalling is skipped.
     */
    private Throwable interceptorException = null;

    /**
     * Replaced each time interceptors are run, in the constructor and in reInvoke.
     */
    private ClientRequestInfoImpl interceptorInfo;

    /**
     * Set only by invoke; lets interceptor code tell whether the arguments have been marshalled.
     */
    private boolean marshalComplete = false;

    // Overridden methods for IIOPOutputStream

    public void write_boolean(boolean value) {
        // Once any failure is recorded, this and every later write is skipped, so only the first
        // failure is kept. On a new failure the request is cancelled before the throwable is
        // stored.
        if (interceptorException == null) {
            try {
                super.write_boolean(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    /**
     * The same skip-and-record pattern is applied to each override that follows, each calling the
     * matching superclass method.
     */
    public void write_char(char value) {
        if (interceptorException == null) {
            try {
                super.write_char(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_wchar(char value) {
        if (interceptorException == null) {
            try {
                super.write_wchar(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_octet(byte value) {
        if (interceptorException == null) {
            try {
                super.write_octet(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }

    }

    public void write_short(short value) {
        if (interceptorException == null) {
            try {
                super.write_short(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }

    }

    public void write_ushort(short value) {
        if (interceptorException == null) {
            try {
                super.write_ushort(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_long(int value) {
        if (interceptorException == null) {
            try {
                super.write_long(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_ulong(int value) {
        if (interceptorException == null) {
            try {
                super.write_ulong(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_longlong(long value) {
        if (interceptorException == null) {
            try {
                super.write_longlong(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_ulonglong(long value) {
        if (interceptorException == null) {
            try {
                super.write_ulonglong(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_float(float value) {
        if (interceptorException == null) {
            try {
                super.write_float(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_double(double value) {
        if (interceptorException == null) {
            try {
                super.write_double(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_string(String value) {
        if (interceptorException == null) {
            try {
                super.write_string(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_wstring(String value) {
        if (interceptorException == null) {
            try {
                super.write_wstring(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    /**
     * Array overloads pass offset and length through unchanged; any exception the superclass
     * raises for a bad range is caught and recorded instead of thrown.
     */
    public void write_boolean_array(boolean[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_boolean_array(value, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_char_array(char[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_char_array(value, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_wchar_array(char[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_wchar_array(value, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_octet_array(byte[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_octet_array(value, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_short_array(short[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_short_array(value, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_ushort_array(short[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_ushort_array(value, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_long_array(int[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_long_array(value, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_ulong_array(int[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_ulong_array(value, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_longlong_array(long[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_longlong_array(value, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_ulonglong_array(long[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_ulonglong_array(value, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_float_array(float[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_float_array(value, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_double_array(double[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_double_array(value, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    /**
     * Object references, TypeCodes, anys and principals are marshalled under the same guard, so a
     * failure inside a nested write is recorded too.
     */
    public void write_Object(org.omg.CORBA.Object object) {
        if (interceptorException == null) {
            try {
                super.write_Object(object);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_TypeCode(TypeCode value) {
        if (interceptorException == null) {
            try {
                super.write_TypeCode(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_any(Any value) {
        if (interceptorException == null) {
            try {
                super.write_any(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    /**
     * Wraps the superclass's writeAnyOpt with the same guard as the standard CORBA write methods.
     */
    public void writeAnyOpt(java.lang.Object value) {
        if (interceptorException == null) {
            try {
                super.writeAnyOpt(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_Principal(Principal value) {
        if (interceptorException == null) {
            try {
                super.write_Principal(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    /**
     * The three write_value overloads differ only in whether a Class or a BoxedValueHelper is
     * passed on to the superclass.
     */
    public void write_value(java.io.Serializable value) {
        if (interceptorException == null) {
            try {
                super.write_value(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_value(java.io.Serializable value, Class clz) {
        if (interceptorException == null) {
            try {
                super.write_value(value, clz);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public void write_value(java.io.Serializable value, BoxedValueHelper helper) {
        if (interceptorException == null) {
            try {
                super.write_value(value, helper);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    /**
     * Abstract interfaces are guarded the same way; after this failure, no later write in the
     * request body is done.
     */
    public void write_abstract_interface(java.lang.Object value) {
        if (interceptorException == null) {
            try {
                super.write_abstract_interface(value);
            } catch (Throwable t) {
                cancelRequest();
                interceptorException = t;
            }
        }
    }

    public int getRetryCount() {
        // Read-only view of the counter kept by incRetryCount and setRetryCount.
        return _retryCount;
    }

    // Returns the count as it was before the increment.
    public int incRetryCount() {
        // Post-increment: with a count of 2 the call returns 2 and leaves the count at 3.
        return _retryCount++;
    }

    public int setRetryCount(int count) {
        // Any value is accepted, and the stored value is returned.
        _retryCount = count;
        return _retryCount;
    }

    public void setRetryIOR(IOR that) {
        _retryIOR = that;
    }

    public IOR getRetryIOR() {
        return _retryIOR;
    }

    public void setMarshalStartTime(long time) {
        this.marshalStartTime = time;
    }

    public long getMarshalStartTime() {
        return this.marshalStartTime;
    }

    /** Throws an INTERNAL if this request has no connection details,
     * since the calling operation needs a connected request message.
     * 
     * @param message
     */
    private void checkClientRequestIntegrity(String message) {

        // Connectionless requests have no RequestMessage, so the caller's operation cannot be
        // done. COMPLETED_NO is used because nothing has been sent.
        if (isConnectionless()) {
            INTERNAL in =
                    new INTERNAL("ClientRequest has no connection details",
                            1229125051,
                            CompletionStatus.COMPLETED_NO);
            // The caller's name in message tells which operation failed.
            ORBRas.orbTrcLogger.exception(4104L,
                this,
                message + ":949",
                in);
            throw in;

        }
    }
}
