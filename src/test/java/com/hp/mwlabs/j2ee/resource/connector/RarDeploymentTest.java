/*
 * Starts a server with only a reference resolver and an empty connector service, then deploys and
 * undeploys resource adapter archives at runtime. Deployment and undeployment go through the
 * deployArchives and undeployArchives operations on the service's MBean, which take an XML deploy
 * descriptor and return a Boolean. Deployed configurations are reached through JNDI References,
 * while their pools and configuration info are read from MBeans named
 * rartest:name=connector.<name>,type=as.connector.<type>. Several tests build their own archive
 * with archiveWithInterface: it compiles a one-line interface with the system Java compiler, jars
 * it, and packs it with the project's ra.xml rewritten to name that interface. The host is shared
 * by all tests, and each test uses its own connector and configuration names.
 */
package com.hp.mwlabs.j2ee.resource.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mw.csf.ServiceHost;
import com.hp.mw.j2ee.resource.connector.framework.ClientConnection;
import com.hp.mw.j2ee.resource.connector.framework.ClientConnectionFactory;
import com.hp.mw.j2ee.resource.connector.framework.JCXConnectionRequestInfo;
import com.hp.mw.j2ee.resource.connector.framework.JCXManagedConnectionFactory;
import com.hp.mwlabs.j2ee.naming.ReferenceResolverService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deploying resource adapter archives into a running server through the connector service's
 * bean, with the JCX sample adapter that the build packs as target/jcx.rar.
 */
public class RarDeploymentTest
{
    /**
     * Made absolute so that toURI in descriptor yields a full file URL whatever reads the
     * descriptor.
     */
    private static final File SAMPLE = new File("target/jcx.rar").getAbsoluteFile();
    private static ServiceHost s_host;
    /**
     * The platform MBean server is where the host's beans are read and invoked in these tests.
     */
    private static MBeanServer s_mbs = ManagementFactory.getPlatformMBeanServer();
    private static ObjectName s_service;

    @BeforeClass
    public static void startServer() throws Exception
    {
        File file = File.createTempFile("server", ".xml");
        file.deleteOnExit();
        try (FileWriter w = new FileWriter(file)) {
            w.write("<server name='rartest'>"
                    + "<service name='resolver' class='" + ReferenceResolverService.class.getName() + "'><reference-resolver/></service>"
                    + "<service name='connector' class='" + ConnectorService.class.getName() + "'><connector-service/></service>"
                    + "</server>");
        }
        s_host = new ServiceHost(file);
        s_host.start();
        // The connector service's bean in server rartest; every deploy and undeploy is invoked on
        // it.
        s_service = new ObjectName("rartest:name=connector,type=as.connector");
    }

    @AfterClass
    public static void stopServer()
    {
        s_host.stop();
    }

    /**
     * The name attribute becomes the connector name that a configuration refers to through
     * connector-name. For example, descriptor(SAMPLE, "jcx", cfg) gives <deploy><connector
     * codesource='file:/.../target/jcx.rar' name='jcx'/>cfg</deploy>. toURI escapes spaces in the
     * path as %20.
     */
    private static String descriptor(File rar, String name, String config)
    {
        return "<deploy><connector codesource='" + rar.toURI() + "' name='" + name + "'/>" + config + "</deploy>";
    }

    /**
     * The operation is invoked with a single String parameter and its Boolean result is unboxed,
     * so a null result would raise NullPointerException here.
     */
    private static boolean invoke(String operation, String descriptor) throws Exception
    {
        return ((Boolean) s_mbs.invoke(s_service, operation, new Object[] { descriptor },
                                       new String[] { String.class.getName() })).booleanValue();
    }

    /**
     * The Reference's class name is the factory interface, and resource.name is the advertised
     * name, such as eis/JCX.
     */
    private static Object lookup(String factoryInterface, String name) throws Exception
    {
        Reference ref = new Reference(factoryInterface, ReferenceResolverService.class.getName(), null);
        ref.add(new StringRefAddr("resource.name", name));
        ref.add(new StringRefAddr("resource.authorization", "Application"));
        return NamingManager.getObjectInstance(ref, null, null, new Hashtable());
    }

