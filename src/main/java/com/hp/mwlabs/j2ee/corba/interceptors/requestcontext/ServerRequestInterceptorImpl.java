/*
 * Server-side portable interceptor that moves an identity token from a request's service context
 * into ServerSubject. Only receive_request_service_contexts does any work. It fetches the context
 * registered under SERVICE_ID and decodes its bytes as a CORBA string with the codec given at
 * construction. It then sets ServerSubject from that string or clears it, and stores the decoded
 * Any in the request slot whose index was given at construction. The reply-side interception
 * points and destroy do nothing.
 */
package com.hp.mwlabs.j2ee.corba.interceptors.requestcontext;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.security.ServerSubject;

import javax.security.auth.Subject;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Retrieves the client's security token from incoming ServiceContexts
 * and attaches it to the current ServerSubject.
 */
class ServerRequestInterceptorImpl extends LocalObject implements ServerRequestInterceptor {
    /**
     * Returned by name() to identify this interceptor to the ORB.
     */
    private static final String NAME = "EjbCtx";
    private Codec m_codec; 
    private int m_data_slot;
    
    protected static Logger m_logger = LogChannelFactory.getChannel().getLogger();
    private static final String CLASS = ServerRequestInterceptorImpl.class.getName();
 


    /**
     * Create a new ServerRequestInterceptorImpl
     * @param data_slot the slot into which the token will be placed on receipt
     * @param codec a codec with which a received token will be decoded
     */
    ServerRequestInterceptorImpl(int data_slot, Codec codec) {
        m_data_slot = data_slot;
        m_codec = codec;
    }

    /* call for identification */ 
    public String name() {
        return NAME;
    }
        
    public void receive_request_service_contexts(ServerRequestInfo request_info) {
        try {
            // If the request has no context with this id, this call raises BAD_PARAM, which the
            // handler below turns into a cleared subject.
            ServiceContext serviceContext = request_info.get_request_service_context(SERVICE_ID.value);
            Any receivedAny = null;
            if(serviceContext != null) {
                // decode_value expects data without embedded type information, so the expected
                // type code, a plain string, has to be supplied; it is taken from the default
                // singleton ORB.
                receivedAny = m_codec.decode_value(serviceContext.context_data, ORB.init().get_primitive_tc(TCKind.tk_string));
                if (receivedAny != null) {
                    m_logger.debug("receivedData");
                    String val = receivedAny.extract_string();
                    if (val != null) {
                        // A lone underscore means no identity. A token of "_" clears the subject,
                        // and any other string becomes the subject.
                        if (!val.equals("_"))
                        {
                            m_logger.debug("receivedToken");
                            ServerSubject.setSubject(val);
                        }
                        else
                            setSubjectNull();
                    }
                }
                else
                    setSubjectNull();
                //place the info into our allocated slot
                request_info.set_slot(m_data_slot, receivedAny);
            }
            else {
                // This branch and the BAD_PARAM handler both clear the subject, so a request
                // without a token proceeds with a null subject.
                setSubjectNull();
                m_logger.debug("nullServiceContext");
            }
        } catch (BAD_PARAM badparams) {
            setSubjectNull();
            m_logger.debug("noServiceContext");
        } catch (TypeMismatch typ) {
            // Unlike the missing-context cases, decode failures only log and print; the subject
            // keeps whatever value it had and the slot is not written.
            m_logger.error("badException", "org.omg.IOP.CodecPackage.TypeMismatch");
            typ.printStackTrace();
        } catch (FormatMismatch fmt) {
            m_logger.error("badException", "org.omg.IOP.CodecPackage.FormatMismatch");
            fmt.printStackTrace();
        } catch (InvalidSlot slt) {
            // set_slot raises this when m_data_slot is not a slot allocated for this ORB; by then
            // the subject has already been updated.
            m_logger.error("badException", "org.omg.PortableInterceptor.InvalidSlot");
            slt.printStackTrace();
        }
    }
    
    /**
     * Called by interceptor to clear the server's subject.
     */
     
    private void setSubjectNull()
    {
        // The cast selects the Subject overload of setSubject; a bare null would be ambiguous with
        // the String overload used above.
        ServerSubject.setSubject((Subject) null);
    }
    /* Other non-relevant interception points */
    public void receive_request(ServerRequestInfo request_info) {};
    /**
     * The reply points and destroy do nothing, so the subject set on receipt is not reset here.
     */
    public void send_reply(ServerRequestInfo request_info) {};
    public void send_exception(ServerRequestInfo request_info) {};
    public void send_other(ServerRequestInfo request_info) {};
    public void destroy() {};
}
