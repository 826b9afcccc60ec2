/*
 * Exercises classes of the pool package directly, without a server, through dynamic proxies that
 * stub builds for each JCA and JTA interface they call. stub handles hashCode, equals and toString
 * itself, by identity and type name, so the proxies work in hash collections; every other call
 * goes by method name to an Answer lambda. The connection and resourceDef helpers build shared
 * fixtures whose int arrays count calls, letting tests assert how often begin or
 * createConnectionEntry ran. Answers return null for calls a test does not handle, and a proxy
 * method with a primitive return type throws NullPointerException on a null answer.
 */
package com.hp.mwlabs.j2ee.resource.connector.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.hp.mw.resource.JMXPortal;
import com.hp.mw.resource.pool.ConnectionPool;
import com.hp.mw.resource.pool.ResourceDef;
import com.hp.mwlabs.j2ee.resource.connector.repository.ConnectorConfig;
import com.hp.mwlabs.j2ee.resource.connector.repository.ConnectorConfigRepository;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.SecurityException;
import javax.security.auth.Subject;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

/**
 * The old connection pool (not wired into the connector service), driven directly.
 */
public class ConnectorPoolTest
{
    /** Answers the calls of a stand-in made by stub, by method name. */
    interface Answer
    {
        /**
         * For a method without parameters, the proxy passes args as null.
         */
        Object answer(String method, Object[] args) throws Throwable;
    }

    /**
     * equals compares with ==, and toString gives the interface's simple name, for example
     * "LocalTransaction".
     */
    static <T> T stub(Class<T> type, Answer answer)
    {
        return type.cast(Proxy.newProxyInstance(ConnectorPoolTest.class.getClassLoader(), new Class[] { type },
                (proxy, m, args) -> m.getName().equals("hashCode") ? System.identityHashCode(proxy)
                        : m.getName().equals("equals") ? proxy == args[0]
                        : m.getName().equals("toString") ? type.getSimpleName()
                        : answer.answer(m.getName(), args)));
    }

    /** A managed connection whose local transaction counts its begins in calls[0], and fails its commits. */
    static ManagedConnection connection(int[] calls)
    {
        // begin increments calls[0] and commit always throws ResourceException; every other call
        // returns null, so rollback succeeds.
        LocalTransaction local = stub(LocalTransaction.class, (m, a) -> {
            if (m.equals("begin")) {
                calls[0]++;
            } else if (m.equals("commit")) {
                throw new ResourceException("commit failed");
            }
            return null;
        });
        // getLocalTransaction returns the shared local transaction. Every other call returns a new
        // ManagedConnectionMetaData proxy whose methods all answer "EIS".
        return stub(ManagedConnection.class, (m, a) -> m.equals("getLocalTransaction") ? local
                : stub(ManagedConnectionMetaData.class, (n, b) -> "EIS"));
    }

    /** Plain objects as connections, counted in created[0], with the given handle; users may be null. */
    static ResourceDef resourceDef(Object handle, Class<?> handleInterface, int[] created)
    {
        // Each createConnectionEntry builds a BasicConnectionEntry over a new Object for the pool
        // passed as its first argument. Every getConnectionHandle returns the same handle.
        return stub(ResourceDef.class, (m, a) -> {
            switch (m) {
                case "createConnectionEntry":
                    created[0]++;
                    return new BasicConnectionEntry(new Object(), null, (ConnectionPool) a[0], null, null);
                case "getConnectionHandle":
                    return handle;
                case "getClientConnectionInterfaces":
                    return new Class[] { handleInterface };
                default:
                    return null;
            }
        });
    }

    @Test
    public void entryForgetsTransactionItFailedToEnlistIn() throws Exception
    {
        // getStatus reports an active transaction, and every other call, such as the enlist,
        // throws SystemException.
        Transaction tx = stub(Transaction.class, (m, a) -> {
            if (m.equals("getStatus")) {
                return Status.STATUS_ACTIVE;
            }
            throw new SystemException("enlist refused");
        });
        // Every call on this ResourceDef returns a new XAResource proxy.
        ResourceDef def = stub(ResourceDef.class, (m, a) -> stub(XAResource.class, (n, b) -> null));
        BasicConnectionEntry entry = new BasicConnectionEntry(new Object(), def, null, null,
                stub(TransactionManager.class, (m, a) -> tx));
        // Updating the state tries to enlist in tx and fails, after which the entry must keep
        // neither the transaction nor any client.
        entry.updateConnectionState();
        assertNull(entry.getTransaction());
        assertFalse(entry.hasClients());
    }