    private static ObjectName bean(String name, String type) throws Exception
    {
        return new ObjectName("rartest:name=connector." + name + ",type=as.connector." + type);
    }

    /**
     * Reads only the advanced pool bean of configuration jcx1.
     */
    private static Object poolCount(String attribute) throws Exception
    {
        return s_mbs.getAttribute(bean("pool.jcx1", "pool-advanced-info"), attribute);
    }

    @Test
    public void deployUseUndeploySampleRar() throws Exception
    {
        String descriptor = descriptor(SAMPLE, "jcx", "<configuration configuration-name='jcx1' connector-name='jcx'>"
                                       + "<advertised-name>eis/JCX</advertised-name><max-pool-size>1</max-pool-size></configuration>");
        // Two rounds check that the same archive deploys again after its undeploy, with no name or
        // bean left over to block the second registration.
        for (int round = 0; round < 2; round++) {
            assertTrue(invoke("deployArchives", descriptor));
            // NumOfRequests is sampled just before the lookup, and the assertion requires exactly
            // one increment per lookup.
            int requests = ((Integer) s_mbs.getAttribute(s_service, "NumOfRequests")).intValue();
            ClientConnectionFactory factory = (ClientConnectionFactory) lookup(ClientConnectionFactory.class.getName(), "eis/JCX");
            assertEquals(requests + 1, ((Integer) s_mbs.getAttribute(s_service, "NumOfRequests")).intValue());
            // JndiNames lists the advertised names each surrounded by newlines, so a single name
            // gives "\neis/JCX\n".
            assertEquals("\neis/JCX\n", s_mbs.getAttribute(bean("config.jcx1", "info"), "JndiNames"));
            // the configuration embedded in the archive's META-INF/hp-ra.xml
            assertNotNull(lookup(ClientConnectionFactory.class.getName(), "eis/JCXEmbedded"));

            ClientConnection connection = factory.getConnection("scott", "tiger");
            connection.simulateUsage();
            // While the handle is open its connection is not idle (IdleCount 0); closing the
            // handle returns it to the pool (IdleCount 1).
            assertEquals(Integer.valueOf(0), poolCount("IdleCount"));
            connection.close();
            assertEquals(Integer.valueOf(1), poolCount("IdleCount"));

            connection = factory.getConnection("scott", "tiger");
            try {
                // simulateError throws and breaks the connection, so after close the pool must
                // hold no connections, PooledCount 0.
                connection.simulateError();
                fail("simulated error");
            } catch (ResourceException e) {
                // the connection is broken
            }
            connection.close();
            assertEquals(Integer.valueOf(0), poolCount("PooledCount"));

            // After undeploy, both the advertised name and the config and pool beans are gone;
            // this is what lets the second round register them again.
            assertTrue(invoke("undeployArchives", descriptor));
            try {
                lookup(ClientConnectionFactory.class.getName(), "eis/JCX");
                fail("lookup after undeploy");
            } catch (NamingException e) {
                // the name is gone
            }
            assertFalse(s_mbs.isRegistered(bean("config.jcx1", "info")));
            assertFalse(s_mbs.isRegistered(bean("pool.jcx1", "pool-info")));
        }
    }

    @Test
    public void badDescriptorsAreRefused() throws Exception
    {
        // The archive file does not exist, so the deploy returns false instead of throwing.
        assertFalse(invoke("deployArchives", descriptor(new File("target/no-such.rar"), "missing", "")));
        // A configuration without connector-name is refused as a whole, and no info bean is
        // registered for it.
        assertFalse(invoke("deployArchives", descriptor(SAMPLE, "nameless",
                    "<configuration configuration-name='orphan'><advertised-name>eis/Orphan</advertised-name></configuration>")));
        assertFalse(s_mbs.isRegistered(bean("config.orphan", "info")));
    }

