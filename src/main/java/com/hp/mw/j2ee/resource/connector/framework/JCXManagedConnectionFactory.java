package com.hp.mw.j2ee.resource.connector.framework;

import com.hp.mw.resource.ResourceUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/** This class implements the javax.resource.spi.ManagedConnectionFactory
    interface.
    
    @see javax.resource.spi.ManagedConnectionFactory
*/

public class JCXManagedConnectionFactory extends JCXCommon
  implements ManagedConnectionFactory, Serializable {

  /**
   * Name used by the no-argument constructor. The factory name drives equals and hashCode.
   */
  public static final String DEFAULT_FACTORY_NAME = "Default Test Factory";

  /**
   * This class's name, for enter and exit.
   */
  public static final String CLASS
    = JCXManagedConnectionFactory.class.getName();
  
  /** The server name for the connection factory to look up. */
  private String m_server;
  
  /** The port number for the connection factory to use. */
  private int port;
  
  /** The factory name private member variable */
  private String m_factoryName;
  
  /** Object value check */
  private boolean m_useObjectEquality;
  
  /** Constructor. */
  public JCXManagedConnectionFactory ()  {
    this(DEFAULT_FACTORY_NAME);
  } // ctor ----------------------------------------------------



  /** Constructor. */
  public JCXManagedConnectionFactory (String name) {
    super();
    // Defaults for server and port. Both are compared in equals; port also enters hashCode.
    m_server = "MSFIT";
    port = 1;
    m_useObjectEquality = false;

    final String METHOD = "<init>";
    enter(CLASS, METHOD);
    m_factoryName = name;
    exit(CLASS, METHOD);
  } // ctor (String) ---------------------------------------------



  /**
     Creates a new physical connection to the underlying  EIS resource
     manager.
     
     @param subj - <code>Subject</code> instance passed by the
     application server.
     
     @param cri  - <code>ConnectionRequestInfo</code> which may be created
     as a result of the invocation <code>getConnection(user, password)
     </code> on the <code>ConnectionFactory</code> instance. The
     <code>ConnectionRequestInfo</code> instance is populated with the
     parameters passed to getConnection method.
     
     @return  <code>ManagedConnection</code>
     
     @throws ResourceException - generic exception
     
     @throws SecurityException -  Security exception
     
     @throws ResourceAdapterInternalException - Resource adapter
     internal error condition
     */
  public ManagedConnection
  createManagedConnection (Subject subj,
                           ConnectionRequestInfo cri)
    throws ResourceException {
   
    final String METHOD = "createManagedConnection";
    JCXManagedConnection mc = null;
    PasswordCredential pc;
    String user = null;
    char [] pass = null;
    
    enter( CLASS, METHOD );
    // Null credentials are refused. Otherwise the new connection keeps this user name and password
    // for its whole life, since it has no setter for them.
    pc = ResourceUtils.getPasswordCredential(this, subj, cri);
    if( null != pc ) {
      user = pc.getUserName();
      pass = pc.getPassword();
      // The password array is handed on as the credential returned it, with no copy made here.
      mc = new JCXManagedConnection(this, user, pass);
      exit(CLASS, METHOD);
      return mc;
    } else {
      throw new javax.resource.spi.SecurityException( "Unable to get resource" +
                                                      " credentials." );
    } // if(null != pc)
  } // createManagedConnection (Subject, ConnectionRequestInfo) -------



  /**
     Returns a  matched <code>ManagedConnection</code> from the candidate
     set  of <code>ManagedConnection</code>.
     
     @param theSet  - candidate set of
     <code>ManagedConnection</code> objects
     
     @param theSubject - Caller's security information
     
     @param cri - Additional resource adapter specific
     connection request information
     
     @return <code>ManagedConnection</code> if resource adapter finds an
     acceptable match otherwise null
     
     @throws ResourceException - Generic exception
     
     @throws SecurityException - Security exception
     
     @throws ResourceAdapterInternalException - Resource adapter
     internal error condition
     */
   public ManagedConnection
     matchManagedConnections (Set theSet,
                              Subject theSubject,
                              ConnectionRequestInfo cri)
     throws ResourceException {
     final String METHOD = "matchManagedConnections";
     Object setObj = null;
     enter( CLASS, METHOD );

     JCXManagedConnection mc = null;
     // Credentials are resolved once and compared with every candidate. The first candidate with
     // an equal user name and equal password characters wins; without credentials none does. Null
     // means no match, so the container creates a new connection.
     PasswordCredential pc = ResourceUtils.getPasswordCredential( this,
                                                                  theSubject,
                                                                  cri );
     for (Iterator setIter = theSet.iterator(); setIter.hasNext(); ) {
       setObj = setIter.next();
       // Objects of any other type in the set are skipped.
       if( setObj instanceof JCXManagedConnection ) {
         if( setObj != null ) { 
           JCXManagedConnection candidate = ( JCXManagedConnection ) setObj;
           // Only credentials are compared, and the candidate's state is not examined.
           if( pc != null && candidate.getUserName().equals( pc.getUserName() )
               && Arrays.equals( candidate.getPassword(), pc.getPassword() ) ) {
             // we have a match:
             mc = candidate;
             break;
           } // if (candidate.getUserName())
         } // if (setObj != null) 
       } // if (setObj instanceof JCXManagedConnection)
     } // for (setIter)

     exit(CLASS, METHOD);
     return( mc );

  } // matchManagedConnections (java.util.Set, ConnectionRequestInfo) -



  public Object createConnectionFactory ()
    throws ResourceException {
    final String METHOD = "createConnectionFactory()";
    enter( CLASS, METHOD );
    // The JCXConnectionFactory receives null in place of a ConnectionManager.
    JCXConnectionFactory cxf = new JCXConnectionFactory( this, null );
    this.exit( CLASS, METHOD );
    return( cxf );
  } // createConnectionFactory () --------------------------------



  public Object
    createConnectionFactory(ConnectionManager cxManager)
    throws ResourceException {
    final String METHOD = "createConnectionFactory(ConnectionManager)";
    enter( CLASS, METHOD );
    JCXConnectionFactory cxf = new JCXConnectionFactory( this, cxManager );
    this.exit( CLASS, METHOD );
    return( cxf );
  } // createConnectionFactory (ConnectionManager) ---------------



  public int hashCode() {
    final String METHOD = "hashCode";
    enter( CLASS, METHOD );
    // For example, a name whose hashCode is 65 with port 1 gives 66. A null factory name throws
    // NullPointerException here.
    int hc = m_factoryName.hashCode() + port;
    exit( CLASS, METHOD );
    return( hc );
  } // hashCode () -------------------------------------------------



  public boolean equals(Object obj) {
    final String METHOD = "equals";
    boolean ret = false;
    enter( CLASS, METHOD );

    // instanceof is already false for null, so the first test adds nothing.
    if( (null != obj) && (obj instanceof JCXManagedConnectionFactory) ) {
      String otherName = (( JCXManagedConnectionFactory ) obj ).m_factoryName;
      String name = m_factoryName;

      // Two factories with null names are equal, while a null name never equals a non-null one.
      if ( otherName != null) {
        ret = otherName.equals( name );
      } else {
        ret = (name == null);
      } // if (otherName != null)
      // factories of other servers or ports are other resources, as hashCode tells
      JCXManagedConnectionFactory other = ( JCXManagedConnectionFactory ) obj;
      ret = ret && port == other.port
        && (m_server == null ? other.m_server == null : m_server.equals( other.m_server ));
    } // if ( null != obj ...)

    exit( CLASS, METHOD );

    return( ret );
  } // equals (Object) ------------------------------------------------



  public String getServerName () {
    final String METHOD = "getServerName";
    enter( CLASS, METHOD );
    exit( CLASS, METHOD );
    return m_server;
  } // getServerName () ----------------------------------------------



  /** Sets the server name. */
  public void setServerName (String server) {
    final String METHOD = "setServerName";
    enter( CLASS, METHOD );
    m_server = server;
    exit( CLASS, METHOD );
  } // setServerName (String) ------------------------------------------



  /** Returns the port number being used. */
  public int getPortNumber () {
    final String METHOD = "getPortNumber";
    enter( CLASS, METHOD );
    exit( CLASS, METHOD );
    return( port );
  } // getPortNumber () -----------------------------------------------



  /** Sets the port number. */
  public void setPortNumber (int port) {
    final String METHOD = "setPortNumber";
    enter( CLASS, METHOD );
    this.port = port;
    exit( CLASS, METHOD );
  } // setPortNumber (int) ----------------------------------------
    
} // class JCXManagedConnectionFactory --------------------------------
