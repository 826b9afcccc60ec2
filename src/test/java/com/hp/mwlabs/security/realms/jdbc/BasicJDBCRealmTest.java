/*
 * Tests the JDBC realm against a new H2 in-memory database for each test, built from the table
 * script and configured by the realm document under conf. setUp links a data source factory to the
 * realm, sets its options and initializes it. Each test then adds users, groups and roles through
 * the realm and checks queries, logins, role resolution and the row limit. Logins pass through the
 * realm's own callbacks. The conf paths are relative, so the tests must run from the directory
 * that contains conf.
 */
package com.hp.mwlabs.security.realms.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mw.security.DataSourceFactory;
import com.hp.mw.security.SecurityUtils;
import com.hp.mw.security.realms.TooManyUsersException;
import com.hp.mw.security.realms.UserAlreadyExistsException;
import com.hp.mw.security.realms.UserNotFoundException;
import com.hp.mwlabs.security.BasicRole;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Before;
import org.junit.Test;

/**
 * The JDBC realm on the shipped realm document and table script, against H2 in memory.
 */
public class BasicJDBCRealmTest
{
    /**
     * Shared counter that gives each test its own database name, so no data from one test is left
     * over in the next.
     */
    private static int s_databases = 0;

    private BasicJDBCRealm m_realm;

