/*
 * Builds the server-side request information that portable interceptors see for one incoming
 * request, on top of the shared base class. The constructor finds the target POA by walking the
 * object key's POA name down from the root POA; get_server_policy then reads its policies from
 * that POA. Almost every public accessor logs entry and exit, checks the inherited interception
 * `state` and throws BAD_INV_ORDER if the call is not allowed there, then hands off to the base
 * class. Reply service contexts are written both to the response and to a local map keyed by id.
 * The Any returned by sending_exception is built on first use and cleared by setException.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedServerRequestInfo;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.Servant;

public class ServerRequestInfoImpl extends RequestInfoImpl implements ServerRequestInfo, ExtendedServerRequestInfo {

    /**
     * Built lazily by sending_exception and reused by later calls. setException sets it back to
     * null, so the next call rebuilds it from the new exception.
     */
    private Any sentException = null;
    /**
     * Maps a boxed context id to the reply service context added by add_reply_service_context. It
     * is created on the first add and stays null until then, which makes getReplyServiceContexts
     * return null.
     */
    private Map replyCtx = null;
    /**
     * Set by the constructor or by setPOA. It stays null for connectionless requests, or when the
     * object key or its POA name is null, and get_server_policy then throws INV_POLICY.
     */
    private POAImpl poaImpl = null;

    public ServerRequestInfoImpl(
        ORB orb, // ORB instance
        Request request, // request for an interceptor point
        RequestMessage header, // GIOP request message
        Object connData, // connection data from transport
        boolean isLocal // request is "local"
    )
    {
        super(orb, request, header, null , connData, isLocal);

        //fill in the poa
        if (!request.isConnectionless()) {
            // The POA lookup runs only for connection-oriented requests. Any missing name segment
            // makes getPOA throw OBJ_ADAPTER, so construction itself fails in that case.
            ObjectKey poaKey = request.getObjectKeyObject();
            if (poaKey != null) {
                byte [] poaName = poaKey.getPOAName();
                if (poaName != null) {
                    this.poaImpl = (POAImpl)getPOA(poaName);
                }
            }
        }

    }

    /**
     * Replaces whatever POA the constructor found. Passing null makes later get_server_policy
     * calls throw INV_POLICY.
     */
    public void setPOA(POAImpl poa) {
        this.poaImpl = poa;
    }

    //----------------------------------------------------------
    // ServerRequestInfo Local operations
    //----------------------------------------------------------

    public int request_id() {
        // The same pattern repeats in the accessors below: entry and exit are traced only when
        // isTrcLogging is on, and the value itself comes from the base implementation unchanged.
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"request_id:140"); 
        }
        int returnParam = super.request_id();
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"request_id:147",""+returnParam);
        }
        return returnParam;
    }

    public String operation() {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"operation:156"); 
        }
        String returnParam = super.operation();
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"operation:163", returnParam);
        }
        return returnParam;
    }

    public boolean response_expected() {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"response_expected:172"); 
        }
        boolean returnParam = super.response_expected();
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"response_expected:179", ""+ returnParam);
        }
        return returnParam;
    }

    public short sync_scope() {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"sync_scope:188"); 
        }
        short returnParam = super.sync_scope();
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"sync_scope:195", ""+returnParam);
        }
        return returnParam;
    }

    public Any get_slot(
        int id // slot id
    )
        throws InvalidSlot
    {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"get_slot:204", ""+id); 
        }
        Any returnParam = super.get_slot(id);
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"get_slot:211",returnParam);
        }
        return returnParam;
    }

    public ServiceContext get_request_service_context(
        int id // context id
    )
    {
        if(ORBRas.isTrcLogging) {
            // The context id is traced in hex, so id 17 is logged as "0x11".
            ORBRas.orbTrcLogger.entry(4100,this,"get_request_service_context:220", "0x"+Integer.toHexString(id)); 
        }
        ServiceContext returnParam = super.get_request_service_context(id);
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"get_request_service_context:227");
        }
        return returnParam;
    }

    public Parameter[] arguments()
    {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"arguments:242");
        }
        // Only states 9 and 10 are accepted. Any other state throws BAD_INV_ORDER with
        // COMPLETED_NO before the base class is asked.
        if ((state != 9) && (state != 10)) {
            throw new BAD_INV_ORDER("pi arguments invalid",1330446350, CompletionStatus.COMPLETED_NO);
        }
        Parameter[] returnParam = super.arguments();
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"arguments:253");
        }
        return returnParam;
    }
    
    public TypeCode[] exceptions()
    {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"exceptions:262");
        }
        // Only state 8 is rejected here. Every other state goes through to the base class.
        if (state == 8) {
            throw new BAD_INV_ORDER("pi exceptions invalid",1330446350, CompletionStatus.COMPLETED_NO);
        }
        TypeCode[] returnParam = super.exceptions();
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"exceptions:272");
        }
        return returnParam;
    }

    public String[] contexts()
    {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"contexts:281");
        }
        if (state == 8) {
            throw new BAD_INV_ORDER("pi contexts invalid",1330446350, CompletionStatus.COMPLETED_NO);
        }
        String[] returnParam = super.contexts();
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"contexts:291");
        }
        return returnParam;
    }

    public String[] operation_context()
    {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"operation_context:300");
        }
        // Uses the same state rule as arguments: only states 9 and 10 pass.
        if ((state != 9) && (state != 10)) {
            throw new BAD_INV_ORDER("pi operation_context invalid",1330446350, CompletionStatus.COMPLETED_NO);
        }
        String[] returnParam = super.operation_context();
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"operation_context:311");
        }
        return returnParam;
    }

    public Any result()
    {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"result:320");
        }
        // The result is readable only in state 10.
        if (state != 10) {
            throw new BAD_INV_ORDER("pi result invalid",1330446350, CompletionStatus.COMPLETED_NO);
        }
        Any returnParam = super.result();
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"result:330",returnParam);
        }
        return returnParam;
    }

    public short reply_status()
    {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"reply_status:339");
        }
        // States 8 and 9 are rejected; any later state is allowed.
        if ((state == 8) || (state == 9)) {
            throw new BAD_INV_ORDER("pi reply_status invalid",1330446350, CompletionStatus.COMPLETED_NO);
        }
        short returnParam = super.reply_status();
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"reply_status:350",""+ returnParam);
        }
        return returnParam;
    }

    public org.omg.CORBA.Object forward_reference()
    {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"forward_reference:359");
        }
        // Allowed only in state 12.
        if (state != 12) {
            throw new BAD_INV_ORDER("pi forward_reference invalid",1330446350, CompletionStatus.COMPLETED_NO);
        }
        org.omg.CORBA.Object returnParam = super.forward_reference();
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"forward_reference:369",(returnParam == null) ? null : returnParam.getClass());
        }
        return returnParam;
    }

    public ServiceContext get_reply_service_context(
        int id 
    )
    {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"get_reply_service_context:379", "0x"+Integer.toHexString(id)); 
        }
        // Uses the same state rule as reply_status, so reply contexts cannot be read in states 8
        // or 9.
        if ((state == 8) || (state == 9)) {
            throw new BAD_INV_ORDER("pi get_reply_service_context invalid",1330446350, CompletionStatus.COMPLETED_NO);
        }
        ServiceContext returnParam = super.get_reply_service_context(id);
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"get_reply_service_context:390");
        }
        return returnParam;
    }

    //----------------------------------------------------------
    // ServerRequestInfo Remote operations
    //----------------------------------------------------------

    public Any sending_exception()
    {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"sending_exception:403"); 
        }
        // Allowed only in state 11.
        if (state != 11) {
            throw new BAD_INV_ORDER("pi sending_exception invalid",1330446350, CompletionStatus.COMPLETED_NO);
        }

        //create the any the first time it is referenced
        if (sentException == null) {
            sentException = orb.create_any();
            // A SystemException is encoded as it is. Any other throwable, and also a null
            // exception because instanceof is false for null, is encoded as an UNKNOWN with
            // COMPLETED_MAYBE.
            if (exception instanceof SystemException) {
                insertSystemException(sentException, (SystemException)exception);
            } else {
                UNKNOWN unknown = new UNKNOWN("pi Server  sending_exception"+
                                              "  unknown user exception", 1330446337,CompletionStatus.COMPLETED_MAYBE);
                insertSystemException(sentException, unknown);
            }
        }
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"sending_exception:430",sentException); 
        }
        return sentException;
    }

    public byte[] object_id()
    {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"object_id:439"); 
        }
        // Rejected only in state 8. The id returned is the byte form of the request's whole object
        // key.
        if (state == 8) {
            throw new BAD_INV_ORDER("pi object_id invalid",1330446350, CompletionStatus.COMPLETED_NO);
        }

        byte[] id = request.getObjectKeyObject().getBytes();
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"object_id:449"); 
        }
        return id;
    }

    public byte[] adapter_id()
    {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"adapter_id:458"); 
        }
        // Uses the same state rule as object_id. The bytes come straight from the request's
        // adapter id.
        if (state == 8) {
            throw new BAD_INV_ORDER("pi adapter_id invalid",1330446350, CompletionStatus.COMPLETED_NO);
        }

        byte[] id = request.getAdapterId();
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"adapter_id:468"); 
        }
        return id;
    }

    public String target_most_derived_interface()
    {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"target_most_derived_interface:477"); 
        }
        // Allowed only in state 9.
        if (state != 9) {
            throw new BAD_INV_ORDER("pi target_most_derived_interface invalid",
                                    1330446350, CompletionStatus.COMPLETED_NO);
        }

        String mostDerivedId = null;
        if (target != null) {
            if (target instanceof Servant) {
                // For a servant, the first entry of _all_interfaces is taken as the most derived
                // id; null POA and object id are passed.
                mostDerivedId = ((Servant)target)._all_interfaces(null, null)[0];
            } else {
                // A target that is not a Servant is cast to ObjectImpl, so a target of any other
                // type fails with ClassCastException.
                mostDerivedId = ((ObjectImpl)target)._ids()[0];
            }
        } else {
            //no target: report the base CORBA Object interface
            mostDerivedId = ("IDL:omg.org/CORBA/Object:1.0");
        }
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"target_most_derived_interface:495",mostDerivedId); 
        }
        return mostDerivedId;
    }

    public org.omg.CORBA.Policy get_server_policy(
        int type
    )
        throws  INV_POLICY
    {
        Policy policy = null;
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"get_server_policy:505",""+type); 
        }

        // Without a POA there is nothing to ask for policies.
        if (poaImpl == null) {
            throw new INV_POLICY("pi get_server_policy: there is no POA",
                                 1330446338,
                                 CompletionStatus.COMPLETED_NO );
        }

        policy = poaImpl.getPolicy(type);

        // If the POA has no policy of this type, the null result becomes INV_POLICY with the type
        // in the message; for type 99 the message ends in ": 99".
        if(policy == null) {
            String message = "pi get_server_policy invalid policy type: " + type;
            throw new INV_POLICY(message,1330446338,CompletionStatus.COMPLETED_NO );
        }
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"get_server_policy:520"); 
        }
        return(policy);
    }

    public void set_slot(
        int id,
        Any data
    )
        throws InvalidSlot
    {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"set_slot:530",""+id, data); 
        }

        // Valid ids run from 0 to slotTable.length - 1. With 4 slots, both -1 and 4 throw
        // InvalidSlot. There is no state check here, unlike most accessors.
        if (id < 0 || id >= slotTable.length)
        {
            throw new InvalidSlot();
        }
        
        // A null data value is stored as it is.
        slotTable[id] = data;
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"set_slot:540"); 
        }
    }

    public boolean target_is_a(
        String id
    )
    {
        boolean isA = false;
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"target_is_a:548",id); 
        }
        // Allowed only in state 9.
        if (state != 9) {
            throw new BAD_INV_ORDER("pi target_is_a invalid",1330446350, CompletionStatus.COMPLETED_NO);
        }

        // A Servant target is asked through Servant._is_a; any other non-null target is cast to
        // ObjectImpl and asked the same way.
        if (target != null) {
            if (target instanceof Servant) {
                isA = ((Servant)target)._is_a(id);
            } else {
                isA = ((ObjectImpl)target)._is_a(id);
            }
        } else {
            //no target: only the base CORBA Object interface matches
            isA = id.equals("IDL:omg.org/CORBA/Object:1.0");
        }
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"target_is_a:566",""+isA); 
        }
        return isA;
    }

    //----------------------------------------------------------
    // ServerRequestInfo Other operations
    //----------------------------------------------------------

    public void add_reply_service_context(
        ServiceContext sc, 
        boolean replace
    )
    {
        // Starts as true so that, when there is no response, the local map alone decides whether
        // the add succeeds.
        boolean flag = true;

        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"add_reply_service_context:575",
                                      "0x"+Integer.toHexString(sc.context_id) + "," +
                                      sc.context_data +","+replace); 
        }
        // Copies the interceptor's context into the ORB's own ServiceContext type, so the same
        // object goes to both the response and the map.
        com.ibm.rmi.ServiceContext temp =
            new com.ibm.rmi.ServiceContext(sc.context_id, sc.context_data);

        if (response != null) {
            // The response is updated first. If it refuses, the local map is left untouched.
            flag = response.setServiceContext(temp, replace);
        }

        //search for the same kind of service context
        if (flag) {
            // With replace false and the id already in the map, this returns false.
            flag = setReplyServiceContext(temp, replace);
        }

        // A refusal from either store throws with COMPLETED_MAYBE. If the response accepted but
        // the map refused, the response already holds the new context.
        if (!flag) {
            throw new BAD_INV_ORDER("pi server add_reply_service_context invalid",1330446351,CompletionStatus.COMPLETED_MAYBE);
        }
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"add_reply_service_context:597"); 
        }
    }

    //----------------------------------------------------------
    // Request data accessors
    //----------------------------------------------------------

    public org.omg.CORBA.Object getTarget() {
        org.omg.CORBA.Object returnTarget=null;
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"getTarget:608"); 
        }
        // A servant is turned into its object reference. Any other target is cast directly, so a
        // null target comes back as null.
        if (target instanceof Servant) {
            returnTarget = ((Servant)target)._this_object();
        } else {
            returnTarget = (org.omg.CORBA.Object)target;
        } 
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"getTarget:619",(returnTarget == null) ? null : returnTarget.getClass()); 
        }
        return returnTarget;
    }

    public RequestMessage getRequestMessage() {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"getRequestMessage:629"); 
        }
        
        // This is the GIOP header passed to the constructor, returned as it is.
        RequestMessage returnVal = header;
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"getRequestMessage:636"); 
        }
        return returnVal;
    }

    public Object getConnectionData() {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"getConnectionData:645"); 
        }
        
        Object returnVal = connData;
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"getConnectionData:652",returnVal); 
        }
        return returnVal;
    }

    public boolean isLocal() {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"isLocal:661"); 
        }
        boolean isLocalReq = this.isLocal;
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"isLocal:668",""+isLocalReq); 
        }
        return isLocalReq;
    }

    public ServiceContext getRequestServiceContext(int id) {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"getRequestServiceContext:677", "0x"+Integer.toHexString(id)); 
        }
        ServiceContext pSvcContext = null;

        // Reads straight from the request with no state check. An absent id gives null rather than
        // an exception, converted into the standard IOP ServiceContext when present.
        com.ibm.CORBA.iiop.ServiceContext iiopSvcContext = request.getServiceContext(id);
        if (iiopSvcContext != null) {
            pSvcContext = new ServiceContext(iiopSvcContext.getId(), iiopSvcContext.getContextData());
        }
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"getRequestServiceContext:687"); 
        }
        return pSvcContext;
    }

    public ServiceContext getReplyServiceContext(int id) {
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"getReplyServiceContext:696", "0x"+Integer.toHexString(id)); 
        }
        ServiceContext pSvcContext = null;
        com.ibm.CORBA.iiop.ServiceContext iiopSvcContext = null;
        // Before a response exists, every id gives null.
        if (response != null) {
            iiopSvcContext = response.getServiceContext(id);
        }
        if (iiopSvcContext != null) {
            pSvcContext = new ServiceContext(iiopSvcContext.getId(), iiopSvcContext.getContextData());
        }
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"getReplyServiceContext:708"); 
        }
        return pSvcContext;
    }

    public com.ibm.CORBA.iiop.ServiceContext[] getReplyServiceContextList() {
        // Returns the contexts kept in the local map, not the response's. The result is null if
        // none were ever added.
        return getReplyServiceContexts();
    }
    
    //----------------------------------------------------------
    // ExtendedServerRequestInfo Remote operations
    //----------------------------------------------------------

    public SystemException getSystemException(){
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100,this,"getSystemException:723");
        }
        //state has to be END_SRV and exception must be a SystemException
        if ((state != 11) || 
            !(exception instanceof SystemException)) {
            // A null exception is also rejected here, because instanceof is false for null.
            throw new BAD_INV_ORDER("pi ExtendedServerRequestInfo.getSystemException invalid",
                                   1229123880,
                                   CompletionStatus.COMPLETED_NO);
        }
        if(ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100,this,"getSystemException:734",exception.toString());
        }
        return (SystemException) exception;
    }

    public void setException(Throwable exception){
        // Clearing the cache after the base class stores the exception means a later
        // sending_exception call encodes this exception and not the earlier one.
        super.setException(exception);
        //this is set to null so it will be recreated the first time
        //the call to sending_exception is made
        sentException = null;
     }

    //----------------------------------------------------------
    // private operations
    //----------------------------------------------------------

    private boolean setReplyServiceContext(
        com.ibm.rmi.ServiceContext servctx,
        boolean replace
    )
    {
        // Created on first use, which is why getReplyServiceContexts must handle null.
        if (replyCtx == null) {
            replyCtx = new HashMap();
        }

        boolean flag = true;
        // Boxed ids compare by value in the map, so two contexts with id 5 collide.
        Integer id = new Integer(servctx.getId());
        // replace true always overwrites. replace false inserts only when the id is absent;
        // otherwise the method reports false and the old entry stays.
        if (replace || !replyCtx.containsKey(id)) {
            replyCtx.put(id, servctx);
        } else {
            flag = false;
        }
        return flag;
    }

    public com.ibm.rmi.ServiceContext[] getReplyServiceContexts() {
        // The array order follows HashMap iteration, not the order in which contexts were added.
        if (replyCtx != null) {
            com.ibm.rmi.ServiceContext[] temp =
                new com.ibm.rmi.ServiceContext[replyCtx.size()];
            return (com.ibm.rmi.ServiceContext[])
                replyCtx.values().toArray(temp);
        } else {
            return null;
        }
    }

    /**
     * Sets the type code before writing, then marshals the exception and reads those bytes back
     * into the Any with the same type.
     */
    private void insertSystemException(Any any, SystemException ex) {
        OutputStream out = any.create_output_stream();
        TypeCode type = Utility.typeSystemException(ex);
        any.type(type);
        Utility.writeSystemException(ex,out);
        // Reading from an input stream over the just-written output fills the Any's value.
        any.read_value(out.create_input_stream(),type);
    }

    //get the rootPOA
    private POA getRootPOA() {
        try {
            // Any failure to resolve the root POA is logged and turned into OBJ_ADAPTER with
            // COMPLETED_NO.
            return (POA) orb.resolve_initial_references("RootPOA");
        } catch(Exception ie) {
            ORBRas.orbTrcLogger.exception(4104,this,"getRootPOA:795",ie); 
            throw new org.omg.CORBA.OBJ_ADAPTER(ie.toString(),
                                                1229126567,
                                                CompletionStatus.COMPLETED_NO );
        }
    }
    
    //parse out the poaName and get it
    private POA getPOA(byte[] poaName) {
        // The name is a series of length-prefixed segments, each one length byte followed by that
        // many bytes. For example, {3,'a','b','c',1,'x'} resolves root.find_POA("abc") and then
        // .find_POA("x"). An empty array returns the root POA itself.
        int offset = 0;
        int token = 1;
        POAImpl root = (POAImpl) getRootPOA();
        POAImpl poa = root;
        while (offset < poaName.length) {
            // Masking with 0xFF reads the length as unsigned, so a byte of 0xC8 means 200 rather
            // than -56.
            int len = poaName[offset++] & 0xFF;
            byte[] name = new byte[len];
            // A length larger than the bytes left makes arraycopy throw IndexOutOfBoundsException.
            System.arraycopy(poaName,offset,name,0,len);
            // The segment is decoded with the platform default charset.
            String nameStr = new String(name);
            offset +=len;
            try {
                boolean activate = true;
                // Passing true lets find_POA use the parent's adapter activator to create a child
                // that does not exist yet.
                poa = (POAImpl) poa.find_POA(nameStr,activate);
            } catch(AdapterNonExistent anne) {
                // A missing child becomes OBJ_ADAPTER, prefixed with the segment name. A
                // SystemException is rethrown unchanged, and any other exception is wrapped with a
                // different minor code.
                ORBRas.orbTrcLogger.exception(4104,this,"getPOA:826",anne); 
                throw new org.omg.CORBA.OBJ_ADAPTER
                    (nameStr + ':' + anne.getMessage(),
                     1229126567,
                     CompletionStatus.COMPLETED_NO);
            } catch(SystemException se) {
                ORBRas.orbTrcLogger.exception(4104,this,"getPOA:835",se); 
                throw se;
            } catch(Exception ie) {
                ORBRas.orbTrcLogger.exception(4104,this,"getPOA:842",ie); 
                throw new org.omg.CORBA.OBJ_ADAPTER
                    (nameStr + ':' + ie.getMessage(),
                     1229126556,
                     CompletionStatus.COMPLETED_NO);
            }
            
            // A null POA from find_POA is also reported as OBJ_ADAPTER, naming the segment.
            if (poa == null) {
                throw new org.omg.CORBA.OBJ_ADAPTER
                    (nameStr + ":POA not found",
                     1229126556,
                     CompletionStatus.COMPLETED_NO);
            } 
            token++;
        }
        return poa;
   }
}
