/*
 * Runs a whole container round trip in one JVM. main starts a ServiceHost from the configuration
 * file and exports a CalcHome whose stringified reference goes to each file the configuration
 * binds as ejb/CalcHome. It then reads the corbaloc port and builds the component's context
 * through J2EEJavaContextFactoryAdapter. Each kind of entry is then looked up and used in turn:
 * the bean, the ORB, the user transaction, the data source, a serialized stub, and two references
 * expected to fail. The reference file is written before the context is built, and the host is
 * stopped in a finally block whatever happens.
 */
package com.hp.mwlabs.j2ee.containers.example;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.csf.ServiceHost;
import com.hp.mwlabs.common.util.corba.ORBHolder;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.deployment.ComponentDescriptor;
import com.hp.mwlabs.j2ee.containers.deployment.EjbReference;
import com.hp.mwlabs.j2ee.containers.deployment.ResourceRef;
import com.hp.mwlabs.j2ee.containers.io.EJBStubReplacement;
import com.hp.mwlabs.j2ee.containers.naming.java.JavaContext;
import com.hp.mwlabs.j2ee.containers.servlet.naming.J2EEJavaContextFactoryAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.naming.NamingException;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.omg.CORBA.ORB;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Plays a container in the server's JVM: starts the server from its configuration, exports a
 * CalcHome over RMI-IIOP to the file its namespace MyApp binds as ejb/CalcHome, builds a
 * component's java:comp context through the adapter and looks its entries up.
 *
 * Usage: java ... com.hp.mwlabs.j2ee.containers.example.ContainerExample conf/server.xml
 */
public class ContainerExample
{
    /**
     * The remote object. The served ORB ties and stubs it by reflection.
     */
    public static class CalcHomeImpl extends PortableRemoteObject implements CalcHome
    {
        /**
         * Empty body: exporting is left to the PortableRemoteObject constructor, which can throw
         * RemoteException, hence the throws clause.
         */
        public CalcHomeImpl() throws RemoteException
        {
        }

        public int add(int a, int b)
        {
            return a + b;
        }

        /**
         * The EJBHome operations other than add are not supported: each throws RemoteException
         * with a short message, which a client calling over IIOP receives as a remote failure.
         */
        public EJBMetaData getEJBMetaData() throws RemoteException
        {
            throw new RemoteException( "no meta data" );
        }

        public HomeHandle getHomeHandle() throws RemoteException
        {
            throw new RemoteException( "no home handle" );
        }

        public void remove(Handle handle) throws RemoteException
        {
            throw new RemoteException( "nothing to remove" );
        }

        public void remove(Object primaryKey) throws RemoteException
        {
            throw new RemoteException( "nothing to remove" );
        }
    }

    /**
     * Exports a CalcHome on the server's ORB and writes its reference to the file that the
     * configuration binds as ejb/CalcHome of MyApp.
     */
    public static void exportCalcHome(Document configuration) throws Exception
    {
        ORB orb = ORBHolder.getORB();
        CalcHomeImpl home = new CalcHomeImpl();
        // Connects the object's tie to the server's ORB, so the stub obtained below can be
        // stringified by that ORB.
        Util.getTie( home ).orb( orb );
        // Every bind element in the document is checked, whatever application encloses it. Each
        // one with path ejb/CalcHome gets the reference, so no match writes nothing and two
        // matches write two files.
        NodeList binds = configuration.getElementsByTagName( "bind" );
        for (int i = 0; i < binds.getLength(); i++)
        {
            Element bind = (Element) binds.item( i );
            if (bind.getAttribute( "path" ).equals( "ejb/CalcHome" ))
            {
                // FileWriter replaces the file's previous contents with the single IOR string from
                // object_to_string.
                FileWriter writer = new FileWriter( bind.getAttribute( "file" ) );
                writer.write( orb.object_to_string( (org.omg.CORBA.Object) PortableRemoteObject.toStub( home ) ) );
                writer.close();
            }
        }
    }

