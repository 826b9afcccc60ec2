/*
 * Adapts a generic object pool into a connector connection pool whose entries are made, checked
 * and invalidated through the resource definition. start installs an inner object manager and
 * selector, and both call back into m_resourceDef, so the definition must be set before the pool
 * creates entries or serves requests. getConnection first reuses the entry this thread has
 * associated with the caller's user for a live transaction, otherwise acquires one from the pool,
 * then returns a handle proxied unless the connection dispatches its own state. Transaction
 * associations live in a per-thread map filled and emptied by associateTransactionEntry and
 * dissociateTransactionEntry, and request and allocation timings accumulate in a PoolStats object.
 */
package com.hp.mwlabs.j2ee.resource.connector.pool2;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogLevel;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.resource.pool2.ConnectionEntry;
import com.hp.mw.resource.pool2.ConnectionPool;
import com.hp.mw.resource.pool2.ConnectionPoolException;
import com.hp.mw.resource.pool2.ConnectionSelector;
import com.hp.mw.resource.pool2.PoolTransactionManager;
import com.hp.mw.resource.pool2.PoolUser;
import com.hp.mw.resource.pool2.ResourceDef;
import com.hp.mwlabs.common.util.objectpool.ObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEntry;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectRequest;
import com.hp.mwlabs.common.util.objectpool.ObjectSelector;
import com.hp.mwlabs.j2ee.resource.connector.ConnectorLog;
import com.hp.mwlabs.j2ee.resource.connector.adapter.ConnectionStateDispatcher;

import java.lang.reflect.Proxy;
import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ApplicationServerInternalException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Connection pool implementation used by the J2EE connector 
 * Resource Adapter, backed by an object pool.
 *
 */
public class BasicConnectionPool implements ConnectionPool, PoolTransactionManager
{
	/*class variables*/
	/**
	 * This is used as the logger name and as the key owner for formatted messages.
	 */
	public static final String                    CLASS    = BasicConnectionPool.class.getName();

	/**
	 * pool of connections
	 */
	private ObjectPool 							m_connectionPool = new ObjectPool ();

	/**
	 * logger for this class
	 */
	private Logger                           	m_logger;

	/**
	 * Adapter specific connection factory
	 */
	private ResourceDef                     m_resourceDef;

	/**
	 * the application server transaction manager
	 */
	private TransactionManager                  m_transactionManager;

    /**
     * Holds a HashMap from PoolUser to ConnectionEntry for the current thread, or null when the
     * thread has no associations; lookups therefore only see entries associated on the same
     * thread.
     */
    private ThreadLocal                         m_transactionCache  = new ThreadLocal();
	/**
	 * Fixed in the constructor from the channel level; it only gates the costlier debug and info
	 * messages.
	 */
	private boolean                             m_debug             = false;

    /**
     * Counters read directly by the statistics getters below; updated at request start and
     * completion and on each entry creation.
     */
    private PoolStats                           m_stats             = new PoolStats ();

	public BasicConnectionPool() {
		m_logger = ConnectorLog.getLogger( CLASS);
		LogChannel channel = m_logger.getChannel();
		// Debug output is enabled when either the debug or the flow level passes the channel
		// level.
		m_debug  = LogLevel.isEnabled( LogConstants.LOG_LEVEL_DEBUG, channel.getLevel() ) || 
				   LogLevel.isEnabled( LogConstants.LOG_LEVEL_FLOW, channel.getLevel() );
	}

