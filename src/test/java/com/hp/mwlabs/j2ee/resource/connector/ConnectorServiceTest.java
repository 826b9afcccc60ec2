/*
 * Starts one server for the whole class from a generated XML configuration holding a transaction
 * manager, a reference resolver and a connector service with six H2-backed data sources. The tests
 * then reach those data sources through JNDI References that the resolver's factory turns into
 * DataSource objects. All tests share the static host, the transaction manager and the in-memory
 * databases. Each data source gets its own database, named after it, and DB_CLOSE_DELAY=-1 keeps
 * that database alive across tests. closedConnectionIsReused stores a physical connection in
 * s_physical so that stopServer can check that stopping the host closed it. Pool state is read as
 * attributes of MBeans on the platform MBean server, named after the server.
 */
package com.hp.mwlabs.j2ee.resource.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mw.csf.ServiceHost;
import com.hp.mw.j2ee.resource.connector.framework.JCXConnectionRequestInfo;
import com.hp.mw.resource.pool2.PoolUser;
import com.hp.mwlabs.j2ee.naming.ReferenceResolverService;
import com.hp.mwlabs.j2ee.resource.connector.pool2.PrincipalImpl;
import com.hp.mwlabs.security.PasswordCredential;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.ObjectName;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.security.auth.Subject;
import javax.sql.DataSource;
import javax.transaction.RollbackException;
import javax.transaction.TransactionManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JDBC data sources of the connector service, in a server started from its configuration and
 * looked up through a Reference in the server's JVM.
 */
