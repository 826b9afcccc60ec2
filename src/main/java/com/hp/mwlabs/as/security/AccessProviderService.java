package com.hp.mwlabs.as.security;

import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.Startable;
import com.hp.mw.security.AccessProvider;
import com.hp.mw.security.Realm;
import com.hp.mw.security.SecurityUtils;
import com.hp.mwlabs.j2ee.security.ClientSubject;
import com.hp.mwlabs.j2ee.security.authentication.Authenticator;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The service that hosts the security realms. Its configuration names each realm:
 * <pre>
 *   &lt;realm name="jdbc" class="com.hp.mwlabs.security.realms.jdbc.BasicJDBCRealm"&gt;
 *     &lt;option name="dataURL" value="file:conf/jdbc-realm.xml"/&gt;
 *   &lt;/realm&gt;
 * </pre>
 * On start it creates each realm, hands it its name (the option "realmName") and its options,
 * initializes it through <code>initializeRealm</code>, and then hands itself, as the
 * <code>AccessProvider</code>, to <code>ClientSubject</code> and <code>Authenticator</code>.
 * The JAAS login module {@link RealmLoginModule} finds the realms here by name.
 */
public class AccessProviderService implements Service, Startable, AccessProvider
{
    public static final String CLASS = AccessProviderService.class.getName();

    /** The realms of the started services, by name. */
    private static Map m_realms = new HashMap();

    protected ServiceContext m_context;

    public void setServiceContext(ServiceContext context) {
        m_context = context;
    }

    public void startService() throws ServiceException {
        try {
            NodeList realms = m_context.cloneConfiguration().getDocument().getElementsByTagName("realm");
            for (int i = 0; i < realms.getLength(); i++) {
                Element element = (Element) realms.item(i);
                Realm realm = (Realm) Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance();
                realm.putOption("realmName", element.getAttribute("name"));
                NodeList options = element.getElementsByTagName("option");
                for (int j = 0; j < options.getLength(); j++) {
                    Element option = (Element) options.item(j);
                    realm.putOption(option.getAttribute("name"), option.getAttribute("value"));
                }
                initializeRealm(realm);
                m_realms.put(element.getAttribute("name"), realm);
            }
        } catch (Exception e) {
            throw new ServiceException(CLASS, "1", e);
        }
        ClientSubject.setAccessProvider(this);
        Authenticator.setAccessProvider(this);
    }

    protected void initializeRealm(Realm realm) {
        realm.initialize();
    }

    /**
     * Returns the realm of that name, or null.
     */
    public static Realm getRealm(String name) {
        return (Realm) m_realms.get(name);
    }

    /**
     * The token is the name of the subject's primary principal; null when it has none.
     */
    public Object getPropagationTokenForSubject(Subject subject) {
        Principal principal = getPrimaryPrincipal(subject);
        return (principal == null) ? null : principal.getName();
    }

    public Principal getPrimaryPrincipal(Subject subject) {
        return SecurityUtils.getPrimaryPrincipal(subject);
    }
}