	public void start() {
		try {
			m_logger.log ( LogLevel.getByCode( "S" ), "STARTING_POOL", getPoolName() );
			// The manager and selector are inner classes, so they share this pool's resource
			// definition, logger and debug flag.
			m_connectionPool.setObjectManager(new ConnectionPoolObjectManager() );
			m_connectionPool.setObjectSelector(new ConnectionPoolObjectSelector() );
			// With check on acquire the pool can consult checkObject, which rejects entries that
			// are null or report themselves invalid.
			m_connectionPool.setCheckOnAcquire (true);
			m_connectionPool.setDestroyIfLost (true);
			m_connectionPool.setReaperAsynchronous (true);
			m_connectionPool.setReaperEnabled (true);
			// The reaper runs asynchronously with a frequency of 3000.
			m_connectionPool.setReaperFrequency (3000);

			m_connectionPool.start ();
			m_logger.log ( LogLevel.getByCode( "S" ), "POOL_STARTED", getPoolName() );
		} catch ( ObjectPoolException oe ) {
			m_logger.log( LogConstants.LOG_LEVEL_CRITICAL, oe );
			// start declares no checked exceptions, so pool failures become an unchecked
			// IllegalStateException carrying only the message text.
			throw new java.lang.IllegalStateException ( oe.toString () );
	}

	}

	public void stop() {
		try {
			m_logger.log ( LogLevel.getByCode( "S" ), "STOPPING_POOL", getPoolName() );
			m_connectionPool.stop ();
			m_logger.log ( LogLevel.getByCode( "S" ), "POOL_STOPPED", getPoolName() );
		} catch ( ObjectPoolException oe ) {
			m_logger.log( LogConstants.LOG_LEVEL_CRITICAL, oe );
			throw new java.lang.IllegalStateException ( oe.toString () );
		}
	}

	public int getMaximumPoolSize () {
		return m_connectionPool.getMaximumLimit ();
	}

	public void setMaximumPoolSize (int limit) {
		m_connectionPool.setMaximumLimit (limit);
	}

	public int getMinimumPoolSize () {
		return m_connectionPool.getMinimumLimit ();
	}

	public void setMinimumPoolSize (int minLimit) {
		m_connectionPool.setMinimumLimit (minLimit);
    }

	/**
	 * The maximum acquire time is stored as the pool's lost timeout; it is not the wait used by
	 * getConnection, which is fixed at 5000 ms.
	 */
	public long getMaxAcquireTime () {
		return m_connectionPool.getLostTimeout ();
	}

	public void setMaxAcquireTime ( long millis ) {
		m_connectionPool.setLostTimeout ( millis );
	}

	public void setPoolName  ( String name ) {
		m_connectionPool.setName (name);
	}

	public String getPoolName() {
		return m_connectionPool.getName ();
	}

	ObjectPool getPool () {
		return m_connectionPool;
	}


	public ResourceDef getResourceDef() { return m_resourceDef; }

	public void setResourceDef( ResourceDef resDef ) { m_resourceDef = resDef; }

	public void setTransactionManager( TransactionManager mgr ) {
		m_transactionManager = mgr;
	}

    public float getAverageServiceTime () {
        return m_stats.averageServiceTime ();
    }

    public float getAverageAllocTime () {
        return m_stats.averageAllocTime ();
    }

    public long  getTotalServiceTime () {
        return m_stats.totalServiceTime;
    }

    public long  getTotalAllocTime () {
        // Allocation time is summed in createConnectionEntry, only for calls where the resource
        // definition returned an entry.
        return m_stats.adapterAllocTime;
    }

    public long  getServiceCount () {
        // Counts requests that reached requestCompleted, so rejected or failed requests appear
        // only in getRequestCount.
        return m_stats.goodRequestCount;
    }

    public long  getAllocCount () {
        return m_stats.adapterAllocCount;
    }

    public long  getRequestCount () {
        return m_stats.requestCount;
    }

    public long  getLargestPoolSize () {
        return m_stats.largestPoolSize;
    }

    public long  getPoolSize () {
        return m_connectionPool.getPooledCount ();
    }

	/**
	 * Keys the entry by its user, so a second entry for the same user on this thread replaces the
	 * first; the transaction is only logged, so a later lookup matches by thread and user alone.
	 */
	public void associateTransactionEntry( ConnectionEntry entry, Transaction tx )
	{
		m_logger.debug( "associateTransactionEntry: entry=" + entry + ", tx=" + tx );
		HashMap txConns = (HashMap) m_transactionCache.get(); 
    	if ( txConns == null ) {
    		txConns = new HashMap();
    		m_transactionCache.set( txConns );
    	}
		// A null user is also accepted as a key here, since HashMap allows null keys.
		txConns.put ( entry.getUser() , entry );
	}

