/*
 * Starts one in-process ServiceHost from a generated configuration holding an ORB, a reference
 * resolver, a corbaloc registry, a MyApp namespace, COS naming, a transaction manager and a
 * connector with an in-memory H2 data source. The tests build java:comp contexts for components
 * and look names up in them. An ejb-ref resolves through the corbaloc port to the exported
 * CalcHome, and a resource-ref resolves to the connector's pooled data source. The UserTransaction
 * and the ORB resolve to the objects given or held. Failing lookups and a serialized stub
 * replacement are covered too.
 */
package com.hp.mwlabs.j2ee.containers.servlet.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallerel.corba.rmi.RmiIiopTest;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.csf.ServiceHost;
import com.hp.mwlabs.common.util.corba.ORBHolder;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.deployment.ComponentDescriptor;
import com.hp.mwlabs.j2ee.containers.deployment.ResourceRef;
import com.hp.mwlabs.j2ee.containers.example.CalcHome;
import com.hp.mwlabs.j2ee.containers.example.ContainerExample;
import com.hp.mwlabs.j2ee.containers.io.EJBStubReplacement;
import com.hp.mwlabs.j2ee.containers.naming.java.JavaContext;
import com.hp.mwlabs.j2ee.naming.ReferenceResolverService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.sql.Connection;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;

/**
 * A component's java:comp context built by the adapter in a server started from its configuration.
 */
public class J2EEJavaContextFactoryAdapterTest
{
    /**
     * Shared by every test; it is started once before them and stopped after them.
     */
    private static ServiceHost s_host;
    /**
     * The corbaloc registry's port, passed to ContainerExample so that component contexts resolve
     * ejb-refs through this server.
     */
    private static int s_corbalocPort;

