package com.hp.mwlabs.as.security;

import static org.junit.Assert.assertEquals;

import com.hp.mw.csf.ServiceHost;
import com.hp.mwlabs.j2ee.security.authentication.Authenticator;
import com.hp.mwlabs.security.PasswordCredential;
import com.hp.mwlabs.security.realms.jdbc.BasicJDBCRealm;

import java.io.File;
import java.nio.file.Files;

import javax.security.auth.Subject;

import org.junit.Test;

/**
 * A login through the server's JAAS entry: the host starts the connector service with the
 * realm's data source and the access provider with the JDBC realm of conf/.
 */
public class AccessProviderServiceTest
{
    @Test
    public void loginThroughTheJaasEntry() throws Exception
    {
        System.setProperty("java.security.auth.login.config", "conf/jaas.config");
        File config = File.createTempFile("server", ".xml");
        config.deleteOnExit();
        Files.write(config.toPath(), ("<server name=\"sectest\">"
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
        ServiceHost host = new ServiceHost(config);
        try {
            host.start();
            ((BasicJDBCRealm) AccessProviderService.getRealm("jdbc")).addUser("anna", "secret");

            Subject subject = Authenticator.login("anna", "secret");
            assertEquals("anna@jdbc", Authenticator.getPrincipal(subject).toString());
            assertEquals("anna", Authenticator.getSubjectToken());
            PasswordCredential credential = (PasswordCredential) subject.getPublicCredentials().iterator().next();
            assertEquals("secret", new String(credential.getPassword()));
        } finally {
            host.stop();
        }
    }
}
