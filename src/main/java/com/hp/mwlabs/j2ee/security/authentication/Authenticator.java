/*
 * Logs users in through JAAS, using a BasicSecurityProvider as the callback handler for the
 * "username_password" module. setAccessProvider stores the provider and then logs in a fixed list
 * of built-in users, filing each resulting Subject under its propagation token in a static table
 * that assert_ reads. Every successful login also records that subject's token in a static field,
 * so the field holds the token of the latest login on any thread.
 */
package com.hp.mwlabs.j2ee.security.authentication;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.security.AccessProvider;

import java.security.Principal;
import java.util.Hashtable;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class Authenticator
{
    private static final String CLASS =
        Authenticator.class.getName();

    private static AccessProvider m_accessProvider = null;

    protected static Logger m_logger = LogChannelFactory.getChannel().
        getLogger();

    /**
     * Keys are propagation tokens, as loadDefaultSubjects puts them; Hashtable methods are
     * synchronized.
     */
    private static Hashtable m_knownSubjects = new Hashtable();

    // Propagation token of the most recently logged in subject
    private static String m_subjectToken = null;


    /**
     * The argument is matched against the token keys; on a miss the entry stored under "guest" is
     * returned, or null if there is none. A null argument makes Hashtable.containsKey throw
     * NullPointerException.
     */
    public static Subject assert_(String userName) {
        if ( m_knownSubjects.containsKey(userName) ) {
            return (Subject)m_knownSubjects.get(userName);
        }
        return (Subject)m_knownSubjects.get("guest");
    }

    /**
     * Any failure other than LoginException is wrapped in a LoginException, so callers handle one
     * type. After success, setSubjectToken needs m_accessProvider to be set.
     */
    public static Subject login(String userName, String password)
        throws LoginException {

        Subject subject = null;
        SecurityProvider provider = null;
        LoginContext context = null;

        try {

            provider = new BasicSecurityProvider(null, null, "XMLJAAS");
            provider.initCredentials(userName, password);
            // If getLoginContext cannot build a context it returns null, context.login() then
            // throws NullPointerException, and the general catch rethrows it as a LoginException.
            context = getLoginContext(provider);
            context.login();
            subject = context.getSubject();

        } catch(LoginException le) {
            System.out.println("LoginContext Exception Authenticating:  "+userName);
            le.printStackTrace();
            throw le;
        } catch(Exception e) {
            System.out.println("LoginContext Exception Authenticating:  "+userName);
            e.printStackTrace();
            throw new LoginException(e.toString());
        }

        setSubjectToken(subject);

        return subject;
    }


    protected static LoginContext getLoginContext(SecurityProvider provider) {
        LoginContext context = null;

        String moduleName = provider.getModuleName();
        try {
            context = new LoginContext(moduleName, provider);
        } catch (LoginException le) {
            le.printStackTrace();
        }
        return context;
    }


    public static Principal getPrincipal(Subject subject) {
        return m_accessProvider.getPrimaryPrincipal(subject);
    }


    /**
     * The assignment must come first, because loadDefaultSubjects calls login, which converts each
     * subject through m_accessProvider.
     */
    public static void setAccessProvider(AccessProvider accessProvider) {
        m_accessProvider = accessProvider;
        loadDefaultSubjects();
    }


    /**
     * Each failed login is printed and skipped, so the table can hold fewer entries than the list.
     * Each successful login overwrites m_subjectToken, so afterwards it holds the last loaded
     * user's token.
     */
    protected static void loadDefaultSubjects() {
        String[] users = {"mdbuser", "sampleuser", "demouser", "servletuser",
                          "guest", "mdbuser"};
        String[] userPwds = {"MDBUSER_PASSWORD", "SAMPLEUSER_PASSWORD", "DEMOUSER_PASSWORD",
                             "SERVLETUSER_PASSWORD", "GUEST_PASSWORD", "MDBUSER_PASSWORD"};

        Subject sub = null;
        for ( int i=0; i< users.length; i++ ) {
            try {
                sub = login(users[i], userPwds[i]);
                m_knownSubjects.put
                    (m_accessProvider.getPropagationTokenForSubject(sub), sub);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public static void setSubjectToken(Subject subject) {
        m_subjectToken =
            (String)m_accessProvider.getPropagationTokenForSubject(subject);
    }

    public static String getSubjectToken() {
        return m_subjectToken;
    }

}
