/*
 * Tests sign-on and identity propagation against a JDBC realm inside a running service host. Class
 * setup sets the JAAS configuration, starts a host whose data source runs an in-memory database
 * initialized from a script, and adds a test user to the realm. The tests log in by password and
 * by client certificate through JAAS, then call a dynamic servant to see which token arrives when
 * the client ORB sends a logged-in subject, no subject, or a subject without principals. The host
 * is started once for all tests.
 */
package com.hp.mwlabs.as.security;

import static org.junit.Assert.assertEquals;

import com.hp.mw.csf.ServiceHost;
import com.hp.mwlabs.common.util.corba.ORBHolder;
import com.hp.mwlabs.j2ee.corba.interceptors.requestcontext.ORBInitializerImpl;
import com.hp.mwlabs.j2ee.security.ClientSubject;
import com.hp.mwlabs.j2ee.security.ServerSubject;
import com.hp.mwlabs.j2ee.security.authentication.Authenticator;
import com.hp.mwlabs.j2ee.security.authentication.ClientCertSecurityProvider;
import com.hp.mwlabs.security.PasswordCredential;
import com.hp.mwlabs.security.realms.jdbc.BasicJDBCRealm;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.TCKind;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * The host starts the ORB with the request-context interceptors, the connector service with the
 * realm's data source and the access provider with the JDBC realm of conf/.
 */
public class AccessProviderServiceTest
{
    /**
     * Property name follows the ORB initializer registration convention, a fixed prefix plus the
     * class name, and only its name counts. Both the server and client ORBs use it to load the
     * request-context interceptors.
     */
    private static final String INITIALIZER =
        "org.omg.PortableInterceptor.ORBInitializerClass." + ORBInitializerImpl.class.getName();

    private static ServiceHost s_host;

    /** Answers "who" with the caller's token and the user of the subject it asserts. */
    static class WhoServant extends DynamicImplementation
    {
        /**
         * Replies with "token|user", where the user comes from asserting the token. A missing
         * token prints as "null" followed by an empty user, giving "null|".
         */
        public void invoke(ServerRequest request)
        {
            ORB orb = ORBHolder.getORB();
            // A DSI request must have its arguments read, here an empty list, before a result can
            // be set.
            request.arguments(orb.create_list(0));
            String token = (String) ServerSubject.getSubject();
            Any result = orb.create_any();
            result.insert_string(token + "|" + (token == null ? "" : Authenticator.getPrincipal(Authenticator.assert_(token)).getName()));
            request.set_result(result);
        }

        public String[] _all_interfaces(POA poa, byte[] id)
        {
            return new String[] { "IDL:test/Who:1.0" };
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        // Set before any LoginContext is created, so that the login entries come from this file.
        System.setProperty("java.security.auth.login.config", "conf/jaas.config");
        int port;
        // A port free at this moment, handed to the server ORB as its persistent port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File config = File.createTempFile("server", ".xml");
        config.deleteOnExit();
        Files.write(config.toPath(), ("<server name=\"sectest\">"
            + "<service name=\"orb\" class=\"com.hp.mw.services.orb.ORBServiceImpl\"><orb>"
            + "<property name=\"org.omg.CORBA.ORBClass\" value=\"com.sun.corba.ee.impl.orb.ORBImpl\"/>"
            + "<property name=\"com.sun.corba.ee.ORBServerHost\" value=\"127.0.0.1\"/>"
            + "<property name=\"com.sun.corba.ee.POA.ORBPersistentServerPort\" value=\"" + port + "\"/>"
            + "<property name=\"" + INITIALIZER + "\" value=\"\"/><argument value=\"server\"/></orb></service>"
            + "<service name=\"connector\" class=\"com.hp.mwlabs.j2ee.resource.connector.ConnectorService\">"
            + "<connector-service><datasource datasource-name=\"RealmDS\" datasource-type=\"hp-jdbc-notx\">"
            + "<advertised-name>jdbc/RealmDS</advertised-name>"
            + "<vendor-datasource>org.h2.jdbcx.JdbcDataSource</vendor-datasource>"
            + "<vendor-datasource-property name=\"URL\" value=\"jdbc:h2:mem:aps;DB_CLOSE_DELAY=-1;"
            + "INIT=RUNSCRIPT FROM 'conf/realm-tables.sql'\"/>"
            + "<container-managed-security><username>sa</username><password></password></container-managed-security>"
            + "</datasource></connector-service></service>"
            + "<service name=\"access-provider\" class=\"com.hp.mwlabs.as.security.ExtendedAccessProviderService\">"
            + "<access-provider><realm name=\"jdbc\" class=\"com.hp.mwlabs.security.realms.jdbc.BasicJDBCRealm\">"
            + "<option name=\"dataSourceName\" value=\"jdbc/RealmDS\"/>"
            + "<option name=\"dataURL\" value=\"" + new File("conf/jdbc-realm.xml").toURI() + "\"/>"
            + "</realm></access-provider></service></server>").getBytes("UTF-8"));
        s_host = new ServiceHost(config);
        // The realm exists only once the host has started, which is why the test user is added
        // afterwards.
        s_host.start();
        ((BasicJDBCRealm) AccessProviderService.getRealm("jdbc")).addUser("anna", "secret");
    }

