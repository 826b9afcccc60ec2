/*
 * Adds a request-context service context to each outgoing request. Before every request it settles
 * the subject token through ClientSubject, then reads the local PICurrent slot, CDR-encodes that
 * Any with the codec from the initializer and attaches it under SERVICE_ID; an empty slot is sent
 * as a shared placeholder string.
 */
package com.hp.mwlabs.j2ee.corba.interceptors.requestcontext;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.security.ClientSubject;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;

class AppClientRequestInterceptorImpl
        extends LocalObject
        implements ClientRequestInterceptor
{


	private static final String NAME = "EjbCtx";

    private int m_local_slot;

    private org.omg.IOP.Codec m_codec;

    protected static Logger m_logger =
            LogChannelFactory.getChannel().getLogger();

    private static final String CLASS =AppClientRequestInterceptorImpl.class.getName();

    private Any m_nullAny = null;

    AppClientRequestInterceptorImpl(int local_slot,
            org.omg.IOP.Codec codec)
    {
        m_local_slot = local_slot;
        m_codec = codec;
    }

    public String name()
    {
        return NAME;
    }

    public void send_request(ClientRequestInfo request_info)
    {
        try{
			// Always set token before making the request
			String token = ClientSubject.getAppClientSubjectToken() ;
			if(token!=null){
				m_logger.debug("sendToken");
				ClientSubject.sendAppClientSubjectToken();
			}else {
				m_logger.debug("sendToken", "NoIdentity");
				ClientSubject.setNoIdentity() ;
			}


			Any localAny = request_info.get_slot(m_local_slot);

			// A slot never set in this request's scope comes back as an Any of kind tk_null, which
			// selects the placeholder instead.
			if (localAny.type().kind().value()!= org.omg.CORBA.TCKind._tk_null)
			{
						setAnyInContext(localAny, request_info);
			}
			else
			{
						setAnyInContext(getNoIdentityAny(), request_info);
			}
        }
        catch(Exception ex){
        	 // Any failure, including encoding with a null codec, is logged and swallowed, so the
        	 // request still goes out without this context.
        	 ex.printStackTrace();
        	 m_logger.warn("AppClientRequestInterceptorImpl - sendRequestException",ex.toString());
        }
    }

    public void send_poll(ClientRequestInfo request_info)
    {
    }

    public void receive_reply(ClientRequestInfo request_info)
    {
    }

    public void receive_exception(ClientRequestInfo request_info)
    {
    }

    public void receive_other(ClientRequestInfo request_info)
    {
    }

    public void destroy()
    {
    }

    private void setAnyInContext(Any localAny, ClientRequestInfo request_info)
            throws Exception
    {

            byte[] octets = m_codec.encode_value(localAny);
            ServiceContext service_context =
                    new ServiceContext(SERVICE_ID.value, octets);
            // Passing true replaces a context with the same id already on the request instead of
            // raising an error.
            request_info.add_request_service_context(service_context, true);
    }

    /**
     * Synchronized so the placeholder is built once and shared by all later calls; it ends up
     * holding the string "_".
     */
    private synchronized Any getNoIdentityAny()
    {
        if (m_nullAny == null)
        {
            m_nullAny = ORB.init().create_any();
            m_nullAny.insert_TypeCode(ORB.init().get_primitive_tc(TCKind.tk_string));
            m_nullAny.insert_string("_");
        }

        m_logger.debug("nullLocalData");

        return m_nullAny;
    }
}