    /**
     * The component: ejb/Calc (home and remote), ejb/NoHome (no interfaces), ejb/Unmapped (no
     * advertised name) and the data source jdbc/H2DS.
     */
    public static JavaContext createComponentContext(String nameServerPort, UserTransaction userTransaction)
            throws Exception
    {
        ComponentDescriptor component = new ComponentDescriptor();
        // Both names get the same home and remote interfaces. They differ only in the proprietary
        // map below, where only ejb/Calc is given an advertised name.
        String[] names = { "ejb/Calc", "ejb/Unmapped" };
        for (int i = 0; i < names.length; i++)
        {
            EjbReference ejbRef = new EjbReference( names[i] );
            ejbRef.setHome( CalcHome.class.getName() );
            ejbRef.setRemote( "com.hp.mwlabs.j2ee.containers.example.Calc" );
            component.addEjbRef( ejbRef );
        }
        // Neither home nor remote is set here; main expects the lookup of this reference to fail.
        component.addEjbRef( new EjbReference( "ejb/NoHome" ) );
        component.addResourceRef( new ResourceRef( "jdbc/H2DS", "javax.sql.DataSource", "Application" ) );

        // Names the application and a name server on localhost and maps only ejb/Calc to
        // ejb/CalcHome. The port is spliced in as text, so port 2809 gives
        // name-server-port='2809'.
        String proprietaryRefs = "<distributed application-name='MyApp' name-server-host='localhost' name-server-port='"
                + nameServerPort + "'><ejb-ref-map ejb-ref-name='ejb/Calc' advertised-name='ejb/CalcHome'/></distributed>";
        return new J2EEJavaContextFactoryAdapter().createContext( component, DomUtils.parseString( proprietaryRefs ),
                new Application( "MyApp", "1" ), userTransaction );
    }

    public static void main(String[] args) throws Exception
    {
        // Exits with status 2 unless exactly one argument, the configuration file, is given.
        if (args.length != 1)
        {
            System.err.println( "Usage: java " + ContainerExample.class.getName() + " <server.xml>" );
            System.exit( 2 );
        }
        File file = new File( args[0] );
        Document configuration = DomUtils.parseDocument( file );
        ServiceHost host = new ServiceHost( file );
        try
        {
            // stop in the finally block runs even when start or any later step throws.
            host.start();
            exportCalcHome( configuration );
            // Takes the text of the first port element inside the first corbaloc element, trimmed.
            // A configuration lacking either element makes item(0) return null, and this line
            // throws NullPointerException.
            String port = ((Element) configuration.getElementsByTagName( "corbaloc" ).item( 0 ))
                    .getElementsByTagName( "port" ).item( 0 ).getTextContent().trim();
            UserTransaction userTransaction = com.arjuna.ats.jta.UserTransaction.userTransaction();
            JavaContext context = createComponentContext( port, userTransaction );

            // The looked-up object is narrowed rather than cast, as an RMI-IIOP stub requires.
            CalcHome calc = (CalcHome) PortableRemoteObject.narrow(
                    context.lookup( "java:comp/env/ejb/Calc" ), CalcHome.class );
            System.out.println( "java:comp/env/ejb/Calc: add(2, 3) = " + calc.add( 2, 3 ) );

            ORB orb = (ORB) context.lookup( "java:comp/ORB" );
            // Uses ==, so this prints true only when the context returns the very same ORB
            // instance.
            System.out.println( "java:comp/ORB is the server's ORB: " + (orb == ORBHolder.getORB()) );

            UserTransaction ut = (UserTransaction) context.lookup( "java:comp/UserTransaction" );
            // The status is read from the server's TransactionManager rather than from ut. It
            // shows whether begin reached that manager: javax.transaction.Status defines 0 as
            // STATUS_ACTIVE.
            TransactionManager tm = (TransactionManager) host.getService( TransactionManager.class );
            ut.begin();
            System.out.println( "java:comp/UserTransaction: begun, status in the server's transaction manager "
                    + tm.getStatus() + " (0 is active)" );
            // Rolled back at once, so no transaction is left open on this thread.
            ut.rollback();

            DataSource ds = (DataSource) context.lookup( "java:comp/env/jdbc/H2DS" );
            Connection connection = ds.getConnection();
            System.out.println( "java:comp/env/jdbc/H2DS: connected to "
                    + connection.getMetaData().getDatabaseProductName() );
            connection.close();

            // The stub is swapped for a serializable replacement, written to bytes and read back.
            // It is then resolved with this class's loader and the same ORB; add(4, 5) printing 9
            // shows the resolved stub still reaches the home.
            Object replacement = EJBStubReplacement.getReplacement( calc, orb );
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream( bytes );
            out.writeObject( replacement );
            out.close();
            Object read = new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ).readObject();
            CalcHome again = (CalcHome) EJBStubReplacement.resolveReplacement( read,
                    ContainerExample.class.getClassLoader(), orb );
            System.out.println( "stub replaced by " + replacement.getClass().getName() + " (" + bytes.size()
                    + " bytes serialized), resolved: add(4, 5) = " + again.add( 4, 5 ) );

            // Each lookup here is expected to throw NamingException, which is printed instead of
            // ending the run.
            String[] failing = { "java:comp/env/ejb/NoHome", "java:comp/env/ejb/Unmapped" };
            for (int i = 0; i < failing.length; i++)
            {
                try
                {
                    context.lookup( failing[i] );
                    System.out.println( failing[i] + ": found" );
                } catch (NamingException e)
                {
                    System.out.println( failing[i] + ": " + e );
                }
            }
        } finally
        {
            host.stop();
        }
        // Reached only after a normal run: an exception from the try block leaves main before this
        // line.
        System.exit( 0 );
    }
}