public class ConnectorServiceTest
{
    private static ServiceHost s_host;
    private static TransactionManager s_tm;
    /**
     * Set only by closedConnectionIsReused; if that test did not run it stays null and stopServer
     * skips its closed check.
     */
    private static Connection s_physical;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // The configuration goes to a temporary file because ServiceHost is built from a File;
        // deleteOnExit removes it when the JVM ends.
        File file = File.createTempFile("server", ".xml");
        file.deleteOnExit();
        try (FileWriter w = new FileWriter(file)) {
            // Each data source is advertised as jdbc/<name>. ONE caps its pool at one connection
            // and prefills it, BAD names a vendor class that does not exist, and CM is used with
            // container authorization.
            w.write("<server name='conntest'>"
                    + "<service name='transaction-manager' class='com.hp.mw.services.transaction.TransactionManagerService'/>"
                    + "<service name='resolver' class='" + ReferenceResolverService.class.getName() + "'><reference-resolver/></service>"
                    + "<service name='connector' class='" + ConnectorService.class.getName() + "'><connector-service>"
                    + dataSource("TX", "hp-jdbc-tx", "org.h2.jdbcx.JdbcDataSource", "")
                    + dataSource("XA", "hp-jdbc-xa", "org.h2.jdbcx.JdbcDataSource", "")
                    + dataSource("NOTX", "hp-jdbc-notx", "org.h2.jdbcx.JdbcDataSource", "")
                    + dataSource("ONE", "hp-jdbc-xa", "org.h2.jdbcx.JdbcDataSource", "<max-pool-size>1</max-pool-size><min-pool-size>1</min-pool-size>")
                    + dataSource("BAD", "hp-jdbc-tx", "org.example.NoSuchDataSource", "")
                    + dataSource("CM", "hp-jdbc-tx", "org.h2.jdbcx.JdbcDataSource", "")
                    + "</connector-service></service></server>");
        }
        s_host = new ServiceHost(file);
        s_host.start();
        // The transaction manager is fetched by its interface; the tests use it to begin, commit
        // and roll back on the current thread.
        s_tm = (TransactionManager) s_host.getService(TransactionManager.class);
    }

    /**
     * The pool argument is inserted raw inside the datasource element, and "" keeps the defaults.
     * For example, dataSource("TX", "hp-jdbc-tx", ..., "") yields advertised name jdbc/TX and URL
     * jdbc:h2:mem:TX;DB_CLOSE_DELAY=-1, so the TX database outlives its last open connection.
     */
    private static String dataSource(String name, String type, String vendorClass, String pool)
    {
        return "<datasource datasource-name='" + name + "' datasource-type='" + type + "'>"
            + "<advertised-name>jdbc/" + name + "</advertised-name>"
            + "<vendor-datasource>" + vendorClass + "</vendor-datasource>"
            + "<vendor-datasource-property name='URL' value='jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1'/>"
            + "<vendor-datasource-property name='User' value='sa'/>"
            + "<vendor-datasource-property name='Password' value=''/>" + pool + "</datasource>";
    }

    /**
     * Stopping the server closes the pools' physical connections.
     */
    @AfterClass
    public static void stopServer() throws Exception
    {
        // Stopping comes first, so the isClosed check sees the state after the pools were shut
        // down.
        s_host.stop();
        if (s_physical != null)
            assertTrue(s_physical.isClosed());
    }

    /**
     * NamingManager instantiates the factory class named in the Reference (the resolver service)
     * and asks it for the object. resource.name carries the advertised name, and the authorization
     * is fixed to Application here, unlike the Container lookup in
     * containerSignOnTakesCallersPasswordCredential.
     */
    private static DataSource lookup(String name) throws Exception
    {
        Reference ref = new Reference("javax.sql.DataSource", ReferenceResolverService.class.getName(), null);
        ref.add(new StringRefAddr("resource.name", "jdbc/" + name));
        ref.add(new StringRefAddr("resource.authorization", "Application"));
        return (DataSource) NamingManager.getObjectInstance(ref, null, null, new Hashtable());
    }

    /**
     * Unwrapping to H2's JdbcConnection yields the physical connection under the pool's handle, so
     * assertSame and assertNotSame on the results tell whether two handles share one connection.
     */
    private static Connection physical(Connection handle) throws SQLException
    {
        return handle.unwrap(org.h2.jdbc.JdbcConnection.class);
    }

    private static int count(Connection c, String table) throws SQLException
    {
        ResultSet rs = c.createStatement().executeQuery("select count(*) from " + table);
        rs.next();
        return rs.getInt(1);
    }

    /**
     * Example: ("ONE", "pool-info", "PoolSize") reads PoolSize from
     * conntest:name=connector.pool.ONE,type=as.connector.pool-info.
     */
    private static Object poolAttribute(String name, String type, String attribute) throws Exception
    {
        return ManagementFactory.getPlatformMBeanServer().getAttribute(
            new ObjectName("conntest:name=connector.pool." + name + ",type=as.connector." + type), attribute);
    }

    /**
     * Rollback and commit under the server's transaction manager; a second getConnection in the
     * transaction shares the first's physical connection.
     */
    private void rollbackAndCommit(String name) throws Exception
    {
        DataSource ds = lookup(name);
        // The table is created before any transaction begins, so the rollback below only undoes
        // the inserted row. The databases persist, so each data source name can go through this
        // method once per JVM, since a second create table item would fail.
        Connection c = ds.getConnection();
        c.createStatement().execute("create table item(id int primary key)");
        c.close();

        s_tm.begin();
        Connection first = ds.getConnection();
        first.createStatement().executeUpdate("insert into item values(1)");
        Connection second = ds.getConnection();
        // Both handles come from the same data source inside one transaction, so the pool is
        // expected to hand out the same enlisted physical connection.
        assertSame(physical(first), physical(second));
        // The second handle sees the first's uncommitted row only because they share one physical
        // connection and so one database session.
        assertEquals(1, count(second, "item"));
        first.close();
        second.close();
        // The rollback discards row 1. Row 2 is then committed, so the final query must return
        // exactly one row with id 2.
        s_tm.rollback();

        s_tm.begin();
        c = ds.getConnection();
        c.createStatement().executeUpdate("insert into item values(2)");
        c.close();
        s_tm.commit();

        c = ds.getConnection();
        ResultSet rs = c.createStatement().executeQuery("select id from item");
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        assertFalse(rs.next());
        c.close();
    }

    @Test
    public void localTransactionRollbackAndCommit() throws Exception
    {
        rollbackAndCommit("TX");
    }

    @Test
    public void xaTransactionRollbackAndCommit() throws Exception
    {
        rollbackAndCommit("XA");
    }

    @Test
    public void closedConnectionIsReused() throws Exception
    {
        DataSource ds = lookup("NOTX");
        Connection c = ds.getConnection();
        c.createStatement().execute("create table note(txt varchar(10))");
        c.createStatement().executeUpdate("insert into note values('a')");
        // The physical connection is captured before close, because the handle is not used again
        // after closing it.
        Connection physical = physical(c);
        c.close();
        c = ds.getConnection();
        // Outside a transaction, closing the handle returns its physical connection to the pool,
        // and the next getConnection gets that same one back. The count of 1 shows the earlier
        // insert is visible to the reused connection.
        assertSame(physical, physical(c));
        assertEquals(1, count(c, "note"));
        c.close();
        // Stored only after all assertions pass; stopServer then expects this connection to be
        // closed by the host's stop.
        s_physical = physical;
    }

    /**
     * getConnection with a user and password twice in one transaction shares the first's physical
     * connection, as getConnection without them does.
     */
    @Test
    public void sameCredentialsShareConnectionInTransaction() throws Exception
    {
        DataSource ds = lookup("XA");
        s_tm.begin();
        try {
            // Passing user and password explicitly must still let the pool match the enlisted
            // connection, as the no-argument form does.
            Connection first = ds.getConnection("sa", "");
            first.createStatement().execute("select 1");
            Connection second = ds.getConnection("sa", "");
            assertSame(physical(first), physical(second));
            first.close();
            second.close();
        } finally {
            // The rollback runs in finally so that a failed assertion does not leave a transaction
            // on this thread for later tests using the shared transaction manager.
            s_tm.rollback();
        }
    }

    /**
     * With max-pool-size 1 a second getConnection waits and fails, also while the first is held
     * past its transaction's commit; min-pool-size 1 fills the pool at the lookup. A connection
     * whose database went away leaves the pool, and the next one is new.
     */
    @Test
    public void poolLimitAndBrokenConnection() throws Exception
    {
        DataSource ds = lookup("ONE");
        // The pool size is already 1 before any getConnection, which shows min-pool-size was
        // filled when the lookup created the pool. The attribute is a Long, hence Long.valueOf.
        assertEquals(Long.valueOf(1), poolAttribute("ONE", "pool-info", "PoolSize"));
        Connection held = ds.getConnection();
        // The held handle outlives its transaction's commit and still counts against max-pool-size
        // 1.
        s_tm.begin();
        held.createStatement().execute("create table t(id int)");
        s_tm.commit();
        long start = System.currentTimeMillis();
        try {
            // This call blocks until the pool's acquire timeout. The elapsed-time check requires
            // that wait to last at least 4000 ms, and the message must name ACQUIRE_TIMEOUT.
            ds.getConnection();
            fail("second connection beyond max-pool-size 1");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ACQUIRE_TIMEOUT"));
            assertTrue(System.currentTimeMillis() - start >= 4000);
        }

        Connection physical = physical(held);
        // H2's SHUTDOWN closes database ONE under the held connection, so any further use of that
        // physical connection fails.
        held.createStatement().execute("shutdown");
        try {
            held.createStatement();
            fail("statement on a closed database");
        } catch (SQLException e) {
            // the connection is broken
        }
        // Closing the broken handle must make the pool drop the connection. With max-pool-size 1,
        // the next getConnection only succeeds if the broken connection left the pool.
        held.close();
        Connection c = ds.getConnection();
        assertNotSame(physical, physical(c));
        // execute returns true because select 1 produces a result set, which shows the new
        // connection works on a fresh database.
        assertTrue(c.createStatement().execute("select 1"));
        c.close();
    }

    /**
     * The lookup of a data source whose vendor class does not exist fails, the log names the
     * class, and the service goes on.
     */
    @Test
    public void missingVendorClassFailsLookup() throws Exception
    {
        final StringBuffer log = new StringBuffer();
        // A handler on the root logger receives records from every logger. It appends both the
        // message and the thrown exception (append writes "null" when there is none), so the class
        // name is found in either.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                log.append(record.getMessage()).append(record.getThrown()).append('\n');
            }
            public void flush() {}
            public void close() {}
        };
        Logger.getLogger("").addHandler(handler);
        try {
            lookup("BAD");
            fail("lookup of a data source without its vendor class");
        } catch (NamingException e) {
            // the log tells why
        } finally {
            // The handler is removed in finally so that later tests do not keep writing to this
            // buffer.
            Logger.getLogger("").removeHandler(handler);
        }
        assertTrue(log.toString(), log.toString().contains("org.example.NoSuchDataSource"));
        // A successful lookup of another name right after the failure shows the service keeps
        // serving.
        assertNotNull(lookup("NOTX"));
    }

    /**
     * A local transaction whose commit fails is not reported as committed.
     */
    @Test
    public void failedLocalCommitIsNoSuccess() throws Exception
    {
        s_tm.begin();
        Connection c = lookup("TX").getConnection();
        c.createStatement().execute("select 1");
        // Closing the physical H2 connection behind the enlisted handle makes the local commit at
        // transaction end fail.
        physical(c).close();
        c.close();
        try {
            // The transaction manager must turn the failed local commit into a RollbackException
            // instead of returning normally.
            s_tm.commit();
            fail("commit of a closed connection's local transaction");
        } catch (RollbackException e) {
            // the work is not committed
        }
    }

    /**
     * With container sign-on and no configured credential the caller's Subject gives the
     * password credential; a caller with none (here only a certificate) is refused.
     */
    @Test
    public void containerSignOnTakesCallersPasswordCredential() throws Exception
    {
        // Built by hand instead of with lookup, because lookup always sets Application
        // authorization and this test needs Container.
        Reference ref = new Reference("javax.sql.DataSource", ReferenceResolverService.class.getName(), null);
        ref.add(new StringRefAddr("resource.name", "jdbc/CM"));
        ref.add(new StringRefAddr("resource.authorization", "Container"));
        DataSource ds = (DataSource) NamingManager.getObjectInstance(ref, null, null, new Hashtable());
        Subject caller = new Subject();
        // The caller's only public credential is a plain String, not a PasswordCredential, so
        // container sign-on has no user and password to use.
        caller.getPublicCredentials().add("certificate");
        try {
            // Subject.doAs makes caller the current subject while getConnection runs. The
            // SQLException comes back wrapped in PrivilegedActionException, and getException
            // unwraps it.
            Subject.doAs(caller, (PrivilegedExceptionAction<Connection>) ds::getConnection);
            fail("connection for a caller without a password credential");
        } catch (PrivilegedActionException e) {
            assertTrue(e.getException() instanceof SQLException);
        }
        // Once the same subject also holds a PasswordCredential for sa, getConnection succeeds;
        // the connection is closed at once, returning it to the pool.
        caller.getPublicCredentials().add(new PasswordCredential("sa", new char[0]));
        Subject.doAs(caller, (PrivilegedExceptionAction<Connection>) ds::getConnection).close();
    }

    /**
     * Pool users that are equal hash alike (the pool's transaction cache is a HashMap of them):
     * here one request info with two subjects.
     */
    @Test
    public void equalPoolUsersHashAlike()
    {
        // One request info is shared by two subjects that differ only in their principal. contains
        // succeeds only if the second PoolUser both equals the first and has the same hashCode, so
        // the HashSet probes the right bucket.
        ConnectionRequestInfo info = new JCXConnectionRequestInfo("scott", "tiger");
        Subject a = new Subject();
        a.getPrincipals().add(new PrincipalImpl("a"));
        Subject b = new Subject();
        b.getPrincipals().add(new PrincipalImpl("b"));
        Set users = new HashSet();
        users.add(new PoolUser(a, info));
        assertTrue(users.contains(new PoolUser(b, info)));
    }
}
