package com.hp.mwlabs.j2ee.resource.connector.pool;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.resource.JMXPortal;
import com.hp.mw.resource.pool.PoolManager;
import com.hp.mwlabs.j2ee.resource.connector.repository.ConnectorConfig;
import com.hp.mwlabs.j2ee.resource.connector.repository.ConnectorConfigRepository;

import java.security.AccessController;
import java.security.Principal;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.transaction.TransactionManager;

/**
 * Connection manager that hands out connection handles from a BasicPoolManager. For each factory
 * it decides whether sign-on is container managed and, if so, builds the Subject passed to the
 * pool.
 */
public class ConnectionManagerImpl implements ConnectionManager {
  public static final String LOGWRITER_EXCEPTION =
    "LOGWRITER_EXCEPTION";
  public static final String ERROR_UNREGISTERING_MCF =
    "ERROR_UNREGISTERING_MCF";
  public static final String APP_MANAGED_AUTH_OVERRIDDEN =
    "APP_MANAGED_AUTH_OVERRIDDEN";
  public static final String AUTHENTICATION_EXCEPTION =
    "AUTHENTICATION_EXCEPTION";
  public static final String CONTAINER_MANAGED =
    "CONTAINER_MANAGED";
  public static final String NO_SUBJECT_FOUND =
      "NO_SUBJECT_FOUND";
  public static final String REQUEST_INFO_IS_NULL =
      "REQUEST_INFO_IS_NULL";
  public static final String RESOURCE_AUTH_NOT_FOUND =
      "RESOURCE_AUTH_NOT_FOUND";
  /**
   * Class name passed as the source to every debug ENTER log line.
   */
  public static final String CLASS =
      ConnectionManagerImpl.class.getName();

  private PoolManager m_poolManager;
  private Logger m_logger = LogChannelFactory.getChannel().getLogger();
  private ConnectorConfigRepository m_repository;
  private TransactionManager m_transactionManager = null;
  static boolean first = true;

  public ConnectionManagerImpl(
      ConnectorConfigRepository repo, TransactionManager transactionManager,
      JMXPortal jmxPortal) {
    m_transactionManager = transactionManager;
    m_repository = repo;
    m_poolManager =  new BasicPoolManager(m_transactionManager, jmxPortal);
  }

  public void cleanup() {
  }

	/**
	 * Returns the poolManager.
	 * @return PoolManager
	 */
	public PoolManager getPoolManager() {
		return m_poolManager;
	}

  /**
   * Allocate and return a connection handle associated 
   * to the given managed connection factory.
   * 
   * @param   factory       the managed connection factory of the desired
   *                        managed connection
   * @param   requestInfo   the connection request information
   *
   * @return  A connection handle.
   *
   * @exception ResourceException
   *      generic exception if operation fails
   *
   */
  public Object allocateConnection(ManagedConnectionFactory factory, ConnectionRequestInfo requestInfo)
        throws ResourceException {
    final String METHOD = "allocateConnection";
    m_logger.debug("ENTER", CLASS, METHOD);
    boolean containerManagedAuth = false;
    Subject subject = null;

    try {
      // Authentication is container managed when the configuration says so or when it forces it. A
      // factory with no configuration leads to the NullPointerException handler below.
      containerManagedAuth =
      m_repository.findConfigurationByConnectionFactory(factory)
          .isAuthenticationContainerManaged();
      if( !containerManagedAuth && m_repository.findConfigurationByConnectionFactory(factory)
                .isContainerManagedAuthForced()){
      containerManagedAuth = true;
      m_logger.debug(APP_MANAGED_AUTH_OVERRIDDEN);
      }
      m_logger.debug( CONTAINER_MANAGED, factory, (containerManagedAuth ? "true" : "false") );

      // Container-managed sign-on cannot proceed without a Subject. A missing credential fails
      // here rather than in the pool.
      if( containerManagedAuth ) {
        subject = getSubject(factory);
        if( subject == null ) {
          throw new javax.resource.spi.SecurityException("Unable to create Subject. Missing Application Username and/or Password.");
        }
      } else {
        // On the application-managed path the subject stays null and requestInfo goes to the pool
        // unchanged, even when it is null.
        if( requestInfo == null ) {
          m_logger.warn(REQUEST_INFO_IS_NULL, factory);
          // A null request info is tolerated; only a warning is logged.
        }
      }
    } catch ( NullPointerException e) {
      e.printStackTrace();
      m_logger.error(AUTHENTICATION_EXCEPTION, e);
      ResourceException re = new ResourceException(
        "Exception determining resource authentication, " +
         "ManagedConnectionFactory may be null");
      re.setLinkedException(e);
      throw re;
    }

    // The manager itself is the pool client for every handle it requests.
    Object client = this;
    return m_poolManager.getConnectionHandle(
        client,
        factory,
        requestInfo,
        subject);
  }


