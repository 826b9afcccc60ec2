/*
 * Implements a JCA managed connection that hands out JCXConnection handles for one fixed user name
 * and password and keeps the bound handles in a private set. It passes connection events to
 * registered listeners. An integer state moves from READY to OPEN when a handle is added, to DIRTY
 * on usage, and to DEAD on destroy or error; cleanup returns it to READY. The package-private
 * synchronized methods that take a JCXConnection first require OPEN or DIRTY and throw
 * IllegalStateException otherwise, so after destroy they fail until cleanup and a new handle
 * reopen the connection.
 */
package com.hp.mw.j2ee.resource.connector.framework;

import com.hp.mw.resource.ResourceUtils;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

public class JCXManagedConnection extends JCXCommon
                                  implements ManagedConnection {

  /**
   * Lifecycle states, kept in m_state; isValid accepts only OPEN and DIRTY, so READY and DEAD
   * connections reject handle operations.
   */
  private static final int STATE_READY = 0;
  private static final int STATE_OPEN = 1;
  private static final int STATE_DIRTY = 2;
  private static final int STATE_DEAD = 3;

  /**
   * This class's name, which is passed to enter and exit.
   */
  public static final String CLASS = JCXManagedConnection.class.getName();

  /**
   * Set by startTransaction and reset to null by commitTransaction and rollbackTransaction whether
   * or not the call succeeds.
   */
  private LocalTransaction m_currentTrans;
  /**
   * A plain list, so a listener added twice receives each event twice, and one remove call drops
   * only one of those entries.
   */
  private List m_eventListeners;
  /**
   * Handles currently bound to this connection; adding through it also binds the handle back to
   * this object and may open the connection.
   */
  private HandleList m_handleList;
  private int m_state;
  private String m_username;
  /**
   * Stored as the caller's array, not a copy, and compared element by element in getConnection and
   * by the factory's matching.
   */
  private char [] m_password;
  private JCXManagedConnectionFactory m_connectionFactory;

  /**
   * The factory must be non-null, because its log writer and log level are read here.
   */
  public JCXManagedConnection (JCXManagedConnectionFactory connectionFactory,
                               String user,
                               char[] passwd) {

    m_eventListeners = new ArrayList();
    m_handleList = new HandleList(this);
    m_state = STATE_READY;
    m_connectionFactory = connectionFactory;
    m_username = user;
    m_password = passwd;
    
    // Inherit the logging settings of the factory
    setLogWriter(connectionFactory.getLogWriter());
    setLogLevel( connectionFactory.getLogLevel() );

  } // ctor (JCXManagedConnectionFactory) ------------------------------



  /**
   * Removing a listener that was never added leaves the list unchanged.
   */
  public void removeConnectionEventListener(ConnectionEventListener listener) {
    final String METHOD = "removeConnectionEventListener";
    enter(CLASS, METHOD);
    m_eventListeners.remove(listener);
  } // removeConnectionEventListener (ConnectionEventListener) ---------



  /**
   * Resets the state to READY unconditionally, even from DEAD, so the next handle added through
   * getConnection or associateConnection makes it OPEN again.
   */
  public void cleanup() throws ResourceException {

    final String METHOD = "cleanup";
    enter(CLASS, METHOD);
    // Handles still bound are invalidated, so none can use this connection once the container
    // hands it to another client; clear itself runs through the HashSet iterator and bypasses
    // HandleList.remove.
    for (Iterator i = m_handleList.iterator(); i.hasNext(); ) {
      ((JCXConnection) i.next()).invalidate();
    }
    m_handleList.clear();
    setState(STATE_READY);

    exit(CLASS, METHOD);
  } // cleanup () ------------------------------------------------------



  /**
   * Every call throws the unchecked UnsupportedOperationException, not a ResourceException.
   */
  public XAResource getXAResource()
    throws ResourceException {
    String METHOD = "getXAResource";
    enter(CLASS, METHOD);
    throw new UnsupportedOperationException("XAResource not supported");
  } // getXAResource () ------------------------------------------------



  /**
   * Each successful call creates a new handle. The credentials resolved by ResourceUtils must
   * match the stored user by equals and the stored password by Arrays.equals. For example, stored
   * user "a" with password {'x'} accepts a request for "a" with {'x'}, but a request for "a" with
   * {'y'} gets a SecurityException.
   */
  public Object getConnection (Subject subject,
                               ConnectionRequestInfo connRequestInfo)
    throws ResourceException {

    JCXConnection conn;
    String METHOD = "getConnection";
    enter (CLASS, METHOD);

    PasswordCredential pc
      = ResourceUtils.getPasswordCredential(m_connectionFactory,
                                            subject,
                                            connRequestInfo);

    if( null != pc ) {
      String userName = pc.getUserName();
      char[] password = pc.getPassword();
      // Both the user name and the password are validated.
      if ( m_username.equals( userName )
           && Arrays.equals( m_password, password ) ) {
        // As long as this user is legit, create a new connection handle
        // for it and send it back.
        conn = new JCXConnection(this);

        // The first handle added to a READY connection moves it to OPEN.
        m_handleList.add(conn);
      } else {
        throw new javax.resource.spi.SecurityException( "Invalid user for " +
                                    "handle request: " + userName +
                                    " - expected: " + m_username);
        
      }
    } else {
      throw new javax.resource.spi.SecurityException("No credentials " +
                          "available for connection acquisition");
    }
    
    return conn;

  } // getConnection (Subject, ConnectionRequestInfo) ------------------



  public ManagedConnectionMetaData getMetaData ()
    throws ResourceException {

    String METHOD = "getMetaData";
    enter(CLASS, METHOD);

    ManagedConnectionMetaData mcMeta = null;

    // TODO - send somehing back that makes sense.

    return mcMeta;

  } // getMetaData () ---------------------------------------------------



  /**
   * Binds a handle that already exists to this connection. Null and handles of other types are
   * rejected with IllegalArgumentException before the set is touched.
   */
  public void associateConnection (Object connection)
    throws ResourceException {

    String METHOD = "associateConnection";
    enter(CLASS, METHOD);

    JCXConnection mConn;


    if (connection == null) {
      throw new IllegalArgumentException( "Attempt to associate " +
                                          "null connection with " +
                                          "ManagedConnection" );
    } // if

    
    if( connection instanceof JCXConnection ) {
      mConn = ( JCXConnection ) connection;
      // HandleList.add returns false for a handle that is already present, but it has already
      // moved a READY connection to OPEN by then, so that state change stays even though an
      // exception follows.
      boolean added = m_handleList.add(mConn);
      if (!added) {
        throw new ResourceException( "Connection already " +
                                     "associated with " +
                                     "ManagedConnection: " +
                                     mConn );
      } // if
    } else {
      throw new IllegalArgumentException
        ( "Connection type is invalid: " +
          connection.getClass().getName() );
    } // if..else
  } // associateConnection (Object) --------------------------------



  /**
   * Duplicates are not checked, so adding the same listener twice makes it receive each event
   * twice.
   */
  public void addConnectionEventListener
  ( ConnectionEventListener listener) {

    final String METHOD = "addConnectionEventListener";

    enter( CLASS, METHOD );
    m_eventListeners.add(listener);

  } // addConnectionEventListener (ConnectionEventListener) -------------



  /**
   * Unlike cleanup, this does not invalidate the handles before dropping them. DEAD makes isValid
   * false, so later usage, transaction and error calls throw until cleanup runs.
   */
  public void destroy () throws ResourceException {

    String METHOD = "destroy";
    enter(CLASS, METHOD);

    if (m_handleList.size() > 0) {
      m_handleList.clear();
    }
    m_state = STATE_DEAD;
    log(LOG_LEVEL_INFO, "Connection " + this + " destroyed.");

  } // destroy () -------------------------------------------------------



  public LocalTransaction getLocalTransaction ()
    throws ResourceException {
    final String METHOD = "getLocalTransaction";
    enter(CLASS, METHOD);
    throw new UnsupportedOperationException("Local transactions not implemented");

  } // getLocalTransaction () -------------------------------------------



  /**
   * Attaches the handle to the event so listeners can tell which handle caused it.
   */
  void fireEvent (JCXConnection handle, int id) {

    ConnectionEvent evt = new ConnectionEvent(this, id);
    evt.setConnectionHandle(handle);
    fireEvent(evt);

  } // fireEvent (int) -------------------------------------------------



  void fireEvent (JCXConnection handle, int id, Exception e) {

    ConnectionEvent evt = new ConnectionEvent(this, id, e);
    evt.setConnectionHandle(handle);
    fireEvent(evt);

  } // fireEvent (int, Exception) --------------------------------------



  /**
   * Dispatches on the event id; an unknown id throws IllegalArgumentException at the first
   * listener, and with no listeners nothing is thrown at all. If a listener throws, the listeners
   * after it are not notified.
   */
  public void fireEvent (ConnectionEvent evt) {

    ConnectionEventListener l;

    // iterate over a copy so listeners may unregister during dispatch
    Iterator iter = new ArrayList(m_eventListeners).iterator();
    int id = evt.getId();

    while (iter.hasNext()) {
      l = (ConnectionEventListener) iter.next();
      switch(id) {
      case ConnectionEvent.CONNECTION_CLOSED:
        l.connectionClosed( evt );
        break;
      case ConnectionEvent.LOCAL_TRANSACTION_STARTED:
        l.localTransactionStarted( evt );
        break;
      case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED:
        l.localTransactionCommitted( evt );
        break;
      case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK:
        l.localTransactionRolledback( evt );
        break;
      case ConnectionEvent.CONNECTION_ERROR_OCCURRED:
        l.connectionErrorOccurred( evt );
        break;
      default:
        throw new IllegalArgumentException( "Invalid event type!" );
      } // switch(id)
    } // while
  } // fireEvent (ConnectionEvent) ------------------------------------



  public String getUserName () {
    return m_username;
  } // getUserName () ---------------------------------------------------



  /**
   * Returns the stored array itself, so changes made by the caller change the credentials used for
   * matching.
   */
  public char[] getPassword () {
    return m_password;
  } // getPassword () ---------------------------------------------------



  /**
   * Removal also invalidates the handle. Listeners hear CONNECTION_CLOSED.
   */
  synchronized void releaseHandle (JCXConnection conn) {
    // If the handle is not in the set, remove returns false without invalidating it, yet
    // CONNECTION_CLOSED is still fired below.
    m_handleList.remove(conn);
    fireEvent(conn, ConnectionEvent.CONNECTION_CLOSED);
    
  } // releaseHandle (JCXConnection) -----------------------------------



  /**
   * Moves OPEN to DIRTY, and DIRTY stays DIRTY; a READY or DEAD connection throws instead.
   */
  synchronized void usage(JCXConnection conn) throws ResourceException {
    if (!isValid()) { 
      // connection is no good, punt the bugger
      throw new javax.resource.spi.IllegalStateException
        ( "Connection state is invalid." + getState() );
    }
    setState(STATE_DIRTY); 

  } // usage () ---------------------------------------------------



  /**
   * On a valid connection this always ends in an exception. destroy sets DEAD first, so listeners
   * notified here already see getState return DEAD.
   */
  synchronized void error(JCXConnection conn) throws ResourceException {
    if (!isValid()) {
      throw new javax.resource.spi.IllegalStateException
        ( "Connection state is invalid: " + getState() );
    }
    destroy();
    fireEvent(conn, ConnectionEvent.CONNECTION_ERROR_OCCURRED);

    // TODO FIXME - need to figure out a way to re-create the
    // connection here for the handle that called this method, and set
    // the new connection into the handle.

    throw new ResourceAdapterInternalException
      ( "Error on connection: " + this );
  } // error () ---------------------------------------------------



  /**
   * Every call throws the unchecked UnsupportedOperationException.
   */
  synchronized void changeConnectionParam(JCXConnection conn) {
    throw new UnsupportedOperationException( "Parameter change not supported." );
    
  } // changeConnectionParam () ---------------------------------------------------



  /**
   * Only checks validity; unlike usage it leaves the state unchanged, so an OPEN connection stays
   * OPEN.
   */
  synchronized void statefulUsage(JCXConnection conn)
    throws ResourceException {

    if (!isValid()) {
      throw new javax.resource.spi.IllegalStateException
        ( "Connection state is invalid: " + getState() );
    } // if

  } // statefulUsage ------------------------------------------------

  

  synchronized void startTransaction(JCXConnection conn)
    throws ResourceException {

    if (!isValid()) {
      throw new javax.resource.spi.IllegalStateException
        ("Connection state is invalid: " + getState() );
    } // if
    m_currentTrans = getLocalTransaction();

    m_currentTrans.begin();
    fireEvent(conn, ConnectionEvent.LOCAL_TRANSACTION_STARTED);

  } // startTransaction ------------------------------------------------



  /**
   * With no current transaction the call does nothing. A commit failure is not rethrown; it is
   * reported to the listeners as CONNECTION_ERROR_OCCURRED carrying the exception.
   */
  synchronized void commitTransaction(JCXConnection conn)
    throws ResourceException {

    if (isValid()) {

      if (m_currentTrans != null) {
        try {
          m_currentTrans.commit();
          m_currentTrans = null;
          fireEvent(conn, ConnectionEvent.LOCAL_TRANSACTION_COMMITTED);
        } catch (ResourceException re) {
          m_currentTrans = null;
          fireEvent(conn, ConnectionEvent.CONNECTION_ERROR_OCCURRED, re);
        } // catch (ResourceException)
      } // if (currentTrans != null)

    } else { // if (isValid())
      throw new javax.resource.spi.IllegalStateException
        ("Connection state is invalid.");
    } // if (isValid()) ... else

  } // commitTransaction -----------------------------------------------



  /**
   * Like commitTransaction, but the validity check comes first, and a rollback failure is reported
   * to the listeners instead of being rethrown.
   */
  synchronized void rollbackTransaction (JCXConnection conn)
    throws ResourceException {

    if (!isValid()) {
      throw new javax.resource.spi.IllegalStateException
        ( "Connection state is invalid: " + getState() );
    } // if

    if (m_currentTrans != null) {
      try {
        m_currentTrans.rollback();
        m_currentTrans = null;
        fireEvent(conn, ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK);
      } catch (ResourceException re) {
        m_currentTrans = null;
        fireEvent(conn, ConnectionEvent.CONNECTION_ERROR_OCCURRED, re);
      } // catch (ResourceException)
    } // if (currentTrans != null)

  } // rollbackTransaction ---------------------------------------------



  /**
   * No check is made, so any int is stored, including values that none of the state constants
   * names.
   */
  void setState(int theNewState) {
    m_state = theNewState;
  } // setState (int) --------------------------------------------------



  public int getState() {
    return m_state;
  } // getState () -----------------------------------------------------



  boolean isValid() {
    // only owned connections are valid!
    return( m_state == STATE_OPEN || m_state == STATE_DIRTY );
  } // isValid () ------------------------------------------------------



  /**
   * True only after usage has run on a valid connection and before cleanup, destroy or error
   * changes the state.
   */
  boolean isDirty() {
    return( m_state == STATE_DIRTY );
  } // isDirty () ------------------------------------------------------



  /**
   * A set view over a HashSet whose add checks handle types and binds each new handle to its
   * owner, and whose remove invalidates the handle it removes.
   */
  private static class HandleList extends AbstractSet {
    private HashSet m_list;
    private final JCXManagedConnection owner;

    public HandleList (final JCXManagedConnection owner) {
      this.owner = owner;
      m_list = new HashSet(13);
    } // ctor (JCXManagedConnection) -----------------------------------



    /**
     * Null and objects that are not JCXConnection throw IllegalArgumentException; only a newly
     * inserted handle gets setManagedConnection.
     */
    public boolean add (Object o) {
      boolean ret = false;
      if (o == null) {
        throw new IllegalArgumentException("Invalid handle: " + o);
      }
      if (!(o instanceof JCXConnection)) {
        throw new IllegalArgumentException
          ( "Invalid handle type: " +
            o.getClass().getName());
      }
      // ok, it is a connection, so we know we can cast:
      JCXConnection conn = ( JCXConnection ) o;
      ret = m_list.add(conn);
      if (ret) {
        conn.setManagedConnection( owner );
      }
      
      // ManagedConnection is now open:
      if ( owner.getState() == STATE_READY ) {
        // Only READY changes; OPEN, DIRTY and DEAD are left alone, so adding a handle to a
        // destroyed connection does not make it valid.
        owner.setState( STATE_OPEN );
      } // if (owner.state == STATE_READY)

      return ret;
    } // add (Object) ----------------------------------------------------



    /**
     * Removal through this iterator, as done by clear, skips the overridden remove and so does not
     * invalidate handles.
     */
    public Iterator iterator() {
      return m_list.iterator();
    } // iterator () ---------------------------------------------------
    
    
    
    public int size() {
      return m_list.size();
    } // size () -------------------------------------------------------



    /**
     * Returns false and does nothing else when o is not in the set.
     */
    public boolean remove (Object o) {
      boolean ret = m_list.remove(o);
      // if it removed, then invalidate just in case it did *not* get closed.
      if (ret) {
        JCXConnection conn = ( JCXConnection ) o;
        conn.invalidate();
      } // if (ret)
      return ret;
    } // remove (Object) -----------------------------------------------
    
  } // class HandleList -------------------------------------------------

  
} // class JCXManagedConnection ---------------------------------------