	/**
	 * Removes whatever entry this thread maps to the entry's user, even one different from the
	 * entry passed; a null user leaves the map unchanged.
	 */
	public void dissociateTransactionEntry( ConnectionEntry entry, Transaction tx )
	{
		m_logger.debug( "dissociateTransactionEntry: entry=" + entry + ", tx=" + tx );
		HashMap txConns = (HashMap) m_transactionCache.get(); 
    	if ( txConns != null ) {
			PoolUser user = entry.getUser();
    		if ( user != null ) {
				txConns.remove ( user );
				// Drops the thread's map once it is empty so the thread-local holds no empty map
				// and the next associate call creates a fresh one.
				if ( txConns.size() == 0 )
					m_transactionCache.set ( null );
			}
		}
		else
			m_logger.debug ( "dissociateTransaction: tx not registered!");
	}
	
	/**
	 * Checks if a tx is already in progress for the current user
	 *
	 * @param tx the transaction for which the resource entry is needed
	 * @param user the pool user the entry belongs to
	 * @return The {@link ConnectionEntry} or null, if none exists for the tx.
	 */
	public ConnectionEntry getTransactionEntry( Transaction tx, PoolUser user ) 
	{
		ConnectionEntry entry = null;
		// Without a transaction no entry is returned, even if this thread still maps one to the
		// user.
		if ( tx != null ) 
		{
			HashMap txConns = (HashMap) m_transactionCache.get (); 
    		if ( txConns != null ) 
			{
				entry = (ConnectionEntry) txConns.get ( user );
			}
		}
		m_logger.debug ( "DBG_GETTXENTRY", tx, user, entry );
		return entry;
	}

	/**
	 * Returns a connection handle, reusing the entry of the current
	 * transaction if there is one
     *
	 */
	public Object getConnection( Object client, ResourceDef resDef, PoolUser user ) 
    throws ResourceException 
    {
		// Timing covers the whole request, including any wait in acquire and the proxy creation.
		long      startTime    = System.currentTimeMillis ();
        // Counted before the definition check, so a request with a foreign definition still raises
        // the request count.
        m_stats.requestStarted ();
		// Only requests for the definition this pool was configured with are served; any other is
		// rejected before touching the pool.
		if ( !resDef.equals( m_resourceDef ) )
			throw new ResourceException( ResourceManager.formatString( CLASS, "INVALID_DEFINITION", resDef, this ) );

		// Set only for an entry taken from the pool in this call, never for a reused transaction
		// entry, so the finally block never removes an entry another request still uses.
		ConnectionEntry acquired = null;
		try {
			Transaction tx       = getCurrentTransaction ();
			ConnectionEntry entry = getTransactionEntry (tx, user );

			if ( entry == null )
				entry = acquired = (ConnectionEntry)  m_connectionPool.acquire ( client, tx, user, 5000L );
			
			Object handle        = m_resourceDef.getConnectionHandle ( entry );
			if ( entry instanceof BasicConnectionEntry )
				((BasicConnectionEntry) entry).handleCreated ();
			// Connections that are ConnectionStateDispatcher instances are returned with the raw
			// handle; all others get a HandleProxy wrapper.
			if ( ! (entry.getConnection () instanceof ConnectionStateDispatcher) ) 
					handle = getConnectionProxy ( handle, entry );

            m_stats.requestCompleted (System.currentTimeMillis () - startTime);

			if ( m_debug ) 
				m_logger.debug( "GETCONN", client, resDef, user, entry, TxUtil.toString(tx) );

			// Cleared just before returning so the finally block keeps the entry checked out for
			// the caller.
			acquired = null;
			return handle;
		} catch (ObjectPoolException oe) {
			m_logger.log( LogConstants.LOG_LEVEL_CRITICAL, oe );
			throw new ConnectionPoolException(oe.toString ());
		} catch (RuntimeException rte) {
			m_logger.log( LogConstants.LOG_LEVEL_CRITICAL, rte );
			// Runtime failures, including the IllegalStateException from getConnectionProxy, reach
			// the caller as ApplicationServerInternalException with only the message text.
			throw new ApplicationServerInternalException(rte.toString ());
		} finally {
			// An entry acquired here whose handle could not be made leaves the pool: it may hold
			// that handle.
			if ( acquired != null )
				removeConnection ( acquired );
		}
	}

