/*
 * Runs the naming server with the chosen services from conf/server.xml, through ServiceHost, on
 * free ports. The test's own ORB serves a Calc object bound under MyApp, and every lookup is
 * proved by calling doubleThis(21) and expecting 42. Tests cover corbaloc access for each GIOP
 * version, read-only contexts and missing names, listing with iterators, stringified names,
 * reconfiguration, concurrent first resolves, JNDI lookups, EJB-home references and a broker in
 * front of the corbaloc port. Tests that reconfigure add namespaces to the shared s_conf file, so
 * their changes stay for later tests; startServer must run first and stopServer ends both the host
 * and the test ORB.
 */
package com.hp.mwlabs.j2ee.corba.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mw.as.lbb.Application;
import com.hp.mw.csf.ServiceHost;
import com.hp.mwlabs.as.lbb.Broker;
import com.hp.mwlabs.j2ee.corba.corbaloc.CorbalocClient;
import com.hp.mwlabs.j2ee.corba.corbaloc.CorbalocToSapphireAdapter;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactoryBuilder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * The naming server as conf/server.xml runs it (ORB, corbaloc responder, namespace container,
 * naming service, reference resolver, EJB-home provider), on free ports, with the namespace
 * MyApp binding ejb/Calc, ejb/sub/Other and top to a DummyObject served by this test's ORB.
 */
public class COSNamingServiceTest {

    /**
     * Regex alternation of service names; startServer keeps only the services whose name matches
     * one of these exactly.
     */
    private static final String SERVICES =
        "orb|reference-resolver|corbaloc|namespaces|naming|cos-naming-resource-provider";

    private static ServiceHost s_host;
    private static File s_conf;
    private static ORB s_orb;
    private static int s_corbalocPort;
    private static org.omg.CORBA.Object s_calc;

    /**
     * The servant every binding points to; doubleThis(21) returns 42, which every lookup test
     * expects.
     */
    static class Calc extends DummyObjectPOA {
        public int doubleThis(int x) {
            return 2 * x;
        }

        public String getMessage() {
            return "calc";
        }

        public void shutDownServer() {
        }
    }

    /**
     * Binds to port 0 to get a port the OS reports free, then closes the socket so the server can
     * take it.
     */
    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
        properties.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
        // The test's own ORB hosts Calc; its POA manager is activated so calls that the naming
        // server hands back to clients reach the servant.
        s_orb = ORB.init(new String[0], properties);
        POA rootPOA = POAHelper.narrow(s_orb.resolve_initial_references("RootPOA"));
        rootPOA.the_POAManager().activate();
        s_calc = rootPOA.servant_to_reference(new Calc());
        File ior = File.createTempFile("calc", ".ior");
        ior.deleteOnExit();
        // The IOR file is what the file-based binds in the rewritten MyApp namespace read.
        Files.write(ior.toPath(), s_orb.object_to_string(s_calc).getBytes());

