/*
 * Stand-in for the host's EJB container, which holds the deployed applications' namespaces: not
 * the container itself. Its namespaces and their bound objects come from its configuration:
 *
 *   <namespaces>
 *     <namespace name="MyApp">
 *       <bind path="ejb/Calc" ref="IOR:..."/>             (a stringified object reference)
 *       <bind path="ejb/Other" file="/tmp/other.ior"/>     (a file holding one, read at lookup)
 *     </namespace>
 *   </namespaces>
 *
 * reconfigureService reads the configuration again; a namespace that is new there is created and
 * announced to the listeners with nameSpaceCreated.
 */
package com.hp.mwlabs.as.ejb;

import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.Reconfigurable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.Startable;
import com.hp.mw.services.orb.ORBService;
import com.hp.mwlabs.j2ee.corba.naming.NameSpace;
import com.hp.mwlabs.j2ee.corba.naming.NameSpaceContainer;
import com.hp.mwlabs.j2ee.corba.naming.NameSpaceListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.ORB;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NameSpaceContainerService implements NameSpaceContainer, Service, Startable, Reconfigurable
{
    private ServiceContext m_context;
    private ORB m_orb;
    private Map m_nameSpaces = new LinkedHashMap();
    private List m_listeners = new ArrayList();

    public void setServiceContext(ServiceContext context)
    {
        m_context = context;
    }

    public void startService() throws ServiceException
    {
        m_orb = ((ORBService)m_context.acquireService(ORBService.class, -1, null)).getORBReference();
        try {
            reconfigureService();
        }
        catch (ConfigurationException e) {
            throw new ServiceException(getClass().getName(), 1, e);
        }
    }

    public synchronized NameSpace[] getNameSpaces()
    {
        return (NameSpace[])m_nameSpaces.values().toArray(new NameSpace[m_nameSpaces.size()]);
    }

    public synchronized void addNameSpaceListener(NameSpaceListener listener)
    {
        m_listeners.add(listener);
    }

    public void reconfigureService() throws ConfigurationException
    {
        NodeList nodes = m_context.cloneConfiguration().getDocument().getElementsByTagName("namespace");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element)nodes.item(i);
            ConfiguredNameSpace nameSpace = new ConfiguredNameSpace(element);
            boolean created;
            synchronized (this) {
                created = !m_nameSpaces.containsKey(nameSpace.getName());
                m_nameSpaces.put(nameSpace.getName(), nameSpace);
            }
            if (created)
                fireNameSpaceCreated(nameSpace);
        }
    }

    private void fireNameSpaceCreated(NameSpace nameSpace) throws ConfigurationException
    {
        Object[] listeners;
        synchronized (this) {
            listeners = m_listeners.toArray();
        }
        for (int i = 0; i < listeners.length; i++) {
            try {
                ((NameSpaceListener)listeners[i]).nameSpaceCreated(nameSpace);
            }
            catch (Exception e) {
                throw new ConfigurationException(e.toString(), e);
            }
        }
    }

    /**
     * One namespace: each bound path names a stringified object reference, or a file holding one.
     */
    private class ConfiguredNameSpace implements NameSpace
    {
        private String m_name;
        private Map m_bindings = new LinkedHashMap();

        ConfiguredNameSpace(Element element)
        {
            m_name = element.getAttribute("name");
            NodeList binds = element.getElementsByTagName("bind");
            for (int i = 0; i < binds.getLength(); i++)
                m_bindings.put(((Element)binds.item(i)).getAttribute("path"), binds.item(i));
        }

        public String getName()
        {
            return m_name;
        }

        public Object getRegisteredObject(String path)
        {
            Element bind = (Element)m_bindings.get(path);
            if (bind == null)
                return null;
            String ref = bind.getAttribute("ref");
            if (bind.hasAttribute("file")) {
                try {
                    ref = new String(Files.readAllBytes(Paths.get(bind.getAttribute("file"))));
                }
                catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + bind.getAttribute("file") + ": " + e);
                }
            }
            return m_orb.string_to_object(ref.trim());
        }

        /**
         * The entries directly under the prefix: bound names, and child contexts ending in '/'.
         */
        public List getContextList(String contextPath)
        {
            List result = new ArrayList();
            for (Iterator i = m_bindings.keySet().iterator(); i.hasNext();) {
                String path = (String)i.next();
                if (!path.startsWith(contextPath))
                    continue;
                String rest = path.substring(contextPath.length());
                String entry = rest.indexOf('/') < 0 ? rest : rest.substring(0, rest.indexOf('/') + 1);
                if (!result.contains(entry))
                    result.add(entry);
            }
            return result;
        }
    }
}