    @AfterClass
    public static void stop()
    {
        s_host.stop();
    }

    @Test
    public void loginThroughTheJaasEntry() throws Exception
    {
        // The principal prints as user@realm, the subject token is the bare user name, and the
        // first public credential holds the password in clear.
        Subject subject = Authenticator.login("anna", "secret");
        assertEquals("anna@jdbc", Authenticator.getPrincipal(subject).toString());
        assertEquals("anna", Authenticator.getSubjectToken());
        PasswordCredential credential = (PasswordCredential) subject.getPublicCredentials().iterator().next();
        assertEquals("secret", new String(credential.getPassword()));
    }

    /** A self-signed certificate of CN=carol. */
    private static final String CERTIFICATE = "-----BEGIN CERTIFICATE-----\n"
        + "MIIBOTCB4KADAgECAgkA4dBqm+KB5EcwCgYIKoZIzj0EAwIwEDEOMAwGA1UEAxMF\n"
        + "Y2Fyb2wwIBcNMjYxMjE3MDI1NDAwWhgPMjEyNjExMjMwMjU0MDBaMBAxDjAMBgNV\n"
        + "BAMTBWNhcm9sMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEwjL0sxPt0qctA39W\n"
        + "gI+VDrwwwnu/NAZp3w8sKKDAheuJ+WYe/HFFXs+wm+n88TNoWVVtd5FbystR1ANP\n"
        + "gTadNqMhMB8wHQYDVR0OBBYEFL6cBqrcidCfrP9I3ZKAFhhCqmdLMAoGCCqGSM49\n"
        + "BAMCA0gAMEUCIQC6fdX6TMtU5KfOaF4LOa+694xLCtWmN9oMdEpkDG6ZowIgC7ci\n"
        + "SS8LNNY0UBYB70u56dH+vS5MUY4GfnXv4TWIslM=\n"
        + "-----END CERTIFICATE-----\n";

    @Test
    public void certificateLoginThroughTheJaasEntry() throws Exception
    {
        final X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(CERTIFICATE.getBytes("US-ASCII")));
        ((BasicJDBCRealm) AccessProviderService.getRealm("jdbc")).addUser("CN=carol", "unused");
        // The anonymous subclass's initializer sets the certificate and the has-credentials flag,
        // and the provider then serves as the JAAS callback handler. The realm user was named by
        // the certificate's subject DN.
        ClientCertSecurityProvider provider = new ClientCertSecurityProvider(null, null) {
            {
                setCertificate(certificate);
                setHasCredentials(true);
            }
        };
        LoginContext context = new LoginContext(provider.getModuleName(), provider);
        context.login();
        // The principal is the certificate's DN with the realm suffix, and the certificate itself
        // is the subject's public credential.
        assertEquals("CN=carol@jdbc", Authenticator.getPrincipal(context.getSubject()).toString());
        assertEquals(certificate, context.getSubject().getPublicCredentials().iterator().next());
    }

    @Test
    public void subjectPropagatedToTheServant() throws Exception
    {
        ORB server = ORBHolder.getORB();
        // The servant is activated on the server's root POA, and its IOR is what the client calls.
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        String ior = server.object_to_string(root.servant_to_reference(new WhoServant()));
        Properties properties = new Properties();
        properties.setProperty("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
        properties.setProperty(INITIALIZER, "");
        // The client ORB loads the same interceptors, so it attaches the current subject to its
        // outgoing calls.
        ORB client = ORB.init(new String[] { "client" }, properties);
        Request request = client.string_to_object(ior)._request("who");
        request.set_return_type(client.get_primitive_tc(TCKind.tk_string));
        try {
            ClientSubject.setAppClientSubject(Authenticator.login("anna", "secret"));
            request.invoke();
            // anna is none of the default subjects: assert_ gives guest's
            assertEquals("anna|guest", request.return_value().extract_string());

            // When no subject is sent, the servant sees no token.
            ClientSubject.sendCurrentSubject(null);
            Request none = client.string_to_object(ior)._request("who");
            none.set_return_type(client.get_primitive_tc(TCKind.tk_string));
            none.invoke();
            assertEquals("null|", none.return_value().extract_string());

            // a subject without principals has no token: the call goes out with no identity, not anna's
            ClientSubject.setAppClientSubject(Authenticator.login("anna", "secret"));
            ClientSubject.sendCurrentSubject(new Subject());
            assertEquals("null|", who(client, ior));
            // The same holds when the application client subject itself is replaced by an empty
            // one after a valid login.
            ClientSubject.setAppClientSubject(Authenticator.login("anna", "secret"));
            ClientSubject.setAppClientSubject(new Subject());
            assertEquals("null|", who(client, ior));
        } finally {
            // The client ORB is destroyed even if an assertion fails.
            client.destroy();
        }
    }

    private static String who(ORB client, String ior)
    {
        // A fresh DII request each time, returning the servant's string.
        Request request = client.string_to_object(ior)._request("who");
        request.set_return_type(client.get_primitive_tc(TCKind.tk_string));
        request.invoke();
        return request.return_value().extract_string();
    }
}
