/*
 * Describes one pooled connector resource by wrapping a ManagedConnectionFactory and answering the
 * pool's questions about it. createConnectionEntry builds a ManagedConnection under the requesting
 * PoolUser's subject and request info, wraps it in a BasicConnectionEntry and registers that entry
 * as the connection's event listener. selectConnection hands the factory's matching logic to the
 * pool. getConnectionHandle and getXAResource work on the ManagedConnection held by an entry.
 * equals and hashCode compare the factory, handle interface, selector and txSupport, so two
 * definitions built from equal arguments count as the same resource.
 */
package com.hp.mwlabs.j2ee.resource.connector.pool;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.resource.pool.ConnectionEntry;
import com.hp.mw.resource.pool.ConnectionPool;
import com.hp.mw.resource.pool.ConnectionSelector;
import com.hp.mw.resource.pool.PoolUser;
import com.hp.mw.resource.pool.ResourceDef;

import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ApplicationServerInternalException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

public class ConnectorResourceDef implements ResourceDef, ConnectionSelector {
    public static final String CLASS = ConnectorResourceDef.class.getName();

    private Logger m_logger = LogChannelFactory.getChannel().getLogger();
    private ManagedConnectionFactory m_factory;
    private ConnectionSelector m_selector;
    /**
     * The factory's class name, computed once in the constructor and returned as the resource type
     * name.
     */
    private String m_factoryTypeName;
    private Class m_handleInterface;
    /**
     * Transaction-support level; a null value or "NoTransaction" makes getXAResource refuse, and
     * any other value lets it go on.
     */
    private String m_txSupport;

    private TransactionManager m_transactionManager = null;

    /**
     * Passes the candidate entries, together with the requesting user's subject and request info,
     * to the factory's matchManagedConnections. A ResourceException is printed and the method
     * returns null.
     */
    public Object selectConnection(Set entrySet, PoolUser user) 
    {
      final String METHOD = "selectConnection";
      m_logger.debug("ENTER", CLASS, METHOD);
      Object retConn = null; 
      try {
        retConn = m_factory.matchManagedConnections(entrySet, user.m_subject, user.m_cri);
 	  } catch (ResourceException re) {
 		re.printStackTrace();
	  }
      return retConn;
    }

    public ConnectorResourceDef(
            ManagedConnectionFactory factory,
            String txSupport,
            Class handleInterface,
            TransactionManager transactionManager)
            throws ResourceException
    {
        final String METHOD = "<init>";
        m_logger.debug("ENTER", CLASS, METHOD);
        // Checked in order: a null interface gives IllegalArgumentException, and a concrete class
        // such as a String.class argument gives ApplicationServerInternalException, both before
        // any field is set.
        if (handleInterface == null) {
            throw new IllegalArgumentException("Null client connection interface");
        }
        if (!handleInterface.isInterface()) {
            throw new ApplicationServerInternalException(new StringBuffer()
                    .append("Invalid client connection interface: ")
                    .append(handleInterface).toString()
            );
        }

      m_factory = factory;
      m_factoryTypeName = factory.getClass().getName();
      m_handleInterface = handleInterface;
      m_txSupport = txSupport;
      m_transactionManager = transactionManager;
    }

    public String getResourceTypeName()
    {
        final String METHOD = "getResourceTypeName";
        m_logger.debug("ENTER", CLASS, METHOD);
      return m_factoryTypeName;
    }

    public ConnectionEntry createConnectionEntry(ConnectionPool pool, PoolUser user)
            throws ResourceException {

        final String METHOD = "createConnectionEntry";
        m_logger.debug("ENTER", CLASS, METHOD);
        try {
            // The connection is created under the requesting user's subject and request info, the
            // same pair later used by getConnectionHandle through entry.getUser().
            ManagedConnection connection = m_factory.createManagedConnection(user.m_subject, user.m_cri);
            BasicConnectionEntry retEntry = new BasicConnectionEntry(connection, this, pool, user, m_transactionManager);
            // Registered only after the entry exists, so the entry receives every event this
            // connection raises from then on.
            connection.addConnectionEventListener(retEntry);
            return retEntry;
        }
        catch (Exception e) {
            e.printStackTrace();
            ResourceException re = new ApplicationServerInternalException(
                    new StringBuffer().append("Error creating new connection entry: ")
                            .append(e).toString()
            );
            re.setLinkedException(e);
            throw re;
        }
    }

