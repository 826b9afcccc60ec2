package com.hp.mwlabs.as.security;

import com.hp.mw.security.Realm;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * The JAAS login module of the server: it logs in against the realm of the access provider
 * service named by the option "realmName". The module's options are the realm's login context,
 * so <code>credentials="certificate"</code> asks for a client certificate. See conf/jaas.config.
 */
public class RealmLoginModule implements LoginModule
{
    private Subject m_subject;

    private CallbackHandler m_handler;

    private Map m_options;

    /** The subject the realm validated, until commit or abort. */
    private Subject m_realmSubject = null;

    public void initialize(Subject subject, CallbackHandler handler, Map sharedState, Map options) {
        m_subject = subject;
        m_handler = handler;
        m_options = options;
    }

    public boolean login() throws LoginException {
        Realm realm = AccessProviderService.getRealm((String) m_options.get("realmName"));
        if (realm == null) {
            throw new LoginException("No realm " + m_options.get("realmName"));
        }
        Object context = realm.initializeContext(m_options);
        Callback[] callbacks = realm.getRequiredLoginCallbacks(context);
        try {
            m_handler.handle(callbacks);
        } catch (Exception e) {
            throw new LoginException(e.toString());
        }
        m_realmSubject = realm.validateLogin(context, callbacks);
        return true;
    }

    public boolean commit() {
        if (m_realmSubject == null) {
            return false;
        }
        m_subject.getPrincipals().addAll(m_realmSubject.getPrincipals());
        m_subject.getPublicCredentials().addAll(m_realmSubject.getPublicCredentials());
        return true;
    }

    public boolean abort() {
        m_realmSubject = null;
        return true;
    }

    public boolean logout() {
        if (m_realmSubject != null) {
            m_subject.getPrincipals().removeAll(m_realmSubject.getPrincipals());
            m_subject.getPublicCredentials().removeAll(m_realmSubject.getPublicCredentials());
            m_realmSubject = null;
        }
        return true;
    }
}
