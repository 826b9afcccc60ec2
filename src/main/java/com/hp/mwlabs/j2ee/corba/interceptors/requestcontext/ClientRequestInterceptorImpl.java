/*
 * Attaches the caller's request context to each outgoing request: reads the local PICurrent slot,
 * CDR-encodes it with the codec given by ORBInitializerImpl and adds it as a service context under
 * SERVICE_ID. An unset slot is replaced by a shared string placeholder, so a context is sent
 * whenever encoding succeeds. Only send_request does work; the other callbacks are empty.
 */
package com.hp.mwlabs.j2ee.corba.interceptors.requestcontext;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;

class ClientRequestInterceptorImpl
        extends LocalObject
        implements ClientRequestInterceptor
{


	private static final String NAME = "EjbCtx";

    private int m_local_slot;

    private org.omg.IOP.Codec m_codec;

    protected static Logger m_logger =
            LogChannelFactory.getChannel().getLogger();

    private static final String CLASS =
            ClientRequestInterceptorImpl.class.getName();

    private Any m_nullAny = null;

    ClientRequestInterceptorImpl(int local_slot,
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
        try
        {
            Any localAny = request_info.get_slot(m_local_slot);

            // An unset slot reads back as an Any of kind tk_null; that case sends the placeholder
            // rather than an empty value.
            if (localAny.type().kind().value()!= org.omg.CORBA.TCKind._tk_null)
            {
            	setAnyInContext(localAny, request_info);
            }
            else
            {
                setAnyInContext(getNoIdentityAny(), request_info);
            }
        }
        catch (Exception ex)
        {
            // Failures such as a null codec are printed and logged at debug level only, and the
            // request proceeds without the context.
            ex.printStackTrace();
            m_logger.debug("sendRequestException", ex.getMessage());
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
            // true lets this replace an existing context with the same id rather than fail.
            request_info.add_request_service_context(service_context, true);
    }

    /**
     * Built lazily under the lock and then reused; after insert_string the Any holds the string
     * "_".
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
