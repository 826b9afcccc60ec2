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
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.SecurityException;
import javax.security.auth.Subject;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import org.junit.Test;

/**
 * The old connection pool (not wired into the connector service), driven directly.
 */
public class ConnectorPoolTest
{
    /** Answers the calls of a stand-in made by stub, by method name. */
    interface Answer
    {
        Object answer(String method, Object[] args) throws Throwable;
    }

    static <T> T stub(Class<T> type, Answer answer)
    {
        return type.cast(Proxy.newProxyInstance(ConnectorPoolTest.class.getClassLoader(), new Class[] { type },
                (proxy, m, args) -> m.getName().equals("hashCode") ? System.identityHashCode(proxy)
                        : m.getName().equals("equals") ? proxy == args[0]
                        : m.getName().equals("toString") ? type.getSimpleName()
                        : answer.answer(m.getName(), args)));
    }

    /** Plain objects as connections, counted in created[0], with the given handle; users may be null. */
    static ResourceDef resourceDef(Object handle, Class<?> handleInterface, int[] created)
    {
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
        Transaction tx = stub(Transaction.class, (m, a) -> {
            if (m.equals("getStatus")) {
                return Status.STATUS_ACTIVE;
            }
            throw new SystemException("enlist refused");
        });
        ResourceDef def = stub(ResourceDef.class, (m, a) -> stub(XAResource.class, (n, b) -> null));
        BasicConnectionEntry entry = new BasicConnectionEntry(new Object(), def, null, null,
                stub(TransactionManager.class, (m, a) -> tx));
        entry.updateConnectionState();
        assertNull(entry.getTransaction());
        assertFalse(entry.hasClients());
    }

    @Test
    public void failedProxyFailsRequest() throws Exception
    {
        // A JDK handle's loader does not see this test's interface: no proxy can be built.
        ResourceDef def = resourceDef(new StringBuilder(), Answer.class, new int[1]);
        BasicConnectionPool pool = new BasicConnectionPool(def, 0, null);
        try {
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
        ResourceDef def = resourceDef(handle, Runnable.class, created);
        BasicConnectionPool pool = new BasicConnectionPool(def, 0, null);
        pool.getConnection(new Object(), def, null);
        // Closing the handle releases it, as the connection's close event does.
        pool.removeClient(handle);
        pool.getConnection(new Object(), def, null);
        assertEquals(1, created[0]);
    }

    @Test
    public void configuredPoolThatFailsToStartIsReplaced() throws Exception
    {
        ConnectorConfig config = new ConnectorConfig();
        config.setPoolClassName(FailingPool.class.getName());
        BasicPoolManager manager = new BasicPoolManager(null, stub(JMXPortal.class, (m, a) -> null));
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
        Closeable proxy = (Closeable) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Closeable.class },
                new HandleProxy(handle, null, null));
        try {
            proxy.close();
            fail("no exception");
        } catch (IOException expected) {
        }
    }
}
