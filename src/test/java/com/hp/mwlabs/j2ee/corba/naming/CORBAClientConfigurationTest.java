/*
 * Builds a client ORB from a small XML client document with CORBAClientConfiguration. The test
 * checks that the ORB's EjbCtxCurrent stores local data, that its IIOP primary-to-contact-info
 * plug-in is the failover one, and that ApplicationServerMap now holds the name-server port for
 * the document's application. The ORB is destroyed in finally whether or not the checks pass.
 */
package com.hp.mwlabs.j2ee.corba.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.corba.ApplicationServerMap;
import com.hp.mwlabs.j2ee.corba.failover.FailoverPrimaryToContactInfo;
import com.hp.mwlabs.j2ee.corba.interceptors.requestcontext.Current;
import com.hp.mwlabs.j2ee.corba.interceptors.requestcontext.CurrentHelper;

import org.junit.Test;
import org.omg.CORBA.ORB;

public class CORBAClientConfigurationTest
{
    /**
     * The document's ORB runs the request-context and the failover initializers, the failover
     * contact-info plug-in, and knows the document's name servers.
     */
    @Test
    public void documentBuildsClientORBWithBothInitializers() throws Exception
    {
        String xml = "<client><orb-class>com.sun.corba.ee.impl.orb.ORBImpl</orb-class>"
                + "<orb-singleton-class>com.sun.corba.ee.impl.orb.ORBSingleton</orb-singleton-class>"
                + "<argument name='client' value=''/>"
                + "<distributed application-name='ClientApp' name-server-host='127.0.0.1' name-server-port='26099'/></client>";
        ORB orb = new CORBAClientConfiguration(DomUtils.parseString(xml)).newORB();
        try {
            Current current = CurrentHelper.narrow(orb.resolve_initial_references("EjbCtxCurrent"));
            current.setLocalData("anna");
            assertEquals("anna", current.getLocalData());
            // The cast to the ORB class's SPI type is needed to read the plug-in from its ORB
            // data.
            assertTrue(((com.sun.corba.ee.spi.orb.ORB) orb).getORBData().getIIOPPrimaryToContactInfo()
                       instanceof FailoverPrimaryToContactInfo);
            // The port is read back as the string given in the distributed element's
            // name-server-port attribute.
            assertEquals("26099", ApplicationServerMap.getInstance().getNameServerPort("ClientApp"));
        }
        finally {
            orb.destroy();
        }
    }
}