    /**
     * Binding port 0 lets the system choose a free port, and the socket is closed on return so the
     * server can bind that port.
     */
    private static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket( 0 ))
        {
            return s.getLocalPort();
        }
    }

    /**
     * The tests' JVM chooses the tree's RMI-IIOP delegates: they need CalcHome's generated stub and
     * tie, compiled beside the tests.
     */
    @BeforeClass
    public static void startServer() throws Exception
    {
        // Runs first, before the server or any lookup needs CalcHome's stub and tie.
        RmiIiopTest.compileStubAndTie( CalcHome.class );

        s_corbalocPort = freePort();
        // Its path is bound as ejb/CalcHome in the MyApp namespace of the configuration below.
        File ior = File.createTempFile( "calc-home", ".ior" );
        ior.deleteOnExit();
        File file = File.createTempFile( "server", ".xml" );
        file.deleteOnExit();
        try (FileWriter w = new FileWriter( file ))
        {
            w.write( "<server name='containers'>"
                    + "<service name='orb' class='com.hp.mw.services.orb.ORBServiceImpl'><orb>"
                    + "<property name='org.omg.CORBA.ORBClass' value='com.sun.corba.ee.impl.orb.ORBImpl'/>"
                    + "<property name='org.omg.CORBA.ORBServerId' value='1'/>"
                    + "<property name='com.sun.corba.ee.ORBServerHost' value='127.0.0.1'/>"
                    + "<property name='com.sun.corba.ee.POA.ORBPersistentServerPort' value='" + freePort() + "'/>"
                    + "</orb></service>"
                    + "<service name='reference-resolver' class='com.hp.mwlabs.j2ee.naming.ReferenceResolverService'><reference-resolver/></service>"
                    + "<service name='corbaloc' class='com.hp.mwlabs.j2ee.corba.corbaloc.CorbalocRegistryService'>"
                    + "<corbaloc><port>" + s_corbalocPort + "</port><host>127.0.0.1</host></corbaloc></service>"
                    + "<service name='namespaces' class='com.hp.mwlabs.as.ejb.NameSpaceContainerService'><namespaces>"
                    + "<namespace name='MyApp'><bind path='ejb/CalcHome' file='" + ior.getPath() + "'/></namespace>"
                    + "</namespaces></service>"
                    + "<service name='naming' class='com.hp.mwlabs.j2ee.corba.naming.COSNamingService'/>"
                    + "<service name='cos-naming-resource-provider' class='com.hp.mwlabs.j2ee.corba.naming.COSNamingResourceProviderService'/>"
                    + "<service name='transaction-manager' class='com.hp.mw.services.transaction.TransactionManagerService'/>"
                    + "<service name='connector' class='com.hp.mwlabs.j2ee.resource.connector.ConnectorService'><connector-service>"
                    + "<datasource datasource-name='MyDS' datasource-type='hp-jdbc-notx'><advertised-name>jdbc/MyDS</advertised-name>"
                    + "<vendor-datasource>org.h2.jdbcx.JdbcDataSource</vendor-datasource>"
                    + "<vendor-datasource-property name='URL' value='jdbc:h2:mem:containers'/></datasource>"
                    + "</connector-service></service>"
                    + "</server>" );
        }
        // The host reads its configuration from the file, so the writer above must be closed
        // first.
        s_host = new ServiceHost( file );
        s_host.start();
        // Runs only after the host has started its services, and reads the same configuration.
        ContainerExample.exportCalcHome( DomUtils.parseDocument( file ) );
    }

    @AfterClass
    public static void stopServer()
    {
        s_host.stop();
    }

    @Test
    public void ejbRefResolvesToTheRemoteObject() throws Exception
    {
        UserTransaction userTransaction = com.arjuna.ats.jta.UserTransaction.userTransaction();
        // The context gets the corbaloc port as a string, plus the UserTransaction it should bind.
        JavaContext context = ContainerExample.createComponentContext( "" + s_corbalocPort, userTransaction );

        // The looked-up object is a CORBA stub, so it is narrowed to CalcHome before use. 2 + 3
        // returning 5 shows that the call reached the exported object.
        CalcHome calc = (CalcHome) PortableRemoteObject.narrow(
                context.lookup( "java:comp/env/ejb/Calc" ), CalcHome.class );
        assertEquals( 5, calc.add( 2, 3 ) );
        // The context binds the very UserTransaction it was given, and the ORB held process-wide.
        assertSame( userTransaction, context.lookup( "java:comp/UserTransaction" ) );
        assertSame( ORBHolder.getORB(), context.lookup( "java:comp/ORB" ) );
    }

    @Test
    public void resourceRefResolvesToTheConnectorsDataSource() throws Exception
    {
        ComponentDescriptor component = new ComponentDescriptor();
        component.addResourceRef( new ResourceRef( "jdbc/MyDS", "javax.sql.DataSource", "Application" ) );
        // Built directly through the adapter from a descriptor holding one resource-ref with
        // Application authorization.
        JavaContext context = new J2EEJavaContextFactoryAdapter().createContext( component, null,
                new Application( "MyApp", "1" ), null );
        // A hand-made reference with the same name and authorization, resolved below without the
        // context, to show that both reach one data source.
        Reference ref = new Reference( "javax.sql.DataSource", ReferenceResolverService.class.getName(), null );
        ref.add( new StringRefAddr( "resource.name", "jdbc/MyDS" ) );
        ref.add( new StringRefAddr( "resource.authorization", "Application" ) );
        Connection c = ((DataSource) context.lookup( "java:comp/env/jdbc/MyDS" )).getConnection();
        // The physical H2 connection under the pooled handle; closing the handle returns it to the
        // pool.
        Connection physical = c.unwrap( org.h2.jdbc.JdbcConnection.class );
        c.close();
        // the connection went back to the pool of the data source that the reference resolves to
        c = ((DataSource) NamingManager.getObjectInstance( ref, null, null, null )).getConnection();
        // Holds only if the data source the reference resolved to hands back that same idle
        // physical connection.
        assertSame( physical, c.unwrap( org.h2.jdbc.JdbcConnection.class ) );
        c.close();
    }

    @Test
    public void unboundAndUnresolvableRefsAreNamingErrors() throws Exception
    {
        // A null UserTransaction leaves java:comp without one.
        JavaContext context = ContainerExample.createComponentContext( "" + s_corbalocPort, null );
        try
        {
            // Only NameNotFoundException counts here, unlike the next lookup, which accepts any
            // NamingException.
            context.lookup( "java:comp/env/ejb/NoHome" );
            fail( "an ejb-ref without home or remote is not bound" );
        } catch (NameNotFoundException expected)
        {
        }
        try
        {
            context.lookup( "java:comp/env/ejb/Unmapped" );
            fail( "an ejb-ref without advertised name does not resolve" );
        } catch (NamingException expected)
        {
        }
        try
        {
            context.lookup( "java:comp/UserTransaction" );
            fail( "no user transaction given, none bound" );
        } catch (NameNotFoundException expected)
        {
        }
    }

    @Test
    public void stubReplacementSurvivesSerialization() throws Exception
    {
        ORB orb = ORBHolder.getORB();
        JavaContext context = ContainerExample.createComponentContext( "" + s_corbalocPort, null );
        Object stub = PortableRemoteObject.narrow( context.lookup( "java:comp/env/ejb/Calc" ), CalcHome.class );

        // With the ORB given, the CalcHome stub is swapped for a serializable EJBStubReplacement.
        Object replacement = EJBStubReplacement.getReplacement( stub, orb );
        assertTrue( replacement instanceof EJBStubReplacement );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream( bytes ))
        {
            out.writeObject( replacement );
        }
        // The object read back is new and carries no stub. resolveReplacement rebuilds a CalcHome
        // through the test's class loader and the ORB, and 4 + 5 = 9 shows it still reaches the
        // server.
        Object read = new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ).readObject();
        CalcHome again = (CalcHome) EJBStubReplacement.resolveReplacement( read, getClass().getClassLoader(), orb );
        assertEquals( 9, again.add( 4, 5 ) );
    }
}