    @Test
    public void connectionErrorRemovesEntryInUse() throws Exception
    {
        BasicConnectionPool pool = new BasicConnectionPool(null, 0, null);
        BasicConnectionEntry entry = new BasicConnectionEntry(new Object(), null, pool, null, null);
        pool.addConnectionEntry(entry);
        Object handle = new Object();
        entry.addClient(handle);
        // A connection error event while a client holds the entry must drop both the connection
        // and that client.
        entry.connectionErrorOccurred(new ConnectionEvent(connection(new int[1]), ConnectionEvent.CONNECTION_ERROR_OCCURRED));
        assertNull(entry.getConnection());
        assertFalse(entry.hasClient(handle));
    }

    @Test
    public void failedProxyFailsRequest() throws Exception
    {
        // A JDK handle's loader does not see this test's interface: no proxy can be built.
        ResourceDef def = resourceDef(new StringBuilder(), Answer.class, new int[1]);
        BasicConnectionPool pool = new BasicConnectionPool(def, 0, null);
        try {
            // The pool is asked for a handle that cannot be proxied, and it must report this as a
            // ResourceException.
            pool.getConnection(new Object(), def, null);
            fail("no handle");
        } catch (ResourceException expected) {
        }
    }

    @Test
    public void idleEntryOfNullUserIsReused() throws Exception
    {
        Runnable handle = () -> { };
        int[] created = { 0 };
        // The handle is a Runnable and the interface is Runnable, so the pool can proxy it;
        // created counts new entries.
        ResourceDef def = resourceDef(handle, Runnable.class, created);
        BasicConnectionPool pool = new BasicConnectionPool(def, 0, null);
        pool.getConnection(new Object(), def, null);
        // Closing the handle releases it, as the connection's close event does.
        pool.removeClient(handle);
        pool.getConnection(new Object(), def, null);
        // Only one entry was created, so the second request with a null user reused the idle entry
        // released by removeClient.
        assertEquals(1, created[0]);
    }

    @Test
    public void configuredPoolThatFailsToStartIsReplaced() throws Exception
    {
        ConnectorConfig config = new ConnectorConfig();
        config.setPoolClassName(FailingPool.class.getName());
        BasicPoolManager manager = new BasicPoolManager(null, stub(JMXPortal.class, (m, a) -> null));
        // The configured FailingPool throws from start, and the manager must return a
        // BasicConnectionPool in its place.
        assertSame(BasicConnectionPool.class, manager.addPoolForResource(resourceDef(null, Runnable.class, new int[1]), config).getClass());
    }

    public static class FailingPool extends BasicConnectionPool
    {
        public void start()
        {
            throw new IllegalStateException("cannot start");
        }
    }

    @Test
    public void callerWithoutPasswordCredentialIsRefused() throws Exception
    {
        final ConnectorConfig config = new ConnectorConfig();
        config.setAuthenticationContainerManaged(true);
        // The repository returns the container-managed configuration for any factory.
        ConnectorConfigRepository repository = new ConnectorConfigRepository() {
            public ConnectorConfig findConfigurationByConnectionFactory(ManagedConnectionFactory mcf)
            {
                return config;
            }
        };
        final ConnectionManagerImpl manager = new ConnectionManagerImpl(repository, null, null);
        final ManagedConnectionFactory factory = stub(ManagedConnectionFactory.class, (m, a) -> null);
        Subject subject = new Subject();
        subject.getPublicCredentials().add("not a password");
        try {
            // The caller's subject holds only a String public credential, so allocation must fail
            // with exactly javax.resource.spi.SecurityException; the getClass check also rejects
            // subclasses.
            Subject.doAs(subject, (PrivilegedExceptionAction<Object>) () -> manager.allocateConnection(factory, null));
            fail("allocated");
        } catch (PrivilegedActionException e) {
            assertEquals(SecurityException.class, e.getException().getClass());
        }
    }