	/**
	 * Release failures are logged and swallowed, so callers cannot tell whether the entry went
	 * back to the pool.
	 */
	public void releaseConnection( ConnectionEntry entry ) {
		try {
			m_connectionPool.release ( entry );
			if ( m_debug ) m_logger.info ( "CP: released entry: " +entry +", avail=" + m_connectionPool.getIdleCount() );
		}
		catch ( ObjectPoolException ope ) {
			 m_logger.log ( LogConstants.LOG_LEVEL_CRITICAL, ope );
		}
	}

	/**
	 * The entry is invalidated first and released in the finally block, so it returns to the pool
	 * even if invalidate throws; its invalid state then lets checkObject reject it.
	 */
	public void removeConnection( ConnectionEntry entry ) {

		try {
				if ( m_debug ) m_logger.info ( "CP: removing entry: " +entry );
				entry.invalidate ();
		} finally {
				 releaseConnection ( entry );			
		} 
	}

	/**
	 * The transaction is only logged; the object manager always passes null here.
	 */
	protected ConnectionEntry createConnectionEntry( Object client, PoolUser user, Transaction tx ) 
    throws ResourceException {
		final String                  METHOD = "createConnectionEntry";
		if ( m_debug )
	    		m_logger.debug( "ENTER", CLASS, METHOD, client, user, tx );

		ConnectionEntry connEntry = null;
		long            startTime = System.currentTimeMillis ();
		connEntry   	          = m_resourceDef.createConnectionEntry ( this, user );
	    // A null result is returned to the caller without being counted in the allocation
	    // statistics.
	    if ( connEntry != null )
          m_stats.connectionCreated (System.currentTimeMillis () - startTime);
		if ( m_debug ) m_logger.info ( "CREATE_ENTRY", client, user, TxUtil.toString(tx), connEntry );

		return connEntry;
	}


	/**
	 * Returns the current transaction only while it is active or marked for rollback; prepared,
	 * completing, finished and no-transaction states yield null, so getConnection treats the
	 * caller as outside any transaction.
	 */
	protected Transaction getCurrentTransaction() 
	{
		Transaction retTx = null;
		try 
		{
			if( m_transactionManager != null ) 
			{
				retTx = m_transactionManager.getTransaction();
				if( retTx != null ) 
				{
					int txStatus = retTx.getStatus();
					switch ( txStatus ) 
					{
						case Status.STATUS_ACTIVE:
						case Status.STATUS_MARKED_ROLLBACK:
							break;
						case Status.STATUS_PREPARED:
						case Status.STATUS_COMMITTED:
						case Status.STATUS_ROLLEDBACK:
						case Status.STATUS_UNKNOWN:
						case Status.STATUS_NO_TRANSACTION:
						case Status.STATUS_PREPARING:
						case Status.STATUS_COMMITTING:
						case Status.STATUS_ROLLING_BACK:
							retTx = null;
							break;
						default:
							throw new IllegalStateException( "Unknown transaction status: " + txStatus );
					}	
				}
			}
		} catch ( Exception e ) { m_logger.error ( "UNEXPECTED_EXCEPTION_GETTING_TX", e ); }

		return retTx;
	}