    /**
     * A connection interface that only the archive holds is loaded through the archive's class
     * loader, and the configuration gets its pool. The framework's handle cannot be proxied to
     * that interface: getConnection fails, and the pool keeps no connection for it.
     */
    @Test
    public void connectionInterfaceInsideArchive() throws Exception
    {
        // The interface Marker exists only inside the built archive's jar, so it can only be
        // loaded through the archive's class loader.
        File rar = archiveWithInterface(Files.createTempDirectory("rar").toFile(), "Marker");

        assertTrue(invoke("deployArchives", descriptor(rar, "marker", "<configuration configuration-name='marker1' connector-name='marker'>"
                                                       + "<advertised-name>eis/Marker</advertised-name><config-property name='ServerName' value='marker'/>"
                                                       + "</configuration>")));
        ClientConnectionFactory factory = (ClientConnectionFactory) lookup(ClientConnectionFactory.class.getName(), "eis/Marker");
        assertNotNull(factory);
        // The pool bean exists after the lookup, so the configuration got its pool even though no
        // handle can be built.
        assertTrue(s_mbs.isRegistered(bean("pool.marker1", "pool-info")));
        try {
            factory.getConnection("scott", "tiger");
            fail("connection without its handle interface");
        } catch (ResourceException e) {
            // Checked inside the catch, so it runs only after getConnection failed; the failed
            // request must leave no pooled connection behind.
            assertEquals(Integer.valueOf(0), s_mbs.getAttribute(bean("pool.marker1", "pool-advanced-info"), "PooledCount"));
        }
    }