        // conf/server.xml's services of this job, with free ports and MyApp bound to the DummyObject
        s_corbalocPort = freePort();
        // The first replaceAll removes each service element whose name is not in SERVICES; the
        // negative lookahead needs the name followed by a quote, so "orbX" is not kept for "orb".
        // For example, a self-closing service named jms is removed and naming is kept, and (?s)
        // lets a body span lines up to the nearest </service>. Every <port> element then gets the
        // corbaloc port, and the persistent server port gets another free port. The MyApp
        // namespace is replaced by two file binds and one ref bind.
        String xml = new String(Files.readAllBytes(new File("conf/server.xml").toPath()))
            .replaceAll("(?s)<service name=\"(?!(" + SERVICES + ")\")[^>]*?(/>|>.*?</service>)", "")
            .replaceAll("<port>\\d+</port>", "<port>" + s_corbalocPort + "</port>")
            .replaceAll("(ORBPersistentServerPort\" value=\")\\d+", "$1" + freePort())
            .replaceAll("(?s)<namespace name=\"MyApp\">.*?</namespace>",
                "<namespace name=\"MyApp\"><bind path=\"ejb/Calc\" file=\"" + ior + "\"/>"
                + "<bind path=\"ejb/sub/Other\" file=\"" + ior + "\"/>"
                + "<bind path=\"top\" ref=\"" + s_orb.object_to_string(s_calc) + "\"/></namespace>");
        s_conf = File.createTempFile("server", ".xml");
        s_conf.deleteOnExit();
        Files.write(s_conf.toPath(), xml.getBytes());
        s_host = new ServiceHost(s_conf);
        s_host.start();
    }

    @AfterClass
    public static void stopServer() {
        s_host.stop();
        s_orb.destroy();
    }

    /**
     * The corbaloc key is the namespace name, e.g. "corbaloc:iiop:1.2@localhost:<port>/MyApp"
     * reaches MyApp's root context.
     */
    private static NamingContextExt resolveCorbaloc(String version, String key) {
        return NamingContextExtHelper.narrow(s_orb.string_to_object(
            "corbaloc:iiop:" + version + "@localhost:" + s_corbalocPort + "/" + key));
    }

    private static int callCalc(org.omg.CORBA.Object object) {
        return DummyObjectHelper.narrow(object).doubleThis(21);
    }

    @Test
    public void namingServerResolvesThroughCorbalocOfEachVersion() throws Exception {
        // The same lookups run for GIOP 1.0, 1.1 and 1.2, so the corbaloc responder must answer
        // each version.
        for (String version : new String[] { "1.0", "1.1", "1.2" }) {
            NamingContextExt root = resolveCorbaloc(version, "MyApp");
            assertEquals(42, callCalc(root.resolve_str("ejb/Calc")));

            // Resolving the intermediate "ejb" must give a context that can be narrowed and then
            // resolves relative names, including a nested one parsed by to_name.
            NamingContextExt ejb = NamingContextExtHelper.narrow(root.resolve_str("ejb"));
            assertEquals(42, callCalc(ejb.resolve_str("Calc")));
            assertEquals(42, callCalc(ejb.resolve(ejb.to_name("sub/Other"))));
        }
    }

    @Test
    public void namingServerIsReadOnlyAndReportsMissingNames() throws Exception {
        NamingContextExt root = resolveCorbaloc("1.2", "MyApp");
        try {
            // The namespace is served read-only: a bind is refused with NO_PERMISSION rather than
            // stored.
            root.bind(root.to_name("new"), s_calc);
            fail("bind was accepted");
        } catch (NO_PERMISSION e) {
        }
        try {
            root.resolve_str("ejb/Missing");
            fail("a missing name was resolved");
        } catch (NotFound e) {
        }
    }

    @Test
    public void unknownCorbalocKeyIsRefused() throws Exception {
        try {
            // An unknown key fails with OBJECT_NOT_EXIST once the reference is used, while the
            // plain corbaloc client gets an IOException whose message names the key.
            resolveCorbaloc("1.2", "NoSuchApp").resolve_str("ejb/Calc");
            fail("a key that names no namespace was resolved");
        } catch (OBJECT_NOT_EXIST e) {
        }
        try {
            new CorbalocClient("localhost", s_corbalocPort).getIORForKey("NoSuchApp".getBytes());
            fail("the corbaloc client found a key that names no namespace");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("NoSuchApp"));
        }
    }

    @Test
    public void listPagesPastTheFirstBatchThroughTheIterator() throws Exception {
        NamingContextExt root = resolveCorbaloc("1.2", "MyApp");
        BindingListHolder list = new BindingListHolder();
        BindingIteratorHolder iterator = new BindingIteratorHolder();
        // MyApp's root holds two bindings, ejb (a context) and top (an object). Asking for one
        // returns ejb in the list and the rest through the iterator.
        root.list(1, list, iterator);
        assertEquals(1, list.value.length);
        assertEquals("ejb", list.value[0].binding_name[0].id);
        assertEquals(BindingType.ncontext, list.value[0].binding_type);

        BindingListHolder next = new BindingListHolder();
        // next_n returns true with top, then false once nothing is left, and after destroy the
        // iterator object no longer exists.
        assertTrue(iterator.value.next_n(5, next));
        assertEquals("top", next.value[0].binding_name[0].id);
        assertEquals(BindingType.nobject, next.value[0].binding_type);
        assertFalse(iterator.value.next_n(5, next));
        iterator.value.destroy();
        try {
            iterator.value.next_n(1, next);
            fail("a destroyed iterator answered");
        } catch (OBJECT_NOT_EXIST e) {
        }

        // When the requested count covers all bindings, both come back in the list and no iterator
        // is returned.
        root.list(10, list, iterator);
        assertEquals(2, list.value.length);
        assertNull(iterator.value);
    }

    @Test
    public void stringifiedNamesAndTheirEscapes() throws Exception {
        NamingContextExt root = resolveCorbaloc("1.2", "MyApp");
        // A backslash escapes '/' and '.', so "a\/b.k/c\.d" gives id "a/b" with kind "k", then id
        // "c.d" with an empty kind. "x.y.z" has two unescaped dots in one component and is
        // invalid.
        NameComponent[] name = root.to_name("a\\/b.k/c\\.d");
        assertEquals(2, name.length);
        assertEquals("a/b", name[0].id);
        assertEquals("k", name[0].kind);
        assertEquals("c.d", name[1].id);
        assertEquals("", name[1].kind);
        try {
            root.to_name("x.y.z");
            fail("two kind separators were accepted");
        } catch (InvalidName e) {
        }
        // to_url escapes the space as %20 and the non-ASCII character as %e9, keeps '/', and joins
        // address and name with '#'.
        assertEquals("corbaloc::h:1#a%20b/%e9", root.to_url("corbaloc::h:1", "a b/\u00e9"));
    }

    @Test
    public void nameEndingInAnEscapeIsInvalid() throws Exception {
        try {
            // The Java literal is ejb followed by a single backslash, so the escape has nothing
            // after it.
            resolveCorbaloc("1.2", "MyApp").to_name("ejb\\");
            fail("a name ending in an escape was parsed");
        } catch (InvalidName e) {
        }
    }

    @Test
    public void dummyObjectInsertedIntoAnAnyIsExtracted() throws Exception {
        Any any = s_orb.create_any();
        // The round trip through an Any must give back a reference that can still be called.
        DummyObjectHelper.insert(any, DummyObjectHelper.narrow(s_calc));
        assertEquals(42, callCalc(DummyObjectHelper.extract(any)));
    }

    @Test
    public void nameSpaceAddedToTheConfigurationAfterStartIsServed() throws Exception {
        // A namespace added to the file and applied with reconfigure is served under its own
        // corbaloc key without restarting the host.
        String xml = new String(Files.readAllBytes(s_conf.toPath())).replace("</namespaces>",
            "<namespace name=\"Later\"><bind path=\"obj\" ref=\"" + s_orb.object_to_string(s_calc)
            + "\"/></namespace></namespaces>");
        Files.write(s_conf.toPath(), xml.getBytes());
        s_host.reconfigure(s_conf);
        assertEquals(42, callCalc(resolveCorbaloc("1.2", "Later").resolve_str("obj")));
    }

    /**
     * Eight threads resolve a nested name whose context nobody has resolved yet, at once, in each
     * of forty rounds; a context constructed twice fails its activation (UNKNOWN).
     */
    @Test
    public void concurrentFirstResolvesOfANestedNameSucceed() throws Exception {
        StringBuffer binds = new StringBuffer();
        // Forty bindings r0/obj to r39/obj, so each round resolves a nested context that no
        // earlier round has touched.
        for (int round = 0; round < 40; round++)
            binds.append("<bind path=\"r" + round + "/obj\" ref=\"" + s_orb.object_to_string(s_calc) + "\"/>");
        String xml = new String(Files.readAllBytes(s_conf.toPath())).replace("</namespaces>",
            "<namespace name=\"Race\">" + binds + "</namespace></namespaces>");
        Files.write(s_conf.toPath(), xml.getBytes());
        s_host.reconfigure(s_conf);
        final NamingContextExt root = resolveCorbaloc("1.2", "Race");
        // The pool has exactly eight threads, as many as the barrier's parties; with fewer, the
        // awaiting tasks would block every thread and the barrier would never trip.
        ExecutorService threads = Executors.newFixedThreadPool(8);
        try {
            for (int round = 0; round < 40; round++) {
                final String name = "r" + round + "/obj";
                final CyclicBarrier barrier = new CyclicBarrier(8);
                List results = new ArrayList();
                for (int i = 0; i < 8; i++)
                    results.add(threads.submit(new Callable() {
                        public Object call() throws Exception {
                            // The barrier holds all eight tasks until the last arrives, so their
                            // first resolves of the round's context run at once.
                            barrier.await();
                            return root.resolve_str(name);
                        }
                    }));
                for (int i = 0; i < 8; i++)
                    assertEquals(42, callCalc((org.omg.CORBA.Object) ((Future) results.get(i)).get()));
            }
        } finally {
            threads.shutdown();
        }
    }

    /**
     * In the server's JVM, where the reference resolver is the JNDI object factory builder: looks
     * up ejb/Calc, then java:ejb/sub/Other, calls both, and lists the root and ejb.
     */
    @Test
    public void jndiLooksUpAndListsOverTheNamingServer() throws Exception {
        Hashtable env = new Hashtable();
        // The COSNaming initial context reaches MyApp through corbaloc, and the test's ORB is
        // handed to it so returned references can be called here.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.hp.mw.j2ee.corba.spi.COSNamingContextFactory");
        env.put(Context.PROVIDER_URL, "corbaloc:iiop:1.2@localhost:" + s_corbalocPort + "/MyApp");
        env.put(Context.URL_PKG_PREFIXES, "com.hp.mw.j2ee.corba.spi");
        env.put("java.naming.corba.orb", s_orb);
        Context context = new InitialContext(env);
        assertEquals(42, callCalc((org.omg.CORBA.Object) context.lookup("ejb/Calc")));
        assertEquals(42, callCalc((org.omg.CORBA.Object) context.lookup("java:ejb/sub/Other")));
        StringBuffer result = new StringBuffer();
        for (String name : new String[] { "", "ejb" }) {
            List names = new ArrayList();
            for (NamingEnumeration e = context.list(name); e.hasMore();)
                names.add(((NameClassPair) e.next()).getName());
            result.append(names);
        }
        // Each listing's names are appended in enumeration order: the root gives ejb and top, and
        // ejb gives Calc and sub.
        assertEquals("[ejb, top][Calc, sub]", result.toString());
    }

    @Test
    public void ejbHomeReferenceResolvesInTheServer() throws Exception {
        // The reference names ReferenceResolverService as its factory. Its addresses give the
        // corbaloc host and port, the application (namespace) and the advertised name, which
        // together lead to ejb/Calc.
        Reference reference = new Reference("javax.ejb.EJBHome",
            "com.hp.mwlabs.j2ee.naming.ReferenceResolverService", null);
        reference.add(new StringRefAddr("corbaloc.host.name", "localhost"));
        reference.add(new StringRefAddr("corbaloc.port", String.valueOf(s_corbalocPort)));
        reference.add(new StringRefAddr("j2ee.application.name", "MyApp"));
        reference.add(new StringRefAddr("object.advertised.name", "ejb/Calc"));
        // The host's resolver is obtained as ObjectFactoryBuilder; it builds the factory whose
        // getObjectInstance yields the callable home.
        ObjectFactoryBuilder resolver =
            (ObjectFactoryBuilder) s_host.getService(ObjectFactoryBuilder.class);
        Object home = resolver.createObjectFactory(reference, null).getObjectInstance(reference, null, null, null);
        assertEquals(42, callCalc((org.omg.CORBA.Object) home));
    }

    private static Broker startBroker(int serverPort) throws IOException {
        // The broker listens on the port it is given (0 here) and forwards to the application at
        // serverPort through the corbaloc adapter.
        final Broker broker = new Broker(0, new Application("localhost", serverPort),
            new CorbalocToSapphireAdapter());
        Thread thread = new Thread(new Runnable() {
            public void run() {
                broker.run();
            }
        });
        // Daemon so the blocking run loop cannot keep the JVM alive; close in the test's finally
        // ends each broker.
        thread.setDaemon(true);
        thread.start();
        return broker;
    }

    @Test
    public void corbalocThroughTheBrokerReachesTheNamingServer() throws Exception {
        Broker broker = startBroker(s_corbalocPort);
        // This broker forwards to a port obtained free, so it has no server behind it.
        Broker noServer = startBroker(freePort());
        try {
            NamingContextExt root = NamingContextExtHelper.narrow(s_orb.string_to_object(
                "corbaloc:iiop:1.2@localhost:" + broker.getPort() + "/MyApp"));
            assertEquals(42, callCalc(root.resolve_str("ejb/Calc")));
            assertTrue(new CorbalocClient("localhost", broker.getPort()).getIORForKey("MyApp".getBytes()).length > 0);
            try {
                // _non_existent forces a real call; with no server behind the broker it must fail
                // with COMM_FAILURE.
                s_orb.string_to_object("corbaloc:iiop:1.2@localhost:" + noServer.getPort() + "/MyApp")._non_existent();
                fail("a broker without a server answered");
            } catch (COMM_FAILURE e) {
            }
        } finally {
            broker.close();
            noServer.close();
        }
    }

}
