/*
 * Starts a server in this JVM through ServiceHost, with an ORB that runs ORBInitializerImpl. It
 * activates a DSI servant that echoes what the server's EjbCtxCurrent received, together with the
 * request's ServerSubject. Two client ORBs call it over DII: one runs the same initializer and one
 * does not. A test sets data on the client ORB's EjbCtxCurrent before a call and then compares the
 * servant's "received|subject" answer. All tests share the static fields, so start must run before
 * any test, and stop destroys both clients before stopping the host.
 */
package com.hp.mwlabs.j2ee.corba.interceptors.requestcontext;

import static org.junit.Assert.assertEquals;

import com.hp.mw.csf.ServiceHost;
import com.hp.mwlabs.common.util.corba.ORBHolder;
import com.hp.mwlabs.j2ee.corba.interceptors.requestcontext.CurrentPackage.NoContext;
import com.hp.mwlabs.j2ee.security.ServerSubject;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.TCKind;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * A server started from a configuration whose ORB loads ORBInitializerImpl ("server"), called by
 * client ORBs with and without the initializer ("client").
 */
public class RequestContextTest
{
    /**
     * The standard ORB property key registers an initializer by the class name after the prefix;
     * only the key matters, so the value is set to the empty string wherever it is used.
     */
    private static final String INITIALIZER =
        "org.omg.PortableInterceptor.ORBInitializerClass." + ORBInitializerImpl.class.getName();
    private static ServiceHost s_host;
    /**
     * Stringified reference to the WhoServant, used by who for every call from either client.
     */
    private static String s_ior;
    private static ORB s_client;
    private static ORB s_plainClient;

    /** Answers "who" with the received data and the request's subject. */
    static class WhoServant extends DynamicImplementation
    {
        /**
         * Answers every operation on this object the same way: the operation name is never read,
         * so the "who" that clients send is not checked.
         */
        public void invoke(ServerRequest request)
        {
            ORB orb = ORBHolder.getORB();
            // DSI needs the argument list set before set_result; an empty list fits because
            // callers send no parameters.
            request.arguments(orb.create_list(0));
            String received;
            // No context yields "none", and any other failure yields its own text, so a failing
            // lookup shows up in the assertion message instead of as a server error.
            try {
                received = CurrentHelper.narrow(orb.resolve_initial_references("EjbCtxCurrent")).getReceivedData();
            }
            catch (NoContext e) {
                received = "none";
            }
            catch (Exception e) {
                received = e.toString();
            }
            Any result = orb.create_any();
            // String concatenation turns a null subject into "null", which the tests expect when
            // no identity arrived.
            result.insert_string(received + "|" + ServerSubject.getSubject());
            request.set_result(result);
        }

        public String[] _all_interfaces(POA poa, byte[] id)
        {
            // servant_to_reference takes the reference's type id from this repository id.
            return new String[] { "IDL:test/Who:1.0" };
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        int port;
        // Binding port 0 makes the OS choose a free port; the socket is closed before the port is
        // given to the server ORB as its persistent port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File file = File.createTempFile("server", ".xml");
        file.deleteOnExit();
        try (FileWriter w = new FileWriter(file)) {
            w.write("<server><service name='orb' class='com.hp.mw.services.orb.ORBServiceImpl'><orb>"
                    + "<property name='org.omg.CORBA.ORBClass' value='com.sun.corba.ee.impl.orb.ORBImpl'/>"
                    + "<property name='org.omg.CORBA.ORBServerId' value='1'/>"
                    + "<property name='com.sun.corba.ee.ORBServerHost' value='127.0.0.1'/>"
                    + "<property name='com.sun.corba.ee.POA.ORBPersistentServerPort' value='" + port + "'/>"
                    + "<property name='" + INITIALIZER + "' value=''/>"
                    + "<argument value='server'/></orb></service></server>");
        }
        s_host = new ServiceHost(file);
        s_host.start();
        // The servant is activated on the root POA of the ORB that ORBHolder returns after the
        // host has started, and its stringified reference is kept for the clients.
        ORB orb = ORBHolder.getORB();
        POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        s_ior = orb.object_to_string(root.servant_to_reference(new WhoServant()));

        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
        // The plain client is built before the initializer property is added to p, so only
        // s_client is configured with ORBInitializerImpl.
        s_plainClient = ORB.init(new String[0], p);
        p.setProperty(INITIALIZER, "");
        s_client = ORB.init(new String[] { "client" }, p);
    }

    @AfterClass
    public static void stop()
    {
        s_client.destroy();
        s_plainClient.destroy();
        s_host.stop();
    }

    private static String who(ORB client)
    {
        // A DII request to "who" with a string return type; the answer is the servant's
        // "received|subject" string.
        Request request = client.string_to_object(s_ior)._request("who");
        request.set_return_type(client.get_primitive_tc(TCKind.tk_string));
        request.invoke();
        return request.return_value().extract_string();
    }

    private static Current current() throws Exception
    {
        return CurrentHelper.narrow(s_client.resolve_initial_references("EjbCtxCurrent"));
    }

    @Test
    public void localDataReachesServant() throws Exception
    {
        current().setLocalData("alice");
        assertEquals("alice", current().getLocalData());
        // Both halves equal the local data, so the value set on the client's current becomes both
        // the received data and the subject on the server.
        assertEquals("alice|alice", who(s_client));
    }

    @Test
    public void noDataArrivesAsNoIdentity() throws Exception
    {
        // A one-element array lets the anonymous thread hand its answer back; join makes the write
        // visible before the assertion.
        final String[] answer = new String[1];
        // A fresh thread: its slot holds nothing.
        Thread t = new Thread() {
            public void run()
            {
                answer[0] = who(s_client);
            }
        };
        t.start();
        t.join();
        // With nothing in the slot, the servant gets the data "_" and no subject, not the
        // NoContext path that would give "none".
        assertEquals("_|null", answer[0]);
    }

    @Test(expected = NoContext.class)
    public void emptySlotRaisesNoContext() throws Exception
    {
        // The exception is caught on the other thread and rethrown here, so the test sees it. If
        // getLocalData returns normally, raised[0] stays null, throwing null raises
        // NullPointerException, and the test fails because it expects NoContext.
        final Exception[] raised = new Exception[1];
        Thread t = new Thread() {
            public void run()
            {
                try {
                    current().getLocalData();
                }
                catch (Exception e) {
                    raised[0] = e;
                }
            }
        };
        t.start();
        t.join();
        throw raised[0];
    }

    @Test
    public void callWithoutContextSeesNoPreviousIdentity() throws Exception
    {
        // Calls alternate twenty times between the client with context and the plain client. Each
        // plain call must arrive with no data and no subject, so no identity is left over from the
        // previous "bob" call on the server side.
        for (int i = 0; i < 20; i++) {
            current().setLocalData("bob");
            assertEquals("bob|bob", who(s_client));
            assertEquals("none|null", who(s_plainClient));
        }
    }
}
