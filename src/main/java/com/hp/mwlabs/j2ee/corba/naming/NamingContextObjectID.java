/*
 * Object id for a naming context, built on HPObjectID from the application name and the context's
 * name prefix.
 */
package com.hp.mwlabs.j2ee.corba.naming;

import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.corba.HPObjectID;

public class NamingContextObjectID extends HPObjectID
{
    private String m_contextName;
    
    public NamingContextObjectID(String applicationName, String contextName)
    {
        super(new Application(applicationName, null));
        
        m_contextName = contextName;
    }
}
