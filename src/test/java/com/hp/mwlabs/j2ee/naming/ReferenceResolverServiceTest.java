/*
 * Starts a host from a small configuration with an ORB service and a ReferenceResolverService. The
 * resolver maps the object class test.Greeting to GreetingFactory. Tests resolve objects through
 * NamingManager in the same JVM, where the resolver is consulted: a configured factory answers, a
 * provider added and then removed at run time stops answering, CORBA objects and plain objects
 * come back unchanged, and unmatched references raise NamingException. startServer must run before
 * the tests, and the host is shared until stopServer.
 */
package com.hp.mwlabs.j2ee.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.hp.mw.csf.ServiceHost;
import com.hp.mwlabs.common.util.corba.ORBHolder;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ObjectFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * The server started from a configuration through the host, resolving references in its JVM.
 */
public class ReferenceResolverServiceTest
{
    private static ServiceHost s_host;

    /**
     * Builds the greeting from the reference's "who" address, e.g. "world" gives "hello world"; it
     * must be public and static so the resolver can create it from its class name.
     */
    public static class GreetingFactory implements ObjectFactory
    {
        public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env)
        {
            return "hello " + ((Reference)obj).get("who").getContent();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception
    {
        // The socket bound to port 0 is closed before the chosen port goes into the ORB's
        // persistent server port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File file = File.createTempFile("server", ".xml");
        file.deleteOnExit();
        try (FileWriter w = new FileWriter(file)) {
            // The resolver service's object-factory element ties object-class test.Greeting to
            // GreetingFactory by class name.
            w.write("<server name='test'>"
                    + "<service name='orb' class='com.hp.mw.services.orb.ORBServiceImpl'><orb>"
                    + "<property name='org.omg.CORBA.ORBClass' value='com.sun.corba.ee.impl.orb.ORBImpl'/>"
                    + "<property name='org.omg.CORBA.ORBServerId' value='1'/>"
                    + "<property name='com.sun.corba.ee.ORBServerHost' value='127.0.0.1'/>"
                    + "<property name='com.sun.corba.ee.POA.ORBPersistentServerPort' value='" + port + "'/>"
                    + "</orb></service>"
                    + "<service name='resolver' class='" + ReferenceResolverService.class.getName() + "'>"
                    + "<reference-resolver><object-factory factory-class='" + GreetingFactory.class.getName()
                    + "' object-class='test.Greeting'/></reference-resolver></service></server>");
        }
        s_host = new ServiceHost(file);
        s_host.start();
    }

    @AfterClass
    public static void stopServer()
    {
        s_host.stop();
    }

    @Test
    public void configuredObjectFactoryResolvesReference() throws Exception
    {
        // The factory the reference names does not exist: only the configured one can answer.
        Reference ref = new Reference("test.Greeting", new StringRefAddr("who", "world"), "test.GreetingFactory", null);
        // The reference's class name test.Greeting is what selects the configured factory.
        assertEquals("hello world", NamingManager.getObjectInstance(ref, null, null, new Hashtable()));
    }

    @Test
    public void resolverAsFactoryWithoutProviderFails() throws Exception
    {
        // The reference names the resolver itself as factory, but no provider supports test.None,
        // so resolution must fail.
        Reference ref = new Reference("test.None", ReferenceResolverService.class.getName(), null);
        assertUnresolved(ref);
    }

    private static void assertUnresolved(Reference ref) throws Exception
    {
        // fail throws AssertionError, not NamingException, so a successful resolution escapes the
        // catch and fails the test.
        try {
            NamingManager.getObjectInstance(ref, null, null, new Hashtable());
            fail("resolved " + ref);
        } catch (NamingException e) {
            // no provider resolves it
        }
    }

    @Test
    public void removedProviderNoLongerResolves() throws Exception
    {
        // The descriptor decides which references the provider serves (class name test.Resource).
        // The same descriptor object is later passed to removeResourceProvider to withdraw that
        // provider.
        ReferenceResolver resolver = (ReferenceResolver)s_host.getService(ReferenceResolver.class);
        ResourceProviderDescriptor descriptor = new AbstractResourceProviderDescriptor() {
            public boolean isResourceSupported(Reference ref)
            {
                return ref.getClassName().equals("test.Resource");
            }
        };
        ResourceProvider provider = new ResourceProvider() {
            public Object getResource(Reference ref, Context ctx)
            {
                return "resource";
            }
        };
        Reference ref = new Reference("test.Resource", ReferenceResolverService.class.getName(), null);
        resolver.setResourceProvider(descriptor, provider);
        assertEquals("resource", NamingManager.getObjectInstance(ref, null, null, new Hashtable()));
        resolver.removeResourceProvider(descriptor);
        // After removal, the same reference that just resolved to "resource" must be refused.
        assertUnresolved(ref);
    }

    @Test
    public void corbaObjectPassesThrough() throws Exception
    {
        POA root = POAHelper.narrow(ORBHolder.getORB().resolve_initial_references("RootPOA"));
        // create_reference makes a reference with this repository id without a servant; it is
        // never called, only passed through.
        org.omg.CORBA.Object object = root.create_reference("IDL:test/Thing:1.0");
        assertSame(object, NamingManager.getObjectInstance(object, null, null, new Hashtable()));
    }

    @Test
    public void objectWithoutFactoryPassesThroughButReferenceIsRefused() throws Exception
    {
        Object plain = new StringBuffer("a provider's own object");
        // Objects that are not references come back as the same instance, while a reference whose
        // factory class cannot be found is refused.
        assertSame(plain, NamingManager.getObjectInstance(plain, null, null, new Hashtable()));
        assertUnresolved(new Reference("test.Unknown", "test.NoFactory", null));
    }
}