    /**
     * The JCX sample archive whose connection interface is jcxtest.&lt;name&gt;, an interface that
     * only the archive's jar holds.
     */
    private static File archiveWithInterface(File dir, String name) throws Exception
    {
        // The source sits under jcxtest/ to match its package, so javac -d dir writes the class to
        // dir/jcxtest/<name>.class.
        File source = new File(dir, "jcxtest/" + name + ".java");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), ("package jcxtest; public interface " + name + " {}").getBytes());
        // The system compiler returns 0 on success; null streams send its output to the standard
        // streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), source.getPath()));
        // The inner jar holds only the compiled interface.
        File jar = new File(dir, name + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("jcxtest/" + name + ".class"));
            out.write(Files.readAllBytes(new File(dir, "jcxtest/" + name + ".class").toPath()));
        }
        // The regex replaces everything from <connection-interface> up to the next '<' in each
        // occurrence. For name Marker, the element becomes <connection-interface>jcxtest.Marker<.
        String raXml = new String(Files.readAllBytes(new File("src/main/rar/META-INF/ra.xml").toPath()))
            .replaceAll("<connection-interface>[^<]*<", "<connection-interface>jcxtest." + name + "<");
        // The archive holds the rewritten META-INF/ra.xml and the inner jar at its root.
        File rar = new File(dir, name + ".rar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(rar))) {
            out.putNextEntry(new JarEntry("META-INF/ra.xml"));
            out.write(raXml.getBytes());
            out.putNextEntry(new JarEntry(name + ".jar"));
            out.write(Files.readAllBytes(jar.toPath()));
        }
        return rar;
    }

    /**
     * An archive deployed again under the same name after its undeploy is read anew: its
     * configuration loads the new archive's classes, not the first archive's.
     */
    @Test
    public void redeployedArchiveLoadsItsOwnClasses() throws Exception
    {
        // Each archive is built in its own subdirectory, 1 and 2, so the two archives are separate
        // files with different interfaces, First and Second.
        File dir = Files.createTempDirectory("rar").toFile();
        String config = "<configuration configuration-name='again1' connector-name='again'><advertised-name>eis/Again</advertised-name>"
            + "<config-property name='ServerName' value='again'/></configuration>";
        String first = descriptor(archiveWithInterface(new File(dir, "1"), "First"), "again", config);
        assertTrue(invoke("deployArchives", first));
        assertNotNull(lookup(ClientConnectionFactory.class.getName(), "eis/Again"));
        assertTrue(invoke("undeployArchives", first));
        // The second archive reuses the connector name "again" and the same configuration, and its
        // lookup must still succeed. Its interface jcxtest.Second exists only in this archive.
        assertTrue(invoke("deployArchives", descriptor(archiveWithInterface(new File(dir, "2"), "Second"), "again", config)));
        assertNotNull(lookup(ClientConnectionFactory.class.getName(), "eis/Again"));
    }

    /**
     * An archive in a folder whose name holds a space (escaped as %20 in its URL) deploys.
     */
    @Test
    public void archiveInFolderWithSpace() throws Exception
    {
        // createTempDirectory keeps the spaces of its prefix in the folder name, so the archive's
        // URI carries %20.
        File rar = archiveWithInterface(Files.createTempDirectory("rar with space").toFile(), "Spaced");
        assertTrue(invoke("deployArchives", descriptor(rar, "spaced", "<configuration configuration-name='spaced1' connector-name='spaced'>"
                                                       + "<advertised-name>eis/Spaced</advertised-name><config-property name='ServerName' value='spaced'/>"
                                                       + "</configuration>")));
        assertNotNull(lookup(ClientConnectionFactory.class.getName(), "eis/Spaced"));
    }

    /**
     * A config-property is converted to the type of the adapter's setter; a value that does not
     * convert fails the lookup instead of leaving the property unset.
     */
    @Test
    public void configPropertyOfOtherType() throws Exception
    {
        // Two configurations of one connector differ only in PortNumber: "7" converts to the
        // setter's type, "x" does not.
        String descriptor = descriptor(SAMPLE, "typed", "<configuration configuration-name='port7' connector-name='typed'>"
                                       + "<advertised-name>eis/Port7</advertised-name><config-property name='PortNumber' value='7'/></configuration>"
                                       + "<configuration configuration-name='portx' connector-name='typed'>"
                                       + "<advertised-name>eis/PortX</advertised-name><config-property name='PortNumber' value='x'/></configuration>");
        // The deploy itself succeeds; the bad value surfaces only when the PortX lookup applies
        // the configuration.
        assertTrue(invoke("deployArchives", descriptor));
        try {
            assertNotNull(lookup(ClientConnectionFactory.class.getName(), "eis/Port7"));
            try {
                lookup(ClientConnectionFactory.class.getName(), "eis/PortX");
                fail("lookup of a configuration whose PortNumber is no number");
            } catch (NamingException e) {
                // the configuration could not be applied
            }
        } finally {
            // Undeploying in finally removes both configurations even when an assertion fails.
            assertTrue(invoke("undeployArchives", descriptor));
        }
    }

    /**
     * After the container's cleanup of a managed connection, a handle that its client never
     * closed is invalid, also once the connection serves another client.
     */
    @Test
    public void cleanupInvalidatesOpenHandles() throws Exception
    {
        // The JCX framework classes are driven directly here, without the server, with a null
        // subject.
        JCXManagedConnectionFactory mcf = new JCXManagedConnectionFactory();
        JCXConnectionRequestInfo info = new JCXConnectionRequestInfo("scott", "tiger");
        ManagedConnection mc = mcf.createManagedConnection(null, info);
        ClientConnection old = (ClientConnection) mc.getConnection(null, info);
        mc.cleanup();
        // A new handle from the same managed connection after cleanup must work, while the handle
        // obtained before cleanup must not.
        ClientConnection current = (ClientConnection) mc.getConnection(null, info);
        current.simulateUsage();
        try {
            old.simulateUsage();
            fail("use of a handle after cleanup");
        } catch (javax.resource.spi.IllegalStateException e) {
            // the handle is invalid
        }
    }
}
