/*
 * Stand-in for the host's ORB service: not the product's own. It creates the served ORB
 * (org.glassfish.corba) from its configuration element, hands it to ORBHolder and runs it:
 *
 *   <orb>
 *     <property name="org.omg.CORBA.ORBServerId" value="1"/>
 *     <property name="com.sun.corba.ee.POA.ORBPersistentServerPort" value="22000"/>
 *     <argument value="server"/>
 *   </orb>
 *
 * Each property goes to ORB.init as an ORB property; each argument adds its name (when given)
 * and its value to the ORB's arguments.
 */
package com.hp.mw.services.orb;

import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.common.util.corba.ORBHolder;

import java.util.ArrayList;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POAHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ORBServiceImpl implements ORBService, Service, Animatable
{
    private static final String CLASS = ORBServiceImpl.class.getName();
    private ServiceContext m_context;
    private ORB m_orb;
    private Thread m_runner;

    public void setServiceContext(ServiceContext context)
    {
        m_context = context;
    }

    public void initializeService() throws ServiceException
    {
    }

    /**
     * Creates the ORB from the configuration, activates its root POA and runs it on its own thread
     * until stopService.
     */
    public void startService() throws ServiceException
    {
        Properties properties = new Properties();
        ArrayList arguments = new ArrayList();
        try {
            Document document = m_context.cloneConfiguration().getDocument();
            NodeList nodes = document.getElementsByTagName("property");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element)nodes.item(i);
                properties.setProperty(e.getAttribute("name"), e.getAttribute("value"));
            }
            nodes = document.getElementsByTagName("argument");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element)nodes.item(i);
                if (e.getAttribute("name").length() > 0)
                    arguments.add(e.getAttribute("name"));
                arguments.add(e.getAttribute("value"));
            }
            m_orb = ORB.init((String[])arguments.toArray(new String[arguments.size()]), properties);
            // Opens the listen port and lets objects of the root POA answer.
            POAHelper.narrow(m_orb.resolve_initial_references("RootPOA")).the_POAManager().activate();
        }
        catch (Exception e) {
            throw new ServiceException(CLASS, 1, e);
        }
        ORBHolder.setORB(m_orb);
        final ORB orb = m_orb;
        m_runner = new Thread(new Runnable() {
            public void run()
            {
                orb.run();
            }
        }, "orb.run");
        m_runner.setDaemon(true);
        m_runner.start();
    }

    public void stopService() throws ServiceException
    {
        if (m_orb != null)
            m_orb.shutdown(true);
    }

    public void destroyService() throws ServiceException
    {
        if (m_orb != null)
            m_orb.destroy();
        m_orb = null;
    }

    public ORB getORBReference()
    {
        return m_orb;
    }

    public String getORBClassName()
    {
        return m_orb.getClass().getName();
    }
}
