/*
 * Stand-in for the service framework's host (its kernel): not the framework itself. It reads a
 * server configuration file, creates the services it lists in that order, hands each a
 * ServiceContext and drives setServiceContext, initializeService and startService; a shutdown
 * hook calls stopService and destroyService in reverse order. While it runs, a change of the file
 * hands each running Reconfigurable service whose element changed its new configuration
 * (reconfigureService).
 *
 *   <server name="hpmw">                                   (the name is the JMX domain)
 *     <service name="orb" class="com.hp.mw.services.orb.ORBServiceImpl">
 *       <orb> ... </orb>                                   (the service's configuration)
 *     </service>
 *   </server>
 *
 * Usage: java com.hp.mw.csf.ServiceHost conf/server.xml
 */
package com.hp.mw.csf;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mwlabs.as.services.classloader.ApplicationClassLoaderManager;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceHost
{
    private final String m_name;
    private final List m_entries = new ArrayList();
    private final List m_started = new ArrayList();
    // The application class loaders, which the host itself offers to its services.
    private final ApplicationClassLoaderManager m_classLoaders = new ApplicationClassLoaderManager();

    /**
     * Reads the configuration file; services are created by start().
     */
    public ServiceHost(File file) throws Exception
    {
        Element root = newBuilder().parse(file).getDocumentElement();
        m_name = root.getAttribute("name").length() > 0 ? root.getAttribute("name") : "hpmw";
        NodeList services = root.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++)
            m_entries.add(new Entry((Element)services.item(i)));
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1) {
            System.err.println("Usage: java " + ServiceHost.class.getName() + " <server.xml>");
            System.exit(2);
        }
        final ServiceHost host = new ServiceHost(new File(args[0]));
        try {
            host.start();
        }
        catch (Exception e) {
            System.err.println(e.getMessage());
            host.stop();
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run()
            {
                host.stop();
            }
        }, "csf.shutdown"));
        System.out.println("Server " + host.m_name + " started; Ctrl-C stops it");
        File file = new File(args[0]);
        for (long modified = file.lastModified(); ; Thread.sleep(2000)) {
            if (file.lastModified() != modified) {
                modified = file.lastModified();
                try {
                    host.reconfigure(file);
                }
                catch (Exception e) {
                    System.err.println("Configuration " + file + " not applied: " + cause(e));
                }
            }
        }
    }

    /**
     * Reads the configuration file again and calls reconfigureService on each running
     * Reconfigurable service whose element changed; cloneConfiguration then gives the new one.
     */
    public synchronized void reconfigure(File file) throws Exception
    {
        ServiceHost read = new ServiceHost(file);
        for (int i = 0; i < m_started.size(); i++) {
            Entry entry = (Entry)m_started.get(i);
            for (int j = 0; j < read.m_entries.size(); j++) {
                Entry changed = (Entry)read.m_entries.get(j);
                if (changed.m_name.equals(entry.m_name) && changed.m_config != null
                    && !changed.m_config.isEqualNode(entry.m_config)
                    && entry.m_service instanceof Reconfigurable) {
                    entry.m_config = changed.m_config;
                    ((Reconfigurable)entry.m_service).reconfigureService();
                    System.out.println("Service " + entry.m_name + " reconfigured");
                }
            }
        }
    }

    /**
     * Creates, initializes and starts every service in the file's order. The first that fails
     * stops the start with an exception naming it; the services already started stay started.
     */
    public synchronized void start() throws Exception
    {
        for (int i = 0; i < m_entries.size(); i++) {
            Entry entry = (Entry)m_entries.get(i);
            Object service;
            try {
                service = Class.forName(entry.m_class, true, getClass().getClassLoader())
                    .getDeclaredConstructor().newInstance();
            }
            catch (Throwable t) {
                throw new Exception("Service " + entry.m_name + ": cannot create " + entry.m_class
                                    + " (" + cause(t) + ")", t);
            }
            try {
                entry.create(service);
                ((Service)service).setServiceContext(entry);
                if (service instanceof Initializable)
                    ((Initializable)service).initializeService();
                m_started.add(entry);
                if (service instanceof Startable)
                    ((Startable)service).startService();
                entry.m_state = States.STATE_RUNNING;
            }
            catch (Throwable t) {
                throw new Exception("Service " + entry.m_name + " (" + entry.m_class
                                    + ") cannot be started: " + cause(t), t);
            }
            System.out.println("Service " + entry.m_name + " started (" + entry.m_class + ")");
        }
    }

    /**
     * Stops and destroys the services in reverse order; a failure is printed and the next goes on.
     */
    public synchronized void stop()
    {
        for (int i = m_started.size() - 1; i >= 0; i--) {
            Entry entry = (Entry)m_started.remove(i);
            try {
                entry.m_state = "stopping";
                if (entry.m_service instanceof Stoppable)
                    ((Stoppable)entry.m_service).stopService();
                entry.m_state = "stopped";
                if (entry.m_service instanceof Destroyable)
                    ((Destroyable)entry.m_service).destroyService();
                System.out.println("Service " + entry.m_name + " stopped");
            }
            catch (Throwable t) {
                System.err.println("Service " + entry.m_name + " did not stop: " + cause(t));
            }
        }
    }

    /**
     * The proxy of a running service of this type, as acquireService gives it; null if none.
     */
    public synchronized Object getService(Class type)
    {
        for (int i = 0; i < m_started.size(); i++) {
            Entry entry = (Entry)m_started.get(i);
            if (type.isInstance(entry.m_proxy) && States.STATE_RUNNING.equals(entry.m_state))
                return entry.m_proxy;
        }
        return null;
    }

    private static String cause(Throwable t)
    {
        while (t instanceof InvocationTargetException || (t.getCause() != null && t.getMessage() == null))
            t = t instanceof InvocationTargetException ? ((InvocationTargetException)t).getTargetException() : t.getCause();
        return t.toString();
    }

    private static DocumentBuilder newBuilder() throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    /**
     * One listed service: its context, and the handler of its context proxy.
     */
    private class Entry implements ServiceContext, InvocationHandler
    {
        final String m_name;
        final String m_class;
        Element m_config;
        Object m_service;
        Object m_proxy;
        String m_state = "created";
        Agent m_agent;

        Entry(Element element)
        {
            m_name = element.getAttribute("name");
            m_class = element.getAttribute("class").trim();
            Element config = null;
            for (Node n = element.getFirstChild(); n != null && config == null; n = n.getNextSibling())
                if (n instanceof Element)
                    config = (Element)n;
            m_config = config;
        }

        void create(Object service)
        {
            m_service = service;
            Set interfaces = new LinkedHashSet();
            for (Class c = service.getClass(); c != null; c = c.getSuperclass())
                addInterfaces(interfaces, c);
            interfaces.add(ServiceHandle.class);
            interfaces.add(StateProvider.class);
            m_proxy = Proxy.newProxyInstance(service.getClass().getClassLoader(),
                                             (Class[])interfaces.toArray(new Class[interfaces.size()]), this);
        }

        private void addInterfaces(Set interfaces, Class c)
        {
            Class[] declared = c.getInterfaces();
            for (int i = 0; i < declared.length; i++) {
                interfaces.add(declared[i]);
                addInterfaces(interfaces, declared[i]);
            }
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            if (method.getDeclaringClass() == StateProvider.class)
                return m_state;
            if (method.getDeclaringClass() == Object.class) {
                if (method.getName().equals("equals"))
                    return Boolean.valueOf(proxy == args[0]);
                if (method.getName().equals("hashCode"))
                    return Integer.valueOf(System.identityHashCode(proxy));
            }
            try {
                return method.invoke(m_service, args);
            }
            catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }

        public Configuration cloneConfiguration() throws ConfigurationException
        {
            try {
                final Document document = newBuilder().newDocument();
                if (m_config != null)
                    document.appendChild(document.importNode(m_config, true));
                return new Configuration() {
                    public Document getDocument()
                    {
                        return document;
                    }
                };
            }
            catch (Exception e) {
                throw new ConfigurationException("Service " + m_name + ": no configuration", e);
            }
        }

        public Object acquireService(Class type, int timeout, Object listener) throws ServiceException
        {
            Object service = type == ApplicationClassLoaderManager.class ? m_classLoaders : getService(type);
            if (service == null)
                throw new ServiceException(ServiceHost.class.getName(), 1,
                                           new IllegalStateException("No running service of type " + type.getName()));
            return service;
        }

        public void releaseService(Object service)
        {
        }

        public Object getContextProxy()
        {
            return m_proxy;
        }

        public synchronized Agent getAgent()
        {
            if (m_agent == null)
                m_agent = Agent.create(ManagementFactory.getPlatformMBeanServer());
            return m_agent;
        }

        public Kernel getKernel()
        {
            return new Kernel() {
                public String getEmbeddorName()
                {
                    return ServiceHost.this.m_name;
                }
            };
        }

        public String getFullName()
        {
            return m_name;
        }

        public ClassLoader getClassLoader()
        {
            return m_service.getClass().getClassLoader();
        }

        public LogChannel getLogChannel()
        {
            return LogChannelFactory.getChannel();
        }
    }
}
