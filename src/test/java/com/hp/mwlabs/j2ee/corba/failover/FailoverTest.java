/*
 * Runs two ServiceHost processes, A and B, with the same ORB server id and an app namespace. In
 * that namespace x is bound to a reference targeting port 1111 on A and 2222 on B, so the port of
 * a resolved x shows which server answered. A client ORB with FailoverInterceptorInit and
 * FailoverPrimaryToContactInfo gets its naming context through A's corbaloc port, and a
 * distributed document names B's corbaloc as the app's name server. Tests run in name order, so
 * the one that kills A runs last.
 */
package com.hp.mwlabs.j2ee.corba.failover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.csf.ServiceHost;
import com.hp.mwlabs.common.util.corba.IOREditor;
import com.hp.mwlabs.j2ee.containers.deployment.ProprietaryEJBReferenceGroup;
import com.hp.mwlabs.j2ee.corba.HPObjectID;
import com.hp.mwlabs.j2ee.corba.naming.NamingContextLocator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.POAHelper;

/**
 * Servers A and B, each a process started from its configuration with the same ORB server id
 * and namespace; a client ORB that runs FailoverInterceptorInit and, from a <distributed> document,
 * knows B as the application's name server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FailoverTest
{
    /**
     * Child server processes, destroyed in stop.
     */
    private static Process s_a;
    private static Process s_b;
    /**
     * startServer makes references with it, so it must exist before any server starts.
     */
    private static ORB s_client;
    /**
     * The app's naming context, first reached through A.
     */
    private static NamingContextExt s_context;

    private static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts a server whose name "x" is bound to a reference at boundPort. */
    private static Process startServer(int orbPort, int corbalocPort, int boundPort) throws Exception
    {
        // The client's root POA makes the reference and only its target is rewritten to boundPort;
        // the tests only read that port back.
        IOREditor bound = new IOREditor(s_client.object_to_string(
            POAHelper.narrow(s_client.resolve_initial_references("RootPOA")).create_reference("IDL:test/X:1.0")));
        bound.setTargetAt("127.0.0.1", boundPort);
        File file = File.createTempFile("server", ".xml");
        file.deleteOnExit();
        try (FileWriter w = new FileWriter(file)) {
            w.write("<server><service name='orb' class='com.hp.mw.services.orb.ORBServiceImpl'><orb>"
                    + "<property name='org.omg.CORBA.ORBClass' value='com.sun.corba.ee.impl.orb.ORBImpl'/>"
                    + "<property name='org.omg.CORBA.ORBServerId' value='7'/>"
                    + "<property name='com.sun.corba.ee.ORBServerHost' value='127.0.0.1'/>"
                    + "<property name='com.sun.corba.ee.POA.ORBPersistentServerPort' value='" + orbPort + "'/>"
                    + "</orb></service>"
                    + "<service name='namespaces' class='com.hp.mwlabs.as.ejb.NameSpaceContainerService'><namespaces>"
                    + "<namespace name='app'><bind path='x' ref='" + bound.getIOR() + "'/></namespace></namespaces></service>"
                    + "<service name='corbaloc' class='com.hp.mwlabs.j2ee.corba.corbaloc.CorbalocRegistryService'><corbaloc>"
                    + "<host>127.0.0.1</host><port>" + corbalocPort + "</port></corbaloc></service>"
                    + "<service name='naming' class='com.hp.mwlabs.j2ee.corba.naming.COSNamingService'/></server>");
        }
        // Uses the same Java home and class path as the tests; the export opens an internal naming
        // package to unnamed modules.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                                       "--add-exports", "java.naming/com.sun.naming.internal=ALL-UNNAMED",
                                       "-cp", System.getProperty("java.class.path"),
                                       ServiceHost.class.getName(), file.getPath()).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Blocks until the server prints a line starting with "Server " or its output ends,
        // echoing the lines before it.
        for (String line = out.readLine(); line != null && !line.startsWith("Server "); line = out.readLine())
            System.out.println(line);
        // Keeps reading the rest of the output so a full pipe cannot stall the child; as a daemon
        // it does not keep the JVM alive.
        Thread drain = new Thread() {
            public void run()
            {
                try {
                    while (out.readLine() != null)
                        ;
                }
                catch (java.io.IOException e) {
                }
            }
        };
        drain.setDaemon(true);
        drain.start();
        return p;
    }

    private static int resolvedPort(String name) throws Exception
    {
        // The port in the IOR of the resolved object: 1111 when A's binding answered, 2222 when
        // B's did.
        return new IOREditor(s_client.object_to_string(s_context.resolve_str(name))).getPort();
    }

    @BeforeClass
    public static void start() throws Exception
    {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
        // The initializer is named in the property's key, and the value is unused, hence empty.
        p.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + FailoverInterceptorInit.class.getName(), "");
        p.setProperty("com.sun.corba.ee.transport.ORBIIOPPrimaryToContactInfoClass", FailoverPrimaryToContactInfo.class.getName());
        // Created first because startServer builds references with it.
        s_client = ORB.init(new String[0], p);

        final int corbalocA = freePort();
        final int corbalocB = freePort();
        s_a = startServer(freePort(), corbalocA, 1111);
        s_b = startServer(freePort(), corbalocB, 2222);
        // B's corbaloc server is the application's failover name server.
        String refs = "<distributed application-name='app' name-server-host='127.0.0.1' name-server-port='" + corbalocB + "'/>";
        // Constructed only to register B's host and port for app; the instance is then dropped.
        new ProprietaryEJBReferenceGroup(DomUtils.parseString(refs));
        s_context = new NamingContextLocator(s_client).getNamingContext("127.0.0.1", corbalocA, "app");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        s_a.destroy();
        s_b.destroy();
        s_client.destroy();
    }

    /** An object key that holds another serialized object between its tokens is refused unread. */
    @Test(expected = InvalidClassException.class)
    public void objectKeyWithAnotherObjectIsRefused() throws Exception
    {
        // The key is the HP< token, a serialized Date, then >HP; extract must refuse it with
        // InvalidClassException.
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        key.write("HP<".getBytes());
        ObjectOutputStream out = new ObjectOutputStream(key);
        out.writeObject(new Date());
        out.flush();
        key.write(">HP".getBytes());
        HPObjectID.extract(key.toByteArray());
    }

    /** A failover whose thread is interrupted leaves the application's lock usable by the next. */
    @Test
    public void interruptedFailoverLeavesTheLockUsable() throws Exception
    {
        final FailoverClientSupport support = new FailoverClientSupport();
        final String ior = s_client.object_to_string(s_context);
        // The flag is set before the call, so any blocking wait inside it is interrupted; an
        // InterruptedIOException is accepted, and so is a normal return.
        Thread.currentThread().interrupt();
        try {
            support.getReplacementForFailedIOR(ior);
        }
        catch (InterruptedIOException e) {
        }
        // Runs on a new thread without the flag; a non-null IOR within 30 seconds shows the lock
        // was released.
        FutureTask<String> next = new FutureTask<String>(() -> support.getReplacementForFailedIOR(ior));
        Thread t = new Thread(next);
        t.setDaemon(true);
        t.start();
        assertNotNull(next.get(30, TimeUnit.SECONDS));
    }

    @Test
    public void liveServerUserExceptionStaysWithServer() throws Exception
    {
        try {
            // NotFound is a user exception from a live A, so it reaches the caller and is not
            // treated as a failure.
            s_context.resolve_str("missing");
            fail("NotFound expected");
        }
        catch (NotFound e) {
        }
        assertEquals(1111, resolvedPort("x"));
    }

    @Test
    public void stoppedServerFailsOverToSecond() throws Exception
    {
        assertEquals(1111, resolvedPort("x"));
        // waitFor makes sure A is gone before the next lookup.
        s_a.destroy();
        s_a.waitFor();
        // Resolved through B after failover; the second lookup shows later calls keep going to B.
        assertEquals(2222, resolvedPort("x"));
        assertEquals(2222, resolvedPort("x"));
    }
}
