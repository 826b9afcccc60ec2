package com.hp.mwlabs.j2ee.corba.interceptors.requestcontext;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mwlabs.common.ContextDependantLogger;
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
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * ORB initializer that registers EjbCtxCurrent plus the client interceptor, the server interceptor
 * or both, as chosen by the ORB arguments.
 */
public class ORBInitializerImpl
        extends LocalObject
        implements ORBInitializer
{
    private static final String CLASS =
      ORBInitializerImpl.class.getName();

    /**
     * Selection values for which request interceptors get registered. BOTH_INTERCEPTORS is the
     * default.
     */
    private static final int CLIENT_INTERCEPTOR = 0;
    private static final int SERVER_INTERCEPTOR = 1;
    private static final int BOTH_INTERCEPTORS = 2;

    public void pre_init(ORBInitInfo init_info)
    {
        // parse commandline arguments, so that the user can choose which
        // interceptors are to be registered
        int USE_INTERCEPTORS = BOTH_INTERCEPTORS;

        String[] args = init_info.arguments();
        try{
		// Arguments are matched case-insensitively and the last match wins, while other arguments
		// are ignored. Example: "server client" registers only the client interceptor, and no
		// matching argument registers both.
		for (int i = 0; i < args.length; i++){
			if (args[i].equalsIgnoreCase("client"))
			USE_INTERCEPTORS = CLIENT_INTERCEPTOR;
			else if (args[i].equalsIgnoreCase("server"))
			USE_INTERCEPTORS = SERVER_INTERCEPTOR;
			else if (args[i].equalsIgnoreCase("client-server"))
			USE_INTERCEPTORS = BOTH_INTERCEPTORS;
		}
        }catch(Exception e){
        	 // Any failure while scanning, such as a null argument array or a null entry, falls
        	 // back to both interceptors.
        	 ContextDependantLogger.log(CLASS,
                    LogConstants.LOG_LEVEL_DEBUG, "argsError", e);
        	 USE_INTERCEPTORS = BOTH_INTERCEPTORS;
        }

        // allocate 2 slots, one for local data used by clients
        // (primary key)
        // one for received data used by receiving side
        // (new primary key + additional data)

        m_localSlot = init_info.allocate_slot_id();
        // Both slots are allocated whatever was chosen, because CurrentImpl always takes both ids.
        // ORBInitInfo can only be used during initialization, so slots cannot be added later.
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
            ContextDependantLogger.log(CLASS,
                    LogConstants.LOG_LEVEL_ERROR, "failedCDREncoder", ex);
            ex.printStackTrace();
        }

        // if we cant get the codec, sending/reception will fail, but we
        //cant quit here
        // because that would abort program with exception

        // register the selected interceptors

        if (USE_INTERCEPTORS == CLIENT_INTERCEPTOR ||
                USE_INTERCEPTORS == BOTH_INTERCEPTORS)
        {
            try
            {
                ContextDependantLogger.log(CLASS,
                        LogConstants.LOG_LEVEL_INFO, "registeredInterceptor", "ClientRequestInterceptor");
                ClientRequestInterceptor client_interceptor =
                        new ClientRequestInterceptorImpl(m_localSlot, cdr_codec);
                // This raises DuplicateName if a client interceptor named "EjbCtx" is already
                // registered, for example by AppClientORBInitializerImpl.
                init_info.add_client_request_interceptor(client_interceptor);
                
            }
            catch (DuplicateName ex)
            {
                ContextDependantLogger.log(CLASS,
                        LogConstants.LOG_LEVEL_ERROR, "failedClientInterceptor", ex);
                ex.printStackTrace();
                // if a colocated request is made although the interceptor
                // could not be registered, the corresponding appication
                // level interface will fail
            }
        }

        if (USE_INTERCEPTORS == SERVER_INTERCEPTOR ||
                USE_INTERCEPTORS == BOTH_INTERCEPTORS)
        {
            try
            {
                ContextDependantLogger.log(CLASS,
                        LogConstants.LOG_LEVEL_INFO, "registeredInterceptor", "ServerRequestInterceptor");
                ServerRequestInterceptor server_interceptor =
                        new ServerRequestInterceptorImpl(m_receivedSlot,
                                cdr_codec);
                init_info.add_server_request_interceptor(server_interceptor);
            }
            catch (DuplicateName ex)
            {
                ContextDependantLogger.log(CLASS,
                        LogConstants.LOG_LEVEL_ERROR, "failedServerInterceptor", ex);
                ex.printStackTrace();
                // if a colocated request is made although the interceptor
                // could not be registered, the corresponding appication
                // level interface will fail
            }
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
            ContextDependantLogger.log(CLASS,
                    LogConstants.LOG_LEVEL_DEBUG, "obtainedRefToPICurrent");
        }
        catch (InvalidName ex)
        {
            ContextDependantLogger.log(CLASS,
                    LogConstants.LOG_LEVEL_ERROR, "failedPICurrent", ex);
            ex.printStackTrace();
        }
        catch (BAD_PARAM ex)
        {
            ContextDependantLogger.log(CLASS,
                    LogConstants.LOG_LEVEL_ERROR, "failedPICurrent", ex);
            ex.printStackTrace();
        }

        // register Current object so that testservers that actually
        // perform logic
        // can get, set and entity reference to context data

        try
        {
            Current current =
                    new CurrentImpl(pi_current, m_localSlot, m_receivedSlot);
            // Other code resolves this object as "EjbCtxCurrent". Registering the same name twice
            // in one ORB raises InvalidName.
            init_info.register_initial_reference("EjbCtxCurrent", current);
            ClientSubject.setCurrent(current);
            
        }
        catch (InvalidName ex)
        {
            ContextDependantLogger.log(CLASS,
                    LogConstants.LOG_LEVEL_ERROR, "failedCurrent", ex);
            ex.printStackTrace();
            // if we cant register this initial reference, noone can make
            //use of our interceptors, so its ok to quit here.
            System.exit(1);
        }
    }

    private int m_localSlot;

    private int m_receivedSlot;

}
