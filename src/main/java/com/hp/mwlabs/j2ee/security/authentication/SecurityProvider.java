package com.hp.mwlabs.j2ee.security.authentication;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

/**
 * Base security provider that encapsultates the acquisition of an appropriate , esp. LoginModule, for use within the EJB
 * container. It simply receives the request and decides whether any action is needed and what that action should be.
 * Only one option is currently supported: BASIC.
 * <p>
 * The assumption underlying the introduction of this class is that there will be different methods to provide an
 * authentication module that can establish a Subject.
 */
abstract public class SecurityProvider implements CallbackHandler
{
    /** String for client-cert authentication type (all-uppercase) */
    public static final String CLIENT_CERT_AUTH = "CERT-CLIENT";

    /** String for basic autehntication type (all-uppercase) */
    public static final String BASIC_AUTH = "BASIC";

    /** flag that states whether or not we have established a Subject yet? */
    protected boolean m_hasCredentials;

    /** Subject resulting from the authentication/authorization process */
    protected Subject m_subject;
    
    /** Roles of requesting user. If null, no authentication is needed. */
    protected String[] m_roles;

    /** Type of authentication needed */
    protected String m_authType;

    /** 
	 * Ctor that creates the security provider and initializes some state.
	 */
    public SecurityProvider(Subject subject, String[] roles, String authType)
    {
        // The setters are public and not final, so a subclass that overrides them has its versions
        // called here, before its own constructor body runs.
        setSubject(subject);
        setRoles(roles);
        // Every provider starts without credentials. Only subclasses can raise this flag, because
        // the setter is protected.
        setHasCredentials(false);
        m_authType = authType;
    }

    /** Does this provider have credentials been established yet? */
    public boolean hasCredentials()
    {
        return m_hasCredentials;
    }
    
    /** Sets the credentials been established. Intentionally protected for now. */
    protected void setHasCredentials(boolean hasCredentials)
    {
        m_hasCredentials = hasCredentials;
    }
    
    /** Get the subject */
    public Subject getSubject()
    {
        return m_subject;
    }
    
    /** Set the subject */
    public void setSubject(Subject subject)
    {
        m_subject = subject;
    }
    
    /** Get the roles */
    public String[] getRoles()
    {
        return m_roles;
    }
    
    /** Set the roles */
    public void setRoles(String[] roles)
    {
    	 m_roles = roles;
    }

    /** 
     * Check if credentials are NOT yet acquired. True if not otherwise false 
     */
    public boolean needsCredentials()
    {
        // True only while there is no Subject and the flag is unset. Either one on its own makes
        // this false.
        return (getSubject() == null && !hasCredentials());
    }

    /** Checks if caller identity needs to be authenticated. */
    public boolean needsAuthentication()
    {
        // Null roles mean no authentication is required, even without a Subject. An empty array
        // still counts as roles and does require it.
        return (getSubject() == null && getRoles() != null);
    }

    /** Handle callbacks; you may want to see JAAS point documents for this  */
    public abstract void handle(Callback[] callbacks);

    /** initialize this provider with problem specific credentials (very likely user/password should be the
     * mapped onto a JAAS login context). */
    public abstract void initCredentials(String userName, String password) throws CredentialsNotFoundException;

    /**
     * Perform implementation specific work, whatever, to prepare for a credential request
     */
    public abstract void prepareForCredentialRequest() throws PreparationException, UnsupportedOperationException;

    /**
     * Handle the successful authentication and/or authorization 
     */
    public abstract void handleAuthenticationSuccess() throws HandleException;

    /**
     * Handle authentication and/or authorization failures 
     */
    public abstract void handleAuthenticationFailure() throws HandleException;

    /**
     * Return the JAAS module name that this provider uses
     */
    public abstract String getModuleName();
}
