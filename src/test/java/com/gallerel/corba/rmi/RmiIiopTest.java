/*
 * Tests RMI-IIOP end to end between two ORBs. Class setup compiles the generated stub and tie of
 * the sample interface into the test classes, starts a service host whose ORB listens on a free
 * loopback port, and makes a separate client ORB in the same JVM. Most tests export a servant on
 * the server ORB, turn its stub into an IOR string and narrow that string on the client ORB, so
 * calls really cross ORBs. Other tests cover stub equality, unexport, narrowing to a
 * super-interface, tie lookup, stub class loaders, tie release, codebase requests and stub
 * download in a child JVM.
 */
package com.gallerel.corba.rmi;

import static org.junit.Assert.*;

import com.gallerel.gnippam.Main;
import com.gallerel.gnippam.sample.Adder;
import com.gallerel.gnippam.sample.Calc;
import com.gallerel.gnippam.sample.CalcException;
import com.gallerel.gnippam.sample.CalcImpl;

import com.hp.mw.csf.ServiceHost;
import com.hp.mwlabs.common.util.corba.ORBHolder;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import javax.rmi.PortableRemoteObject;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;

public class RmiIiopTest {

    /**
     * Static fields shared by every test; generateAndStart sets them once and stop tears them
     * down.
     */
    static ServiceHost host;
    static ORB serverOrb;
    static ORB clientOrb;

    static ORB newOrb() throws Exception {
        Properties props = new Properties();
        props.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
        return ORB.init(new String[0], props);
    }