	/**
	 * Create a dynamic proxy for this handle that 
	 * implements the client connection interfaces
	 * declared by the resource definition.
	 * The proxy wraps the connection handle.
	 *
	 * @param connHandle the connection handle obtained from the resource definition
	 * @param entry the connection entry in the tx connection pool that wraps this connection
	 * @return proxy connection object
	 * @throws IllegalStateException if it could not be created
	 */
	protected Object getConnectionProxy( Object connHandle, ConnectionEntry entry ) {
		Object proxyHandle = null;
		if ( m_debug ) 
			m_logger.debug ( "GENERATING_PROXY" );
		try {
			// The proxy implements exactly the interfaces the resource definition declares, so
			// callers must cast the handle to one of those rather than to the handle's class.
			Class[] handleInterfaces = m_resourceDef.getClientConnectionInterfaces ();

			// The handle's own class loader is used to define the proxy class; HandleProxy
			// receives the handle, its entry and the transaction manager.
			proxyHandle = Proxy.newProxyInstance( connHandle.getClass().getClassLoader(), 
												  handleInterfaces,
											      new HandleProxy( connHandle, entry, m_transactionManager ) );
		} catch ( Exception e ) {
			m_logger.error ( "ERROR_GENERATING_PROXY", e );
			e.printStackTrace ();
			throw new java.lang.IllegalStateException ( e.toString () );
		}
		return proxyHandle;
	}



	/**
	 * Set view over the pool's ObjectPoolEntry set that presents each entry's raw connection,
	 * letting the resource definition choose among connections without seeing pool entries; size
	 * and emptiness come straight from the underlying set.
	 */
	class CandidateSet extends AbstractCollection implements Set 
	{
		private Set m_poolSet;
		class EntryObjectIterator implements Iterator {

			Iterator  m_entryIterator;

			public EntryObjectIterator () {
				m_entryIterator = m_poolSet.iterator ();
			}		

			public boolean hasNext () {
				return m_entryIterator.hasNext ();
			}

			public Object  next () {
				ObjectPoolEntry entry = (ObjectPoolEntry) m_entryIterator.next ();
				// A null pool entry, or one without a ConnectionEntry, yields null in the
				// iteration.
				return ( entry == null ? null : getConnectionForEntry (entry) );
			}

			public void remove () {
				// Removal through this iterator removes the entry from the pool's own set.
				m_entryIterator.remove ();
			}
		}

		CandidateSet ( Set baseSet ) {
			m_poolSet = baseSet;
		}

		public int  size () {
			return m_poolSet.size ();
		}

		public boolean isEmpty () {
			return m_poolSet.isEmpty ();
		}

		public boolean contains (Object o) {
			// Maps the connection back to its pool entry; a null or unmatched connection becomes
			// null, and the underlying set is then asked whether it contains null.
			ObjectPoolEntry entry = getEntryContainingConnection ( o );
			return m_poolSet.contains ( entry );
		}

		public Iterator iterator () { return new EntryObjectIterator ();  }

		private Object  getConnectionForEntry ( ObjectPoolEntry entry ) {
			Object connObj = null;
			ConnectionEntry connEntry = (ConnectionEntry) entry.getObject ();
			if ( connEntry != null )
				connObj = connEntry.getConnection ();
			return connObj;
		}

		/**
		 * Linear scan that stops at the first entry whose connection equals the argument; for
		 * example, with three entries where the second matches, the third is never examined. An
		 * exception during the scan is logged and whatever match was found so far is returned.
		 */
		private ObjectPoolEntry getEntryContainingConnection( Object conn ) {
			ObjectPoolEntry entryMatch = null;
			if ( conn != null ) {
				ObjectPoolEntry testEntry = null;
				ConnectionEntry testConn  = null;
				try {

					for(	Iterator entryIter = m_poolSet.iterator ();
							entryMatch == null && entryIter.hasNext (); ) 
					{
						testEntry = (ObjectPoolEntry) entryIter.next ();
						if ( testEntry != null ) 
						{
							Object testObj = getConnectionForEntry ( testEntry );
							if ( testObj != null && testObj.equals ( conn ) )
								entryMatch = testEntry;
						}
					}
				} catch ( Exception e ) { m_logger.log (LogConstants.LOG_LEVEL_CRITICAL, e); }
			}
			return entryMatch;
		}
	}

	/**
	 * Lets the resource definition pick an entry: the definition must also implement
	 * ConnectionSelector, otherwise the cast fails with ClassCastException.
	 */
	class ConnectionPoolObjectSelector implements ObjectSelector {