    public Class[] getClientConnectionInterfaces() {
        final String METHOD = "getClientConnectionInterfaces";
        m_logger.debug("ENTER", CLASS, METHOD);
      // A one-element array holding the interface validated in the constructor.
      Class[] ret = { m_handleInterface };
      return ret;
  }

    public Object getConnectionHandle(ConnectionEntry entry) {
        final String METHOD = "getConnectionHandle";
        m_logger.debug("ENTER", CLASS, METHOD);

        Object retHandle = null;
        // The entry's connection is cast to ManagedConnection. A failed cast or a failing
        // getConnection is logged and yields null instead of throwing, so callers must handle a
        // null handle.
        Object connObj = entry.getConnection();
        try {
            ManagedConnection conn = (ManagedConnection) connObj;
            PoolUser entryUser = entry.getUser();
            retHandle =  conn.getConnection(entryUser.m_subject, entryUser.m_cri);
        }
        catch (Exception e) {
            m_logger.error("EXCEPTION", e.toString());
        }
      return retHandle;
    }

    public XAResource getXAResource(ConnectionEntry entry)
            throws ResourceException
    {
        final String METHOD = "getXAResource";
        m_logger.debug("ENTER", CLASS, METHOD);
        XAResource res = null;

      // For example, "LocalTransaction" or "XATransaction" passes, while null or "NoTransaction"
      // throws NotSupportedException before the connection is touched.
      if ((m_txSupport == null) || m_txSupport.equals("NoTransaction")) {
        throw new NotSupportedException(
            "Transactions not supported by resource adapter: txSupport = "
            + m_txSupport);
      }

      // Fall back to a local transaction wrapper if the managed connection
      // supplies no XAResource.
      ManagedConnection conn = (ManagedConnection)
          entry.getConnection();
      try {
        // If the connection cannot supply an XAResource, it is wrapped in LocalTxXaWrapper, so the
        // pool still gets an XAResource for the same connection.
        res = conn.getXAResource();
      } catch (ResourceException rnse) {
          m_logger.debug("UNABLE_TO_GET_XARESOURCE", rnse);
        res = new LocalTxXaWrapper(conn);
      }
      return res;
  }

    public boolean equals(Object obj) {
        if ( !(obj instanceof ConnectorResourceDef)){
            return false;
        }

        ConnectorResourceDef resDef = (ConnectorResourceDef)obj;

        // Each field is compared null-safely, and two null fields count as equal.
        return
            (m_factory     != null ? m_factory.equals(resDef.m_factory)     : resDef.m_factory == null) &&
            (m_handleInterface != null ? m_handleInterface.equals(resDef.m_handleInterface) : resDef.m_handleInterface == null) &&
            (m_selector    != null ? m_selector.equals(resDef.m_selector)    : resDef.m_selector == null) &&
            (m_txSupport   != null ? m_txSupport.equals(resDef.m_txSupport)   : resDef.m_txSupport == null);

    }

    public int hashCode(){
        // Combines the four fields used by equals with the 17/37 scheme, so equal definitions
        // share a hash; a null field contributes 0.
        int result = 17;

        result = 37 * result + (m_factory      != null ? m_factory.hashCode()     : 0); 
        result = 37 * result + (m_handleInterface      != null ? m_handleInterface.hashCode()     : 0); 
        result = 37 * result + (m_selector     != null ? m_selector.hashCode()     : 0);
        result = 37 * result + (m_txSupport    != null ? m_txSupport.hashCode()    : 0);

        return result;
    }
}