    @Before
    public void setUp() throws Exception
    {
        final JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so rows survive between realm calls. H2 runs the INIT script each time a connection
        // opens.
        dataSource.setURL("jdbc:h2:mem:realm" + (s_databases++)
                + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'conf/realm-tables.sql'");
        m_realm = new BasicJDBCRealm();
        // The factory returns the H2 source only for "realmDS", the same name set in the
        // dataSourceName option below. Any other name gives null.
        m_realm.setDataSourceFactory(new DataSourceFactory() {
            public DataSource getDataSource(String name) {
                return "realmDS".equals(name) ? dataSource : null;
            }

            public void clear() {
            }
        });
        m_realm.putOption("realmName", "jdbc");
        m_realm.putOption("dataSourceName", "realmDS");
        m_realm.putOption("dataURL", new File("conf/jdbc-realm.xml").toURI().toString());
        // Must run after the options are set. loginRules calls it again after it changes an
        // option.
        m_realm.initialize();
    }

    private Subject login(String name, String password) throws Exception
    {
        Map context = new HashMap();
        context.put("realmName", "jdbc");
        // The context is set up first and then used to get the callbacks. The code below expects
        // the name callback at index 0 and the password callback at index 1. A null password is
        // passed on as a null char array.
        Callback[] callbacks = m_realm.getRequiredLoginCallbacks(m_realm.initializeContext(context));
        ((NameCallback) callbacks[0]).setName(name);
        ((PasswordCallback) callbacks[1]).setPassword(password == null ? null : password.toCharArray());
        return m_realm.validateLogin(context, callbacks);
    }

    /**
     * Passes only on a FailedLoginException with exactly this message. Any other exception
     * propagates and fails the test.
     */
    private void assertLoginFails(String name, String password, String message) throws Exception
    {
        try {
            login(name, password);
            fail("login of " + name);
        } catch (FailedLoginException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void administrationRound() throws Exception
    {
        m_realm.addUser("anna", "secret");
        m_realm.addUser("hanna", "secret");
        m_realm.addUser("bob", "secret");
        m_realm.addGroup("staff");
        m_realm.addRole("reader");
        m_realm.addRole("writer");
        m_realm.addUserToGroup("anna", "staff");
        m_realm.addUserToGroup("bob", "staff");
        m_realm.addGroupToRole("staff", "reader");
        m_realm.addUserToRole("anna", "writer");

        assertArrayEquals(new String[] { "anna" }, m_realm.getAllUsers("an", "1"));
        assertArrayEquals(new String[] { "anna", "hanna" }, m_realm.getAllUsers("ann", "2"));
        assertArrayEquals(new String[] { "anna", "hanna" }, m_realm.getAllUsers("na", "3"));
        assertArrayEquals(new String[] { "anna", "bob" }, m_realm.getAllUsersForGroup("staff", null, null));
        assertArrayEquals(new String[] { "reader", "writer" }, m_realm.getAllRoles());
        assertArrayEquals(new String[] { "anna" }, m_realm.getAllUsersForRole("writer"));
        // Adding an existing name must throw, not overwrite the password.
        try {
            m_realm.addUser("anna", "other");
            fail("added twice");
        } catch (UserAlreadyExistsException e) {
        }

        // Deleting a user is expected to remove the user's group membership as well, as the next
        // assertion checks.
        m_realm.deleteUser("bob");
        assertArrayEquals(new String[] { "anna" }, m_realm.getAllUsersForGroup("staff", null, null));
        try {
            m_realm.deleteUser("bob");
            fail("deleted twice");
        } catch (UserNotFoundException e) {
        }
    }

    @Test
    public void loginRules() throws Exception
    {
        m_realm.addUser("anna", "secret");
        Subject subject = login("anna", "secret");
        assertEquals("anna", SecurityUtils.getPrimaryPrincipal(subject).getName());

        assertLoginFails("anna", "wrong", "Wrong password for user anna.");
        assertLoginFails("nobody", "secret", "No such user: nobody.");
        assertLoginFails("", "secret", "A user name and a password are needed.");

        // a digest from the options: stored and compared as Base64
        m_realm.putOption("encryption.algorithm", "SHA-256");
        // Reinitializes so the digest option takes effect. Anna was stored before the digest was
        // set, so her unchanged password is now expected to fail. Bob, stored afterwards, logs in.
        m_realm.initialize();
        m_realm.addUser("bob", "secret");
        login("bob", "secret");
        assertLoginFails("anna", "secret", "Wrong password for user anna.");
    }

    @Test
    public void rolesThroughGroups() throws Exception
    {
        m_realm.addUser("anna", "secret");
        m_realm.addGroup("staff");
        m_realm.addGroup("admins");
        m_realm.addRole("reader");
        m_realm.addRole("writer");
        m_realm.addRole("root");
        m_realm.addUserToGroup("anna", "staff");
        m_realm.addGroupToRole("staff", "reader");
        m_realm.addGroupToRole("admins", "root");
        m_realm.addUserToRole("anna", "writer");

        Subject subject = login("anna", "secret");
        // Two roles are expected: reader through the staff group and writer given directly. Root
        // belongs only to admins, which anna is not in.
        Set roles = m_realm.getAllRoles(subject);
        assertEquals(2, roles.size());
        assertTrue(roles.contains(new BasicRole("reader")));
        assertTrue(m_realm.isUserInRole(subject, "writer"));
        assertFalse(m_realm.isUserInRole(subject, "root"));
        // Passes because reader is held even though root is not.
        assertTrue(m_realm.isUserInRoles(subject, new String[] { "root", "reader" }));
    }

    @Test
    public void maxRowsOfADocumentReadOnChange() throws Exception
    {
        m_realm.addUser("anna", "secret");
        m_realm.addUser("hanna", "secret");
        m_realm.addUser("johanna", "secret");
        // Three users, anna, hanna and johanna, are set up to match this query. That exceeds the
        // limit of 2 set below.
        assertEquals(3, m_realm.getAllUsers("anna", "3").length);

        File directory = Files.createTempDirectory("realm").toFile();
        File limited = new File(directory, "jdbc-realm.xml");
        // The DTD is copied next to the edited document because that document is now in its own
        // temporary directory.
        Files.copy(new File("conf/jdbc-realm-data.dtd").toPath(), new File(directory, "jdbc-realm-data.dtd").toPath());
        String document = new String(Files.readAllBytes(new File("conf/jdbc-realm.xml").toPath()), "UTF-8");
        // Only the max-rows value changes, from 100 to 2. The rest of the document stays the same.
        Files.write(limited.toPath(), document.replace("max-rows=\"100\"", "max-rows=\"2\"").getBytes("UTF-8"));
        // initialize is not called again. The realm is expected to reread the document when the
        // dataURL option changes.
        m_realm.putOption("dataURL", limited.toURI().toString());
        try {
            m_realm.getAllUsers("anna", "3");
            fail("more than max-rows");
        } catch (TooManyUsersException e) {
            // The message gives the limit and the first two matches that were read.
            assertEquals("More than 2 users match; the first are [anna, hanna].", e.getMessage());
        }
    }
}
