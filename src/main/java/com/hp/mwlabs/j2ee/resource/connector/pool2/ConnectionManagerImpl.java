package com.hp.mwlabs.j2ee.resource.connector.pool2;

import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.resource.JMXPortal;
import com.hp.mw.resource.pool2.PoolManager;
import com.hp.mwlabs.j2ee.resource.connector.ConnectorLog;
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
 * ConnectionManager implementation that allocates connections through a
 * BasicPoolManager, building the Subject for container managed
 * authentication when required.
 */
public class ConnectionManagerImpl extends Object implements ConnectionManager {
    public static final String LOGWRITER_EXCEPTION = "LOGWRITER_EXCEPTION";

    public static final String ERROR_UNREGISTERING_MCF = "ERROR_UNREGISTERING_MCF";

    public static final String APP_MANAGED_AUTH_OVERRIDDEN = "APP_MANAGED_AUTH_OVERRIDDEN";

    public static final String AUTHENTICATION_EXCEPTION = "AUTHENTICATION_EXCEPTION";

    public static final String CONTAINER_MANAGED = "CONTAINER_MANAGED";

    public static final String NO_SUBJECT_FOUND = "NO_SUBJECT_FOUND";

    public static final String REQUEST_INFO_IS_NULL = "REQUEST_INFO_IS_NULL";

    public static final String RESOURCE_AUTH_NOT_FOUND = "RESOURCE_AUTH_NOT_FOUND";

    // Class strings for use in debugging
    public static final String CLASS = ConnectionManagerImpl.class.getName();

    private PoolManager m_poolManager;

    private Logger m_logger = ConnectorLog.getLogger(CLASS);

    private ConnectorConfigRepository m_repository;

    private TransactionManager m_transactionManager = null;

    static boolean first = true;

    /**
     * Constructor
     * 
     * @param repo
     * @param transactionManager
     * @param jmxPortal
     */
    public ConnectionManagerImpl(ConnectorConfigRepository repo, TransactionManager transactionManager,
            JMXPortal jmxPortal) {
        m_transactionManager = transactionManager;
        m_repository = repo;

        // Create Pool Manager.
        m_poolManager = new BasicPoolManager(m_transactionManager, jmxPortal);
    }

    /**
     * This method cleans up all resources associated with this class: it stops the pools.
     */
    public
     void cleanup() {
        m_poolManager.stop();
    }

    /**
     * This method return the m_poolManager for this connection manager.
     */
    public PoolManager getPoolManager() {
        return (this.m_poolManager);
    }