    /**
     * Generates stub and tie of a remote interface and compiles them into the test classes, where
     * the tree's RMI-IIOP delegates look for them.
     */
    public static void compileStubAndTie(Class remote) throws Exception {
        // The stub and tie are compiled into the directory this test class was loaded from, so the
        // test class loader finds them. Their sources go to a fresh temporary directory.
        compileStubAndTie(remote, Files.createTempDirectory("gnippam").toFile(),
            new File(RmiIiopTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    }

    /**
     * Generates stub and tie into src and compiles them, with any sources already beside them,
     * into classes.
     */
    static void compileStubAndTie(Class remote, File src, File classes) throws Exception {
        new Main().generate(true, "skel.bind", src.getPath(), remote);
        File pkg = new File(src, remote.getPackage().getName().replace('.', '/'));
        // Every file in the package directory is compiled, so sources already placed beside the
        // generated ones are compiled with them, as the application-servant test relies on.
        String[] names = pkg.list();
        String[] args = new String[names.length + 4];
        // -proc:none turns off annotation processing. An exit code other than 0 means a compile
        // error and fails the caller.
        args[0] = "-proc:none";
        args[1] = "-nowarn";
        args[2] = "-d";
        args[3] = classes.getPath();
        for (int i = 0; i < names.length; i++)
            args[i + 4] = new File(pkg, names[i]).getPath();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
    }

    /**
     * Compiles stub and tie of the sample interface, then starts the server's ORB service, which
     * hands its ORB to ORBHolder.
     */
    @BeforeClass
    public static void generateAndStart() throws Exception {
        compileStubAndTie(Calc.class);

        int port;
        // Binding port 0 picks a port that is free at that moment. The socket is closed before the
        // ORB is given the number as its persistent server port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File file = File.createTempFile("server", ".xml");
        file.deleteOnExit();
        try (FileWriter w = new FileWriter(file)) {
            w.write("<server name='rmi'><service name='orb' class='com.hp.mw.services.orb.ORBServiceImpl'><orb>"
                    + "<property name='org.omg.CORBA.ORBServerId' value='1'/>"
                    + "<property name='com.sun.corba.ee.ORBServerHost' value='127.0.0.1'/>"
                    + "<property name='com.sun.corba.ee.POA.ORBPersistentServerPort' value='" + port + "'/>"
                    + "</orb></service></server>");
        }
        host = new ServiceHost(file);
        host.start();
        // Only after start does ORBHolder hold the server ORB, so this read has to follow
        // host.start().
        serverOrb = ORBHolder.getORB();
        clientOrb = newOrb();
    }

    @AfterClass
    public static void stop() {
        // The client ORB is destroyed before the host stops the server ORB.
        clientOrb.destroy();
        host.stop();
    }

    static Calc export(Calc impl) throws Exception {
        // exportObject registers the servant's tie. The stub is stringified on the server ORB and
        // read back on the client ORB, and narrow then makes a typed stub, so the returned stub
        // talks to the server only through the IOR.
        PortableRemoteObject.exportObject(impl);
        String ior = serverOrb.object_to_string((org.omg.CORBA.Object) PortableRemoteObject.toStub(impl));
        return (Calc) PortableRemoteObject.narrow(clientOrb.string_to_object(ior), Calc.class);
    }

    @Test
    public void roundTrip() throws Exception {
        Calc calc = export(new CalcImpl());
        // The class name shows that the generated stub in the interface's package was used.
        assertEquals("com.gallerel.gnippam.sample._Calc_Stub", calc.getClass().getName());
        assertEquals(5, calc.add(2, 3));
        // The sum 2000000000 + 3000000000 = 5000000000 is beyond int range, so this checks that
        // the long overload is chosen and sent as 64 bits.
        assertEquals(5000000000L, calc.add(2000000000L, 3000000000L));
        assertEquals("ab", calc.concat("a", "b"));
        assertArrayEquals(new double[] {2, 4}, calc.scale(new double[] {1, 2}, 2), 0);
        // CalcImpl.in returns true only for these exact values, so a char, byte, short or float
        // garbled on the wire would show as false.
        assertTrue(calc.in('x', (byte) 1, (short) 2, 3.5f));
        calc.check(1);
        try {
            // The declared CalcException reaches the caller as itself, with the server's message.
            calc.check(-1);
            fail();
        } catch (CalcException ex) {
            assertEquals("negative: -1", ex.getMessage());
        }
        try {
            // The undeclared IllegalStateException thrown for 0 comes back as a RemoteException
            // whose cause carries its message.
            calc.check(0);
            fail();
        } catch (java.rmi.RemoteException ex) {
            assertEquals("zero", ex.getCause().getMessage());
        }
    }

    @Test
    public void stubEquality() throws Exception {
        CalcImpl impl = new CalcImpl();
        Calc one = export(impl);
        // A second stub for the same servant, from a fresh IOR, is a distinct object yet equal
        // with the same hash. A stub for another servant is not equal.
        String ior = serverOrb.object_to_string((org.omg.CORBA.Object) PortableRemoteObject.toStub(impl));
        Calc two = (Calc) PortableRemoteObject.narrow(clientOrb.string_to_object(ior), Calc.class);
        Calc other = export(new CalcImpl());
        assertNotSame(one, two);
        assertEquals(one, two);
        assertEquals(one.hashCode(), two.hashCode());
        assertFalse(one.equals(other));
    }

    @Test
    public void unexportedObjectIsUnreachable() throws Exception {
        CalcImpl impl = new CalcImpl();
        Calc calc = export(impl);
        assertEquals(3, calc.add(1, 2));
        // After unexport the server no longer knows the object, so the old stub's next call fails
        // with NoSuchObjectException.
        PortableRemoteObject.unexportObject(impl);
        try {
            calc.add(1, 2);
            fail();
        } catch (java.rmi.NoSuchObjectException ex) {
        }
    }

    @Test
    public void narrowToSuperInterfaceUsesTypeIdOfIor() throws Exception {
        CalcImpl impl = new CalcImpl();
        PortableRemoteObject.exportObject(impl);
        String ior = serverOrb.object_to_string((org.omg.CORBA.Object) PortableRemoteObject.toStub(impl));
        // No stub is generated for Adder, yet narrowing to it gives an object that is a Calc,
        // because the type id in the IOR names Calc.
        Adder adder = (Adder) PortableRemoteObject.narrow(clientOrb.string_to_object(ior), Adder.class);
        assertTrue(adder instanceof Calc);
        assertEquals(7, adder.add(3, 4));
    }

    /**
     * A tie of the standard form: a servant that is not itself a Remote.
     */
    public static class PlainTie extends org.omg.PortableServer.Servant implements javax.rmi.CORBA.Tie {
        /**
         * The registered target. _invoke rejects every operation, since this tie only has to be
         * found, not called.
         */
        java.rmi.Remote target;
        public String[] _all_interfaces(org.omg.PortableServer.POA poa, byte[] id) { return new String[] {""}; }
        public org.omg.CORBA.portable.OutputStream _invoke(String op, org.omg.CORBA.portable.InputStream is,
            org.omg.CORBA.portable.ResponseHandler handler) { throw new org.omg.CORBA.BAD_OPERATION(); }
        public org.omg.CORBA.Object thisObject() { return _this_object(serverOrb); }
        public void deactivate() {}
        public ORB orb() { return _orb(); }
        public void orb(ORB orb) {}
        public void setTarget(java.rmi.Remote target) { this.target = target; }
        public java.rmi.Remote getTarget() { return target; }
    }

    /**
     * A stub with an empty id list, which toStub is expected to return for a target whose tie is
     * PlainTie.
     */
    public static class PlainStub extends javax.rmi.CORBA.Stub implements java.rmi.Remote {
        public String[] _ids() { return new String[] {""}; }
    }

    @Test
    public void toStubOfRemoteWithStandardTie() throws Exception {
        java.rmi.Remote impl = new java.rmi.Remote() {};
        // Registering the tie by hand for a plain Remote means toStub must produce the test's
        // PlainStub rather than a generated stub.
        javax.rmi.CORBA.Util.registerTarget(new PlainTie(), impl);
        assertTrue(PortableRemoteObject.toStub(impl) instanceof PlainStub);
    }

    /**
     * A servant whose class, stub and tie only an application's class loader sees.
     */
    @Test
    public void toStubOfApplicationServant() throws Exception {
        // AdderImpl is written and compiled, together with Adder's stub and tie, into a directory
        // that only the new URLClassLoader reads. Adder itself comes from the parent loader, so
        // the cast to Adder works.
        File app = Files.createTempDirectory("app").toFile();
        File pkg = new File(app, "com/gallerel/gnippam/sample");
        pkg.mkdirs();
        Files.writeString(new File(pkg, "AdderImpl.java").toPath(), "package com.gallerel.gnippam.sample;\n"
            + "public class AdderImpl implements Adder { public int add(int a, int b) { return a + b; } }");
        compileStubAndTie(Adder.class, app, app);
        ClassLoader loader = new java.net.URLClassLoader(new java.net.URL[] {app.toURI().toURL()}, getClass().getClassLoader());
        Adder impl = (Adder) loader.loadClass("com.gallerel.gnippam.sample.AdderImpl").getConstructor().newInstance();
        PortableRemoteObject.exportObject(impl);
        Adder stub = (Adder) PortableRemoteObject.toStub(impl);
        // The stub must come from the servant's own loader, because the test class loader cannot
        // see it.
        assertSame(loader, stub.getClass().getClassLoader());
        assertEquals(7, stub.add(3, 4));
    }

    @Test
    public void unexportReleasesTheTie() throws Exception {
        CalcImpl impl = new CalcImpl();
        export(impl);
        // The tie is held only weakly. After unexport the loop runs gc up to 50 times, 20 ms apart
        // (about one second at most), until the reference clears.
        java.lang.ref.WeakReference<Object> ref = new java.lang.ref.WeakReference<Object>(javax.rmi.CORBA.Util.getTie(impl));
        PortableRemoteObject.unexportObject(impl);
        for (int i = 0; i < 50 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(ref.get());
    }

    /**
     * A codebase request served without a class answers a length of 0, which the client reads
     * as no stub.
     */
    @Test
    public void codebaseRequestWithoutClass() throws Exception {
        // The request carries only the stub class name, the form a client sends when it asks for a
        // stub's codebase.
        org.omg.CORBA.portable.OutputStream request = serverOrb.create_output_stream();
        request.write_string("com.gallerel.gnippam.sample._Calc_Stub");
        org.omg.CORBA.portable.OutputStream reply = com.gallerel.gnippam.Util.getStubCodebase(null,
            request.create_input_stream(), new org.omg.CORBA.portable.ResponseHandler() {
                // Replies are built on the server ORB. The exception reply is never expected here,
                // so it returns null.
                public org.omg.CORBA.portable.OutputStream createReply() { return serverOrb.create_output_stream(); }
                public org.omg.CORBA.portable.OutputStream createExceptionReply() { return null; }
            });
        assertEquals(0, reply.create_input_stream().read_long());
    }

    /**
     * Client run in its own JVM, whose class path lacks the generated stub.
     */
    public static class Client {
        /**
         * Runs in the child JVM: it narrows the IOR from args[0] and prints the sum and the class
         * name of the stub's loader.
         */
        public static void main(String[] args) throws Exception {
            ORB orb = newOrb();
            Calc calc = (Calc) PortableRemoteObject.narrow(orb.string_to_object(args[0]), Calc.class);
            System.out.println(calc.add(2, 3) + " " + calc.getClass().getClassLoader().getClass().getName());
        }
    }

    @Test
    public void clientWithoutStubDownloadsIt() throws Exception {
        CalcImpl impl = new CalcImpl();
        PortableRemoteObject.exportObject(impl);
        String ior = serverOrb.object_to_string((org.omg.CORBA.Object) PortableRemoteObject.toStub(impl));

        File classes = new File(Calc.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File client = Files.createTempDirectory("client").toFile();
        // Only the interfaces, the exception and this test's classes are copied. With the test
        // classes directory replaced by this copy in the class path, the child JVM has no
        // _Calc_Stub and must fetch it.
        String[] copied = {"com/gallerel/gnippam/sample/Calc.class", "com/gallerel/gnippam/sample/Adder.class",
            "com/gallerel/gnippam/sample/CalcException.class", "com/gallerel/corba/rmi/RmiIiopTest$Client.class",
            "com/gallerel/corba/rmi/RmiIiopTest.class"};
        for (int i = 0; i < copied.length; i++) {
            File to = new File(client, copied[i]);
            to.getParentFile().mkdirs();
            Files.copy(new File(classes, copied[i]).toPath(), to.toPath());
        }
        String cp = System.getProperty("java.class.path").replace(classes.getPath(), client.getPath());
        // The system properties plug this package's PortableRemoteObject and Stub delegates into
        // the child JVM. Its error output is merged into the output read below.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
            "-Djavax.rmi.CORBA.PortableRemoteObjectClass=" + PortableRemoteObjectDelegateImpl.class.getName(),
            "-Djavax.rmi.CORBA.StubClass=" + StubDelegateImpl.class.getName(),
            Client.class.getName(), ior).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // The child's output is the assertion message, so a failure shows what it printed. The
        // last line must be the sum 5 followed by StubClassLoader, proving the stub was
        // downloaded.
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.endsWith("5 " + com.gallerel.gnippam.StubClassLoader.class.getName() + "\n"));
    }
}