    @Test
    public void handleExceptionReachesCaller() throws Exception
    {
        Closeable handle = () -> {
            throw new IOException("handle failed");
        };
        // The handle's close throws a checked IOException. If the proxy passed it on wrapped in
        // another type, a Proxy would raise UndeclaredThrowableException and the catch below would
        // miss it.
        Closeable proxy = (Closeable) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Closeable.class },
                new HandleProxy(handle, null, null));
        try {
            proxy.close();
            fail("no exception");
        } catch (IOException expected) {
        }
    }

    @Test
    public void localTxWrapperStartsAgainAfterFailedBeginAndRejoins() throws Exception
    {
        int[] begins = { 0 };
        LocalTransaction local = stub(LocalTransaction.class, (m, a) -> {
            // Only the first begin throws; begins still counts it, so a later successful begin
            // makes the count 2.
            if (m.equals("begin") && begins[0]++ == 0) {
                throw new ResourceException("begin failed");
            }
            return null;
        });
        LocalTxXaWrapper xa = new LocalTxXaWrapper(stub(ManagedConnection.class, (m, a) -> local));
        Xid first = stub(Xid.class, (m, a) -> null);
        Xid second = stub(Xid.class, (m, a) -> null);
        try {
            xa.start(first, XAResource.TMNOFLAGS);
            fail("begin failed");
        } catch (XAException expected) {
        }
        // After the failed start, a start for another Xid must begin a new local transaction.
        xa.start(second, XAResource.TMNOFLAGS);
        assertEquals(2, begins[0]);
        // Joined again after end, the branch keeps its local transaction.
        xa.end(second, XAResource.TMSUCCESS);
        xa.start(second, XAResource.TMJOIN);
        // The count stays at 2, so TMJOIN did not call begin again.
        assertEquals(2, begins[0]);
    }

    @Test
    public void localTxWrapperFailedCommitIsNoHeuristic() throws Exception
    {
        LocalTxXaWrapper xa = new LocalTxXaWrapper(connection(new int[1]));
        Xid xid = stub(Xid.class, (m, a) -> null);
        xa.start(xid, XAResource.TMNOFLAGS);
        xa.end(xid, XAResource.TMSUCCESS);
        try {
            // The one-phase commit fails in the local transaction, and the error code must be
            // XAER_RMERR.
            xa.commit(xid, true);
            fail("committed");
        } catch (XAException e) {
            assertEquals(XAException.XAER_RMERR, e.errorCode);
        }
    }

    @Test
    public void connectorLocalTxStartsBeginsAndEnds() throws Exception
    {
        int[] begins = { 0 };
        ConnectorLocalTxXaResource xa = new ConnectorLocalTxXaResource(connection(begins));
        Xid xid = stub(Xid.class, (m, a) -> null);
        xa.start(xid, XAResource.TMNOFLAGS);
        assertEquals(1, begins[0]);
        // After end, a start for a new Xid begins a second local transaction.
        xa.end(xid, XAResource.TMNOFLAGS);
        xa.start(stub(Xid.class, (m, a) -> null), XAResource.TMNOFLAGS);
        assertEquals(2, begins[0]);
    }

    @Test
    public void localXaTransactionStartsOnFreshResource() throws Exception
    {
        int[] begins = { 0 };
        LocalXATransaction xa = new LocalXATransaction(connection(begins));
        // The first start on a new LocalXATransaction calls begin once.
        xa.start(stub(Xid.class, (m, a) -> null), XAResource.TMNOFLAGS);
        assertEquals(1, begins[0]);
    }

    @Test
    public void localXaTransactionRollbackAfterEnd() throws Exception
    {
        LocalXATransaction xa = new LocalXATransaction(connection(new int[1]));
        Xid failed = stub(Xid.class, (m, a) -> null);
        xa.start(failed, XAResource.TMNOFLAGS);
        // The branch ends with TMFAIL and is then rolled back; the later start must not throw.
        xa.end(failed, XAResource.TMFAIL);
        xa.rollback(failed);
        // The branch is cleared: the next one starts.
        xa.start(stub(Xid.class, (m, a) -> null), XAResource.TMNOFLAGS);
    }
}