    /**
     * This method handles the allocation of connections. The Resource Adapter
     * calls this method.
     */
    public Object allocateConnection(ManagedConnectionFactory factory, ConnectionRequestInfo requestInfo)
            throws ResourceException {
        String METHOD = "allocateConnection";
        m_logger.debug("ENTER", CLASS, METHOD);
        Subject subject = null;

        // If container managed authentication is configured,
        // get the security identity here

        ConnectorConfig config = null;
        try {
            // A null factory, an unknown factory or a null config raises a NullPointerException.
            // That exception, including any from getSubject, is converted below into a
            // ResourceException.
            config = m_repository.findConfigurationByConnectionFactory(factory);
            if (config.isAuthenticationContainerManaged()) {
                // Build the subject for the factory
                subject = getSubject(factory);
                // SecurityException is a ResourceException and is not caught by the handler below.
                if (subject == null) {
                    m_logger.warn("ERR_CREATING_SUBJECT", config.getConfigName());
                    throw new javax.resource.spi.SecurityException("ERR_CREATING_SUBJECT");
                }
            } else if (requestInfo == null) {
                // Without container-managed authentication, missing request info is only warned
                // about, and allocation goes ahead.
                m_logger.warn(REQUEST_INFO_IS_NULL, factory);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            m_logger.error(AUTHENTICATION_EXCEPTION, e);
            ResourceException re = new ResourceException("Exception determining resource authentication, "
                    + "ManagedConnectionFactory may be null");
            re.setLinkedException(e);
            throw re;
        }

        // Get a connection from the pool, either a new one or an existing one.
        Object conn = m_poolManager.getConnection(this, // connectionManagerImpl
                factory, requestInfo, subject);

        // An IllegalStateException from the pool manager for an unregistered factory passes
        // through unconverted.
        return conn;
    }

    /**
     * A dummy principal until real security is supported in mw.
     */
    private Principal getConnectorPrincipal(ManagedConnectionFactory fact) {
        // The name is fixed. equals accepts any Principal with the same name, not just this class.
        Principal p = new Principal() {
            private String name = "Test User";

            public String getName() {
                return name;
            }

            public boolean equals(Object another) {
                if ((another instanceof Principal)) {
                    return ((Principal) another).getName().equals(name);
                } else {
                    return false;
                }
            }

            public int hashCode() {
                return name.hashCode();
            }

            public String toString() {
                return name;
            }
        };
        return p;
    }

    /**
     * Subject building routine. This is used for container managed
     * authentication. The credential is either retrieved from the
     * ConnectorConfig if any, if not, it is built from the caller's
     * Subject.
     * 
     * @param ManagedConnectionFactory
     * @return the Subject, or null if no credential could be found
     */
    private Subject getSubject(ManagedConnectionFactory factory) {
        Subject subject = null;
        PasswordCredential cred = null;

        // The repository is queried again rather than reusing the caller's config.
        ConnectorConfig config = m_repository.findConfigurationByConnectionFactory(factory);

        if (config != null) {
            cred = config.getConfigCredential();

            if (cred != null) {
                cred.setManagedConnectionFactory(factory);
            }
        }
        // The caller's identity is used only when the config supplies no credential.
        if (cred == null) // then use caller's Principal
        {
            cred = getCallerPrincipalCredential();
        }
        if (cred != null) {
            Principal principal = new PrincipalImpl(cred.getUserName());
            // The factory is set here as well, so a caller-derived credential is also tied to this
            // factory.
            cred.setManagedConnectionFactory(factory);
            subject = new Subject();
            subject.getPrincipals().add(principal);
            // The Subject holds one principal and the PasswordCredential as a private credential.
            subject.getPrivateCredentials().add(cred);
        } else {
            subject = null;
        }

        return subject;
    }

    /*
     * IMPORTANT: the identity of the user must already be set into the
     * AccessControlContext. Returns a PasswordCredential built from the first
     * public mwlabs PasswordCredential of the caller's Subject. If there is no
     * Subject, or it holds no such credential, null will be returned.
     */
    private PasswordCredential getCallerPrincipalCredential() {
        Subject subject = null;
        PasswordCredential cred = null;
        String id = null;
        char[] passwd = null;

        // null when no Subject is bound to the current access control context.
        subject = Subject.getSubject(AccessController.getContext());

        if (subject != null && !subject.getPublicCredentials(com.hp.mwlabs.security.PasswordCredential.class).isEmpty()) {
            Set pub = subject.getPublicCredentials(com.hp.mwlabs.security.PasswordCredential.class);
            // The first public credential of the mwlabs PasswordCredential type; other
            // credentials, such as a certificate, are passed over.
            com.hp.mwlabs.security.PasswordCredential passwordCred = (com.hp.mwlabs.security.PasswordCredential) pub
                    .iterator().next();

            id = passwordCred.getUserName();
            passwd = passwordCred.getPassword();
            cred = new PasswordCredential(id, passwd);
        } else {
            m_logger.debug(NO_SUBJECT_FOUND);
        }

        return cred;
    }

    /**
     * Check if JAAS is available.
     */
    private boolean checkForJAAS() {
        String METHOD = "checkForJAAS";
        m_logger.debug("ENTER", CLASS, METHOD);

        boolean jaasPresent = false;

        // Any failure to load the class is reported as false; nothing is logged.
        try {
            Class.forName("javax.security.auth.login.Configuration");
            jaasPresent = true;
        } catch (Exception e) {
        }

        return jaasPresent;
    }

    public static String getExceptionMessage(Throwable t) {
        if (t instanceof ResourceException) {
            // Only one level of linked exception is unwrapped.
            Exception e = ((ResourceException) t).getLinkedException();
            if (e != null) {
                t = e;
            }
        }
        // A null argument throws NullPointerException.
        return t.toString();
    }

}