    private Principal getConnectorPrincipal( ManagedConnectionFactory fact ) {

         // Equality is by name against any Principal, and hashCode follows the name so the two
         // stay consistent.
         Principal p = new Principal() {
                    private String name = "Test User";
                    public String getName(){
                      return name;
                    }

                    public boolean equals(Object another){
                       if( another instanceof Principal ) {
                        return ((Principal)another).getName().equals(name);
                       }
                       return false;
                    }

                    public int hashCode(){
                      return name.hashCode();
                    }

                    public String toString(){
                        return name;
                    }
                 };

        return p;
    }

    /**
     * A credential configured for the factory takes precedence over the caller's. Returns null
     * only when neither exists. Either credential is bound to the factory before it goes into the
     * Subject.
     */
    private Subject getSubject(ManagedConnectionFactory factory) {
      Subject subject = null;
      PasswordCredential cred = null;

      ConnectorConfig config =
          m_repository.findConfigurationByConnectionFactory(factory);

      if( config != null ) {
        cred = config.getConfigCredential();
        if( cred!= null ) {
          cred.setManagedConnectionFactory(factory);
        }
      }

      if( cred == null ) {
        cred = getCallerPrincipalCredential();
      }

      if( cred != null ) {
        Principal principal = new PrincipalImpl(cred.getUserName());
        cred.setManagedConnectionFactory(factory);
        subject = new Subject();
        subject.getPrincipals().add(principal);
        subject.getPrivateCredentials().add(cred);
      } else {
        subject = null;
      }

      return subject;
    }

    // The caller's credential is held as a
    // com.hp.mwlabs.security.PasswordCredential among the public credentials
    // of the current subject; it is converted here to the connector
    // PasswordCredential the resource adapter expects. Other credentials, such
    // as a certificate, are passed over; a subject without one gives null, as
    // no subject does.
    private PasswordCredential getCallerPrincipalCredential() {

      Subject subject = null;
      PasswordCredential cred = null;
      String id = null;
      char[] passwd = null;

      // Null unless the current code runs inside Subject.doAs or an equivalent.
      subject = Subject.getSubject(AccessController.getContext());

      if( subject != null && !subject.getPublicCredentials(com.hp.mwlabs.security.PasswordCredential.class).isEmpty() ) {
        Set pub = subject.getPublicCredentials(com.hp.mwlabs.security.PasswordCredential.class);
        com.hp.mwlabs.security.PasswordCredential passwordCred  =
           (com.hp.mwlabs.security.PasswordCredential)pub.iterator().next();
        id = passwordCred.getUserName();
        passwd = passwordCred.getPassword();
        cred = new PasswordCredential(id, passwd);
      } else {
        m_logger.debug(NO_SUBJECT_FOUND);
      }

      return cred;
    }


  /**
   *
   * Check whether JAAS (Java Auth and Authorization Service) is available
   *
   * @return TRUE if JAAS is available. Otherwise, FALSE.
   *
   */
  private boolean checkForJAAS() {
      final String METHOD = "checkForJAAS";
      m_logger.debug("ENTER", CLASS, METHOD);
    boolean jaasPresent = false;

    try {
      // Load JAAS classes
      Class.forName("javax.security.auth.login.Configuration");
      jaasPresent = true;
    }
    catch (Exception ex) {
      // jaasPresent will be false if loading fails
    }

    return jaasPresent;
  }

  /**
   * Returns the String message associated with the root cause of t.  If there
   * is a linked exception in the ResourceException it will be used.
   */
  public static String getExceptionMessage(Throwable t) {
    // Only one level of linking is unwrapped. For example, a ResourceException linking an
    // SQLException yields the SQLException's toString(), and one with no link yields its own.
    if(t instanceof ResourceException) {
      Exception e = ((ResourceException) t).getLinkedException();
      if(e != null) {
        t = e;
      }
    }

    return t.toString();
  }


}
