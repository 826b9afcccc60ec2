/*
 * Username and password callback handler for JAAS, registered under BASIC_AUTH with its
 * superclass. initCredentials stores the name and password and flags credentials as present;
 * handle then answers NameCallback and PasswordCallback from them when a login module asks.
 * getModuleName names the JAAS entry "username_password" that Authenticator.getLoginContext passes
 * to LoginContext. Credential requests and authentication failure both end in exceptions, while
 * success does nothing.
 */
package com.hp.mwlabs.j2ee.security.authentication;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

public class    BasicSecurityProvider
    extends SecurityProvider
{
    public static final String CLASS = BasicSecurityProvider.class.getName();

    protected String m_name;

    protected String m_password;

    protected String m_realm;

    /**
     * Creates a new BasicSecurityProvider object.
     */
    public BasicSecurityProvider(Subject subject, String[] roles, String realm)
    {
        // Name and password start null until initCredentials; the realm is stored and only read
        // through getRealm.
        super(subject, roles, BASIC_AUTH);
        setName(null);
        setPassword(null);
        setRealm(realm);
    }

    protected void setName(String name)
    {
        m_name = name;
    }

    protected String getName()
    {
        return m_name;
    }

    protected void setPassword(String password)
    {
        m_password = password;
    }

    protected String getPassword()
    {
        return m_password;
    }

    protected String getRealm()
    {
        return m_realm;
    }

    protected void setRealm(String realm)
    {
        m_realm = realm;
    }

    public void handle(Callback[] callbacks)
    {
        // Without the credentials flag, which initCredentials sets, every callback is left
        // unanswered.
        if (hasCredentials()) {
            // In order for login to proceed, module is asking for
            // user name and password.  We are able to acquire them
            for (int i = 0; i < callbacks.length; i++) {
                if (callbacks[i] instanceof NameCallback) {
                    NameCallback name = (NameCallback) callbacks[i];

                    name.setName(m_name);
                }

                if (callbacks[i] instanceof PasswordCallback) {
                    PasswordCallback password =
                        (PasswordCallback) callbacks[i];

                    // A null password, for example from initCredentials(user, null), throws
                    // NullPointerException here.
                    password.setPassword(m_password.toCharArray());
                }
            }
        }
    }

    public void initCredentials(String user, String pwd)
    {
        setName(user);
        setPassword(pwd);
        setHasCredentials(true);
    }

    public void prepareForCredentialRequest()
        throws PreparationException, UnsupportedOperationException
    {
        // Always throws: this provider cannot prompt for credentials and only works with ones
        // given to initCredentials.
        throw new PreparationException(PreparationException.CLASS, 100);
    }

    public void handleAuthenticationSuccess()
        throws HandleException
    {
    }

    public void handleAuthenticationFailure()
        throws HandleException
    {
        // Id 100 here; the certificate provider uses 102.
        throw new HandleException(HandleException.CLASS, 100);
    }

    public String getModuleName()
    {
        return "username_password";
    }

}
