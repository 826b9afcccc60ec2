package com.hp.mwlabs.j2ee.corba.interceptors.requestcontext;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.security.ClientSubject;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * ORB initializer for application clients. It registers the EjbCtxCurrent object and only the
 * client request interceptor, never a server one.
 */
public class AppClientORBInitializerImpl
        extends LocalObject
        implements ORBInitializer
{
    protected static Logger m_logger =
            LogChannelFactory.getChannel().getLogger();

    private static final String CLASS =
      AppClientORBInitializerImpl.class.getName();


    public void pre_init(ORBInitInfo init_info)
    {
	System.out.println("\n\nClientORBInitializerImpl \n\n ");
        m_logger.enter(CLASS, "pre_init");

        // allocate 2 slots, one for local data used by clients
        // (primary key)
        // one for received data used by receiving side
        // (new primary key + additional data)

        m_localSlot = init_info.allocate_slot_id();
        // Both slots are allocated even though only the client side is registered here, because
        // CurrentImpl always takes both ids. ORBInitInfo can only be used during initialization,
        // so slots cannot be added later.
        m_receivedSlot = init_info.allocate_slot_id();

        // get codec for marshalling/demarshalling ServiceContexts

        Codec cdr_codec = null;
        try
        {
            Encoding cdr_encoding =
                    new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2);
            cdr_codec = init_info.codec_factory().create_codec(cdr_encoding);
        }
        catch (UnknownEncoding ex)
        {
            m_logger.error("faileCDREncoder", ex.toString());
            ex.printStackTrace();
        }

        // if we cant get the codec, sending/reception will fail, but we
        //cant quit here
        // because that would abort program with exception

        // register the client interceptor

        try
        {
            ClientRequestInterceptor client_interceptor =
                    new AppClientRequestInterceptorImpl(m_localSlot, cdr_codec);
            // The name "EjbCtx" is also used by ClientRequestInterceptorImpl, so adding both to
            // one ORB raises DuplicateName.
            init_info.add_client_request_interceptor(client_interceptor);
            
        }
        catch (DuplicateName ex)
        {
            m_logger.error("faileClientInterceptor", ex.toString());
            ex.printStackTrace();
            // if a colocated request is made although the interceptor
            // could not be registered, the corresponding appication
            // level interface will fail
        }
    }

    /**
     * PICurrent can only be resolved once pre_init is over, so EjbCtxCurrent is registered here.
     */
    public void post_init(ORBInitInfo init_info)
    {
        // resolve reference to PICurrent so that it can be passed
        // to the implementation of the actual application level interface

        org.omg.PortableInterceptor.Current pi_current = null;
        try
        {
            org.omg.CORBA.Object obj =
                    init_info.resolve_initial_references("PICurrent");
            pi_current = org.omg.PortableInterceptor.CurrentHelper.narrow(obj);
            m_logger.debug("obtainedRefToPICurrent");
        }
        catch (InvalidName ex)
        {
            m_logger.error("failePICurrent", ex.toString());
            ex.printStackTrace();
        }
        catch (BAD_PARAM ex)
        {
            m_logger.error("failePICurrent", ex.toString());
            ex.printStackTrace();
        }

        // register Current object so that testservers that actually
        // perform logic
        // can get, set and entity reference to context data

        try
        {
            Current current =
                    new CurrentImpl(pi_current, m_localSlot, m_receivedSlot);
            // Other code looks this object up with resolve_initial_references("EjbCtxCurrent").
            // Registering the same name twice in one ORB raises InvalidName.
            init_info.register_initial_reference("EjbCtxCurrent", current);
			ClientSubject.setCurrent(current);
			System.out.println("\n\n AppClientORBInitializerImpl - Set Current in ClientSubject  \n\n ");
        }
        catch (InvalidName ex)
        {
            m_logger.error("faileCurrent", ex.toString());
            ex.printStackTrace();
            // if we cant register this initial reference, noone can make
            //use of our interceptors, so its ok to quit here.
            System.exit(1);
        }
    }

    private int m_localSlot;

    private int m_receivedSlot;

}