		public Object selectObject ( Set objectSet, ObjectRequest objectRequest )
		   throws ObjectPoolException {

			ObjectPoolEntry retEntry = null;
			Object 	requestClient = objectRequest.getOwner ();
			PoolUser requestUser  = (PoolUser) objectRequest.getKey ();
			Transaction requestTx    = (Transaction) objectRequest.getIntent ();
			if ( m_debug ) 
 			    m_logger.info ( "SELECT_ENTRY", requestClient, requestUser, requestTx );

			CandidateSet cSet = new CandidateSet ( objectSet );
			Object conn = ( (ConnectionSelector)m_resourceDef ).selectConnection( cSet, requestUser );
			if ( conn != null )
				retEntry = cSet.getEntryContainingConnection (conn);

 			if ( m_debug ) m_logger.info ( "SELECTED_NOTX_ENTRY", conn, retEntry );
			if ( m_debug ) m_logger.debug ( "ENTRY_SELECTED", retEntry, new Integer ( objectSet.size() ) );
			
			return retEntry;
		}
	};

	class ConnectionPoolObjectManager implements ObjectManager {

		/**
		 * Builds one entry per pool request via createConnectionEntry, always with no transaction,
		 * and describes it keyed by the request's user.
		 */
		public ObjectDescription createObject ( ObjectRequest request )
		   throws ObjectPoolException {
			ObjectDescription desc = null;

			ConnectionEntry connEntry = null;

			PoolUser user =  (PoolUser) request.getKey ();
			// the object pool fills up to its minimum with requests of no user
			if ( user == null )
				user = new PoolUser ( null, null );

			Object   client = request.getOwner ();

			try {
				connEntry = createConnectionEntry ( client, user, null );
				desc = new ConnectionPoolObjectDescription (connEntry, user);
			} catch ( ResourceException re ) {
				m_logger.log ( LogConstants.LOG_LEVEL_CRITICAL, re );
				// Resource errors keep the original exception; any other failure, including a null
				// entry rejected by the description constructor, is reported only by its text.
				throw new ObjectPoolException ( CLASS, "EX_CREATING_CONN", re );
			} catch ( Throwable t ) {
				m_logger.log ( LogConstants.LOG_LEVEL_CRITICAL, t );
				throw new ObjectPoolException ( CLASS, "EX_CREATING_CONN", t.toString() );
			}
			if ( m_debug ) m_logger.log ( LogConstants.LOG_LEVEL_FLOW, "NEW_ENTRY", connEntry, user );
			return desc;
		}

		public boolean checkObject ( ObjectPoolEntry entry ) {
			boolean ret = false;
			ConnectionEntry connEntry = (ConnectionEntry) entry.getObject ();
			if ( connEntry != null && connEntry.isValid () )
				ret = true;
			return ret;
		}

		/**
		 * Destroying invalidates the connection entry; an entry without one is skipped.
		 */
		public void    destroyObject ( ObjectPoolEntry entry ) {
			ConnectionEntry connEntry = (ConnectionEntry) entry.getObject ();
			if ( m_debug ) m_logger.log ( LogConstants.LOG_LEVEL_FLOW, "DESTROY_ENTRY", connEntry );
			if ( connEntry != null )
				 connEntry.invalidate ();
		}

	};
	/**
	 * Describes one pooled entry: its name is fixed from the entry's text at creation, and the
	 * concurrent limit of 1 and weight of 1 are constant for every entry.
	 */
	private static class ConnectionPoolObjectDescription extends Object
				implements ObjectDescription {

		private ConnectionEntry m_entry;
		private PoolUser        m_user;
		private String 			m_name;

		public ConnectionPoolObjectDescription ( ConnectionEntry entry,
											     PoolUser key ) {

			m_entry = entry;
			m_user  = key;
			// The entry must be non-null here; a null entry throws NullPointerException, which
			// createObject turns into an ObjectPoolException.
			m_name = entry.toString ();
		}

		public Object	   getObject () {
			return m_entry;
		}

		public Object	   getName () {
			return m_name;
		}

		public Object      getKey () {
			return m_user;
		}

		public int         getConcurrentLimit () {
			return 1;
		}

		public long        getWeight () {
			return 1;
		}

	}
}
