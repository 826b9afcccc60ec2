/*
 * Hands out client proxies for remote naming contexts and caches one per context name. On the
 * first request for a name it fetches an IOR from the host and port through CorbalocClient, using
 * the name's bytes as object key, passes it through IOREditor and narrows it with the ORB given at
 * construction, which is also registered with FailoverClientSupport.
 */
package com.hp.mwlabs.j2ee.corba.naming;

import com.hp.mwlabs.common.util.corba.IOREditor;
import com.hp.mwlabs.common.util.corba.IORFormatException;
import com.hp.mwlabs.j2ee.corba.corbaloc.CorbalocClient;
import com.hp.mwlabs.j2ee.corba.failover.FailoverClientSupport;

import java.io.IOException;
import java.util.HashMap;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

/**
 * 
 * Class that contains a map of NamingContexts.
 *
 */
public class NamingContextLocator
{
    private HashMap m_namingContexts = new HashMap();
    private ORB m_orb;
    
    public NamingContextLocator(ORB orb)
    {
        m_orb = orb;
        
        FailoverClientSupport.setOrb(orb);
    }
    
    public NamingContextExt getNamingContext(String hostName, int portNum, String contextName)
    throws IORFormatException, IOException
    {
        // The cache is keyed by context name alone, so later calls with another host or port still
        // get the first proxy.
        NamingContextExt context = (NamingContextExt)m_namingContexts.get(contextName);

        if (context != null) {
            return context;
        }

        CorbalocClient cc = new CorbalocClient(hostName, portNum);

        IOREditor editor = new IOREditor(cc.getIORForKey(contextName.getBytes()));

        context = NamingContextExtHelper.narrow(m_orb.string_to_object(editor.getIOR()));

        m_namingContexts.put(contextName, context);

        return context;
    }    
}
