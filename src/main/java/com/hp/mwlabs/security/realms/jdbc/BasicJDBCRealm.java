package com.hp.mwlabs.security.realms.jdbc;

import com.hp.mw.common.util.BASE64;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogLevel;
import com.hp.mw.security.LocalizedFailedLoginException;
import com.hp.mw.security.PrimaryPrincipal;
import com.hp.mw.security.Realm;
import com.hp.mw.security.RealmPrincipal;
import com.hp.mw.security.SecurityUtils;
import com.hp.mw.security.UserNamePrincipal;
import com.hp.mw.security.X509CertificateCallback;
import com.hp.mw.security.auditing.AuditLogConstants;
import com.hp.mw.security.auditing.AuditLogger;
import com.hp.mw.security.realms.GroupAlreadyExistsException;
import com.hp.mw.security.realms.GroupNotFoundException;
import com.hp.mw.security.realms.InvalidArgumentException;
import com.hp.mw.security.realms.MappingAlreadyExistsException;
import com.hp.mw.security.realms.MappingNotFoundException;
import com.hp.mw.security.realms.RoleAlreadyExistsException;
import com.hp.mw.security.realms.RoleNotFoundException;
import com.hp.mw.security.realms.TooManyUsersException;
import com.hp.mw.security.realms.UserAlreadyExistsException;
import com.hp.mw.security.realms.UserNotFoundException;
import com.hp.mwlabs.security.BasicRole;
import com.hp.mwlabs.security.PasswordCredential;
import com.hp.mwlabs.security.realms.ExtendedAbstractRealm;

import java.io.InputStream;
import java.net.URL;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * <P>
 * This class implements a security Realm that gets its information from a
 * database using a JDBC connection.
 * </P>
 * 
 * <P>
 * The data structure is shown below in Figure A.
 * </P>
 * 
 * <P>
 * 
 * <pre>
 * ------------------------------------------------------------------------
 *  |                                                                    |
 *  |                        USERS                                       |
 *  |  user_id                 varchar2(x)     user_name                  |
 *  |  user_password           varchar2(x)                                |
 *  ------------------------------------------------------------------------
 *  ------------------------------------------------------------------------
 *   |                                                                    |
 *   |                        GROUPS                                      |
 *   | group_id                 varchar2(x)     group_name                 |
 *   ------------------------------------------------------------------------
 * 
 *      ------------------------------------------------------------------------
 *       |                                                                    |
 *       |                        ROLES                                       |
 *       | role_id                 varchar2(x)     role_name                  |
 *       ------------------------------------------------------------------------
 * 
 * 
 *        ---------------------------------------------------
 *        |                                                  |
 *        |                USERGROUPS                        |
 *        | user_id                 varchar2(x)               |
 *        | group_id                varchar2(x)               |
 *          ---------------------------------------------------
 * 
 * 
 *           ---------------------------------------------------
 *           |                                                  |
 *           |                USERROLES                         |
 *           | user_id                 varchar2(x)               |
 *           | role_id                varchar2(x)                |
 *            ---------------------------------------------------
 * 
 * 
 *            ---------------------------------------------------
 *            |                                                  |
 *            |                GROUPROLES                        |
 *            | group_id                 varchar2(x)             |
 *            | role_id                varchar2(x)               |
 *             ---------------------------------------------------
 * </pre>
 * 
 * Figure A
 * </P>
 * 
 * <P>
 * The list of operations supported are :-
 * 
 * <pre>
 *    addGroup
 *    addRole
 *    addUser
 *    addGroupToRole
 *    addUserToGroup
 *    addUserToRole
 *    removeGroupFromRole
 *    removeUserFromGroup
 *    removeUserFromRole
 *    updateUser
 *    
 *    deleteUser
 *    deleteGroup
 *    deleteRole 
 *    
 *    getAllRoles
 *    getAllGroups
 *    getAllUsers
 *    getAllUsersForGroup
 *    getAllUsersForRole
 *    getAllGroupsForRole
 *    
 *    validateUserName
 *    validateGroupName
 *    validateRoleName
 *    
 *    getRolesForUser
 *    getGroupsForUser
 *    getRolesForGroup
 * 
 * </pre>
 * 
 * </P>
 * 
 * <P>
 * The configuration XML document that describes the operations is read from
 * the URL set in "dataURL". An example is shown below:-
 * </P>
 * 
 * <P>
 * 
 * <pre>
 * &lt;?xml version=&quot;1.0&quot; encoding=&quot;UTF-8&quot;?&gt;
 * &lt;!DOCTYPE operations SYSTEM &quot;RDBSRealMgr.dtd&quot;&gt;
 * &lt;operations&gt;
 *   &lt;addGroup&gt;
 *       &lt;sql&quot;&gt;
 *           &lt;![CDATA[INSERT INTO GROUPS (GROUP_NAME) VALUES (?)]]&gt;
 *       &lt;/sql&gt;
 *       &lt;input&gt;
 *           &lt;field name=&quot;group_name&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/input&gt;
 *   &lt;/addGroup&gt;
 *  &lt;addRole&gt;
 *       &lt;sql&quot;&gt;
 *           &lt;![CDATA[INSERT INTO ROLES (ROLE_NAME) VALUES (?)]]&gt;
 *       &lt;/sql&gt;
 *       &lt;input&gt;
 *           &lt;field name=&quot;role_name&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/input&gt;
 *  &lt;/addRole&gt;
 *  &lt;addUser&gt;
 *       &lt;sql&quot;&gt;
 *           &lt;![CDATA[INSERT INTO USERS (USER_NAME,USER_PASSWORD) VALUES (?,?)]]&gt;
 *       &lt;/sql&gt;
 *       &lt;input&gt;
 *           &lt;field name=&quot;user_name&quot; type=&quot;varchar&quot;/&gt;
 *           &lt;field name=&quot;user_password&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/input&gt;
 *  &lt;/addUser&gt;
 *   &lt;addGroupToRole&gt;
 *       &lt;sql&quot;&gt;
 *           &lt;![CDATA[INSERT INTO GROUPSROLES (GROUP_ID,ROLE_ID) VALUES (?,?)]]&gt;
 *       &lt;/sql&gt;
 *       &lt;input&gt;
 *           &lt;field name=&quot;group_id&quot; type=&quot;varchar&quot;/&gt;
 *           &lt;field name=&quot;role_id&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/input&gt;
 *   &lt;/addGroupToRole&gt;
 *   &lt;addUserToGroup&gt;
 *       &lt;sql&quot;&gt;
 *           &lt;![CDATA[INSERT INTO USERSGROUPS (USER_ID,GROUP_ID) VALUES (?,?)]]&gt;
 *       &lt;/sql&gt;
 *       &lt;input&gt;
 *           &lt;field name=&quot;user_id&quot; type=&quot;varchar&quot;/&gt;
 *           &lt;field name=&quot;group_id&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/input&gt;
 *   &lt;/addUserToGroup&gt;
 *   &lt;addUserToRole&gt;
 *       &lt;sql&quot;&gt;
 *           &lt;![CDATA[INSERT INTO USERSROLES (USER_ID,ROLE_ID) VALUES (?,?)]]&gt;
 *       &lt;/sql&gt;
 *       &lt;input&gt;
 *           &lt;field name=&quot;user_id&quot; type=&quot;varchar&quot;/&gt;
 *           &lt;field name=&quot;role_id&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/input&gt;
 *   &lt;/addUserToRole&gt;
 *  &lt;getRolesForUser&gt;
 *       &lt;sql&quot;&gt;
 *           &lt;![CDATA[SELECT ROLE_NAME FROM ROLES, USERSROLES WHERE USERSROLES.USER_ID= ? AND USERSROLES.ROLE_ID=ROLES.ROLE_ID]]&gt;
 *       &lt;/sql&gt;
 *       &lt;input&gt;
 *           &lt;field name=&quot;user_id&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/input&gt;
 *       &lt;output&gt;
 *           &lt;field name=&quot;role_name&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/output&gt;
 *   &lt;/getRolesForUser&gt; 
 *  &lt;getGroupsForUser&gt;
 *       &lt;sql&quot;&gt;
 *           &lt;![CDATA[SELECT GROUP_ID FROM USERSGROUPS WHERE USERSGROUPS.USER_ID= ? ]]&gt;
 *       &lt;/sql&gt;
 *       &lt;input&gt;
 *           &lt;field name=&quot;user_id&quot; type=&quot;varchar&quot;/&gt;
 *           &lt;field name=&quot;limit&quot; type=&quot;integer&quot;/&gt;
 *       &lt;/input&gt;
 *       &lt;output&gt;
 *           &lt;field name=&quot;group_id&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/output&gt;
 *   &lt;/getGroupsForUser&gt;
 *  &lt;getRolesForGroup&gt;
 *       &lt;sql&quot;&gt;
 *           &lt;![CDATA[SELECT ROLE_NAME FROM ROLES, GROUPSROLES WHERE GROUPSROLES.GROUP_ID = ? AND GROUPSROLES.ROLE_ID=ROLES.ROLE_ID ]]&gt;
 *       &lt;/sql&gt;
 *       &lt;input&gt;
 *           &lt;field name=&quot;group_id&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/input&gt;
 *       &lt;output&gt;
 *           &lt;field name=&quot;role_name&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/output&gt;
 *   &lt;/getRolesForGroup&gt; 
 *  &lt;validateUserName&gt;
 *       &lt;sql&quot;&gt;
 *           &lt;![CDATA[SELECT USER_ID,USER_PASSWORD FROM USERS WHERE USER_NAME= ? ]]&gt;
 *       &lt;/sql&gt;
 *       &lt;input&gt;
 *           &lt;field name=&quot;user_name&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/input&gt;
 *       &lt;output&gt;
 *           &lt;field name=&quot;user_id&quot; type=&quot;varchar&quot;/&gt;
 *           &lt;field name=&quot;password&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/output&gt;
 *   &lt;/validateUserName&gt; 
 *  &lt;validateGroupName&gt;
 *       &lt;sql&quot;&gt;
 *           &lt;![CDATA[SELECT GROUP_ID FROM GROUPS WHERE GROUP_NAME= ? ]]&gt;
 *       &lt;/sql&gt;
 *       &lt;input&gt;
 *           &lt;field name=&quot;group_name&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/input&gt;
 *       &lt;output&gt;
 *           &lt;field name=&quot;group_id&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/output&gt; 
 *   &lt;/validateGroupName&gt;  
 *  &lt;validateRoleName&gt;
 *       &lt;sql&quot;&gt;
 *           &lt;![CDATA[SELECT ROLE_ID FROM ROLES WHERE ROLE_NAME= ? ]]&gt;
 *       &lt;/sql&gt;
 *       &lt;input&gt;
 *           &lt;field name=&quot;role_name&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/input&gt;
 *       &lt;output&gt;
 *           &lt;field name=&quot;role_id&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/output&gt; 
 *   &lt;/validateRoleName&gt;  
 *   &lt;deleteUser&gt;
 *       &lt;sql&quot;&gt;
 *           &lt;![CDATA[DELETE FROM USERS WHERE USER_ID=?]]&gt;
 *       &lt;/sql&gt;
 *       &lt;input&gt;
 *           &lt;field name=&quot;user_id&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/input&gt;
 *   &lt;/deleteUser&gt;
 *   &lt;deleteGroup&gt;
 *       &lt;sql&quot;&gt;
 *           &lt;![CDATA[DELETE FROM GROUPS WHERE GROUP_ID=?]]&gt;
 *       &lt;/sql&gt;
 *       &lt;input&gt;
 *           &lt;field name=&quot;group_id&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/input&gt;
 *   &lt;/deleteGroup&gt;
 *   &lt;deleteRole&gt;
 *       &lt;sql&quot;&gt;
 *           &lt;![CDATA[DELETE FROM ROLES WHERE ROLE_ID=?]]&gt;
 *       &lt;/sql&gt;
 *       &lt;input&gt;
 *           &lt;field name=&quot;role_id&quot; type=&quot;varchar&quot;/&gt;
 *       &lt;/input&gt;
 *   &lt;/deleteRole&gt;
 * &lt;/operations&gt;
 * </pre>
 * 
 * </P>
 * 
 * <P>
 * The realm options are as follows:-
 * 
 * <ul>
 * <li>The "dataURL" should point to a valid JDBC xml document as defined above.</li>
 * <li>The "dataSourceName" names the data source used to obtain the JDBC
 * connection.</li>
 * <li>The "encryption.algorithm", "encryption.class" and
 * "encryption.provider" options specify how passwords are encrypted.</li>
 * </ul>
 * </P>
 */
public class BasicJDBCRealm extends ExtendedAbstractRealm implements
        AuditLogConstants {

    /**
     * The validation operation name. This operation does the following:- <BR>
     * Validates input user name against the user names in the database.
     */
    public static final String VALIDATE_USER_NAME_OPERATION = "validateUserName";

    /**
     * The validation operation name. This operation does the following:- <BR>
     * Validates input group name against the group names in the database.
     */
    public static final String VALIDATE_GROUP_NAME_OPERATION = "validateGroupName";

    /**
     * The validation operation name. This operation does the following:- <BR>
     * Validates input role name against the role names in the database.
     */
    public static final String VALIDATE_ROLE_NAME_OPERATION = "validateRoleName";

    /**
     * The operation name. This operation does the following:- <BR>
     * Returns the user name for the input user Id given as an argument from the
     * database.
     */
    public static final String GET_USER_FROM_ID_OPERATION = "getUserFromId";

    /**
     * The operation name. This operation does the following:- <BR>
     * Returns the group name for the input group Id given as an argument from
     * the database.
     */
    public static final String GET_GROUP_FROM_ID_OPERATION = "getGroupFromId";

    /**
     * The operation name. This operation does the following:- <BR>
     * Returns the role name for the input role Id given as an argument from the
     * database.
     */
    public static final String GET_ROLE_FROM_ID_OPERATION = "getRoleFromId";

    /**
     * The operation name. This operation does the following:- <BR>
     * returns the groups that a user is in.
     */
    public static final String GET_GROUPS_FOR_USER_OPERATION = "getGroupsForUser";

    /**
     * The operation name. This operation does the following:- <BR>
     * returns the roles that a user is in.
     */
    public static final String GET_ROLES_FOR_USER_OPERATION = "getRolesForUser";

    /**
     * The operation name. This operation does the following:- <BR>
     * returns the roles that a group is in.
     */
    public static final String GET_ROLES_FOR_GROUP_OPERATION = "getRolesForGroup";

    /**
     * The operation name. This operation does the following:- <BR>
     * returns the all the roles from the database.
     */
    public static final String GET_ALL_ROLES_OPERATION = "getAllRoles";

    /**
     * The operation name. This operation does the following:- <BR>
     * returns the all the groups from the database.
     */
    public static final String GET_ALL_GROUPS_OPERATION = "getAllGroups";

    /**
     * The operation name. This operation does the following:- <BR>
     * returns all the users from the database that match a specific criteria -
     * 'begins with', 'contains' or 'ends with'. If a maximum limit has been set
     * on the operation in the xml file and this limit is exceeded then a
     * TooManyRowsException is thrown when the operation executes.
     */
    public static final String GET_ALL_USERS_OPERATION = "getAllUsers";

    /**
     * The operation name. This operation does the following:- <BR>
     * returns all the users from a group that match a specific criteria -
     * 'begins with', 'contains' or 'ends with'. If a maximum limit has been set
     * on the operation in the xml file and this limit is exceeded then a
     * TooManyRowsException is thrown when the operation executes.
     */
    public static final String GET_ALL_USERS_FOR_GROUP_OPERATION = "getAllUsersForGroup";

    /**
     * The operation name. This operation does the following:- <BR>
     * returns all the users in a role.
     */
    public static final String GET_ALL_USERS_FOR_ROLE_OPERATION = "getAllUsersForRole";

    /**
     * The operation name. This operation does the following:- <BR>
     * returns all the groups in a role.
     */
    public static final String GET_ALL_GROUPS_FOR_ROLE_OPERATION = "getAllGroupsForRole";

    /**
     * The name of the operation that creates a new user in the database.
     */
    public static final String ADD_USER_OPERATION = "addUser";

    /**
     * The name of the operation that adds a new group to the database.
     */
    public static final String ADD_GROUP_OPERATION = "addGroup";

    /**
     * The name of the operation that adds a new role to the database.
     */
    public static final String ADD_ROLE_OPERATION = "addRole";

    /**
     * The name of the operation that adds a user to a group in the database.
     */
    public static final String ADD_USER_TO_GROUP_OPERATION = "addUserToGroup";

    /**
     * The name of the operation that adds a user to a role in the database.
     */
    public static final String ADD_USER_TO_ROLE_OPERATION = "addUserToRole";

    /**
     * The name of the operation that adds a group to a role in the database.
     */
    public static final String ADD_GROUP_TO_ROLE_OPERATION = "addGroupToRole";

    /**
     * The name of the operation that updates a user in the database.
     */
    public static final String UPDATE_USER_OPERATION = "updateUser";

    /**
     * The name of the operation that removes a user from a group in the
     * database.
     */
    public static final String REMOVE_USER_FROM_GROUP_OPERATION = "removeUserFromGroup";

    /**
     * The name of the operation that removes a user from a role in the database.
     */
    public static final String REMOVE_USER_FROM_ROLE_OPERATION = "removeUserFromRole";

    /**
     * The name of the operation that removes a group from a role in the
     * database.
     */
    public static final String REMOVE_GROUP_FROM_ROLE_OPERATION = "removeGroupFromRole";

    /**
     * The name of the operation that deletes a user from the database.
     */
    public static final String DELETE_USER_OPERATION = "deleteUser";

    /**
     * The name of the operation that deletes a group from the database.
     */
    public static final String DELETE_GROUP_OPERATION = "deleteGroup";

    /**
     * The name of the operation that deletes a role from the database.
     */
    public static final String DELETE_ROLE_OPERATION = "deleteRole";

    /**
     * Value of 1 to pass to to the <em>matchingOption</em> argument of
     * <em>getAllUsers</em> methods to select users which start with the string
     * passed in the <em>userNameLike</em> argument. See the method
     * <em>getAllUsers</em> for more info.
     */
    public static final int BEGINS_WITH_MATCHING_OPTION = 1;

    /**
     * Value of 2 to pass to to the <em>matchingOption</em> argument of
     * <em>getAllUsers</em> methods to select users which contain the string
     * passed in the <em>userNameLike</em> argument. See the method
     * <em>getAllUsers</em> for more info.
     */
    public static final int CONTAINS_MATCHING_OPTION = 2;

    /**
     * Value of 3 to pass to to the <em>matchingOption</em> argument of
     * <em>getAllUsers</em> methods to select users which end with the string
     * passed in the <em>userNameLike</em> argument. See the method
     * <em>getAllUsers</em> for more info.
     */
    public static final int ENDS_WITH_MATCHING_OPTION = 3;

    /** The class name this class. */
    public static final String CLASS = BasicJDBCRealm.class.getName();

    /** The logging channel used in this class. */
    private LogChannel m_channel;

    /** The authorization audit logger used in this class. */
    private AuditLogger m_authorizationLogger;

    /** The authentication logger used in this class. */
    private AuditLogger m_authenticationLogger;

    /** The policy audit logger used in this class. */
    private AuditLogger m_policyLogger;

    /** The JDBC realm engine used to perform the SQL operations. */
    private OperationEngine m_engine;

    /** The log level used by the policy logger. */
    private LogLevel m_policyLogLevel = LogConstants.LOG_LEVEL_WARNING;

    /** The name of the data source used to obtain database connections. */
    private String m_dataSourceName = null;

    /** The URL of the JDBC realm definition XML document. */
    static final String OP_DATA_URL = "dataURL";

    /** The name of the data source used to obtain database connections. */
    static final String OP_DATA_SOURCE_NAME = "dataSourceName";

    /**
     * The constructor.
     */
    public BasicJDBCRealm() {
        // Errors go to m_channel, while each audit logger writes to its own channel: authorization
        // for role grants, authentication for logins, and policy for configuration and data
        // changes.
        m_channel = LogChannelFactory.getChannel("security.other");

        m_authorizationLogger = new AuditLogger(LogChannelFactory
                .getChannel("security.authorization"), CLASS);

        m_authenticationLogger = new AuditLogger(LogChannelFactory
                .getChannel("security.authentication"), CLASS);

        m_policyLogger = new AuditLogger(LogChannelFactory
                .getChannel("security.policy"), CLASS);
    }

    /**
     * Initializes the realm with the realm options set in the configuration
     * properties.
     */
    public void initialize() {
        // The encryptor is prepared before anything in this realm can encrypt a password. A
        // missing option reaches the setter as null, which logs an error and leaves the current
        // value unchanged.
        super.initializeEncryptor();

        String dataSourceName = (String) getOption(OP_DATA_SOURCE_NAME);
        setDataSourceName(dataSourceName);

        String dataURL = (String) getOption(OP_DATA_URL);
        setDataURL(dataURL);
    }

    /**
     * Gets the URL of the JDBC realm definition XML document.
     */
    public String getDataURL() {
        return (String) super.getOption(OP_DATA_URL);
    }

    /**
     * Sets the URL of the JDBC realm definition XML document and loads the
     * operations it defines.
     * 
     * @param dataURLString
     *            the data URL string.
     */
    public void setDataURL(String dataURLString) {
        // A null URL is logged as 103, and the current engine and option are kept.
        if (dataURLString != null) {
            // No change?
            String oldDataURL = (String) super.getOption(OP_DATA_URL);
            // A URL equal to the stored option returns without re-reading once its engine is
            // loaded. A changed document at the same URL is therefore only picked up after the
            // option has held a different value or the earlier load failed.
            if (dataURLString.equals(oldDataURL) && m_engine != null) return;

            // Set the data URL.
            try {
                URL dataURL = new URL(dataURLString);

                InputStream inputStream = dataURL.openStream();

                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory
                            .newInstance();
                    // These settings stop the parser from resolving external general and parameter
                    // entities. Entity references are left as nodes instead of being expanded. The
                    // CDATA sections that carry the SQL text are unaffected.
                    factory.setFeature(
                            "http://xml.org/sax/features/external-general-entities",
                            false);
                    factory.setFeature(
                            "http://xml.org/sax/features/external-parameter-entities",
                            false);
                    factory.setExpandEntityReferences(false);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    InputSource source = new InputSource(inputStream);
                    // The URL resolves a relative DTD named by the document.
                    source.setSystemId(dataURLString);

                    Document document = builder.parse(source);
                    // The engine is replaced before the option is stored. If parsing or engine
                    // construction throws, the old engine and the old URL option both stay in
                    // place. Because the new URL was never stored, a later call with the same URL
                    // tries the load again instead of hitting the no-change return.
                    m_engine = new OperationEngine(document.getDocumentElement());

                    // Set the dataURL
                    super.putOption(OP_DATA_URL, dataURLString);

                    // Audit the event
                    m_policyLogger.log(LogConstants.LOG_LEVEL_WARNING,
                            "dataURLChanged", dataURLString, getRealmName());

                } catch (Exception e) {
                    // Parse and engine errors are logged as 101 and not rethrown. Callers such as
                    // initialize and putOption see no failure, and the previous engine keeps
                    // serving operations.
                    m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, 101, e
                            .getLocalizedMessage());
                } finally {
                    inputStream.close();
                }

            } catch (Exception e) {
                // Reached when the URL is malformed or its stream cannot be opened or closed. The
                // URL goes into the 104 message. Nothing is rethrown.
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, 104,
                        dataURLString, e.getLocalizedMessage());
            }
        } else {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, 103);
        }
    }

    /**
     * Gets the data source name to be used for running the JDBC commands.
     */
    public String getDataSourceName() {
        return (String) super.getOption(OP_DATA_SOURCE_NAME);
    }

    /**
     * Sets the data source name to be used for running the JDBC commands.
     * 
     * @param dataSourceName
     *            the data source name.
     */
    public void setDataSourceName(String dataSourceName) {
        // A null name is only logged as 100, and the current name stays in use. An unchanged name
        // returns before the audit entry, so each real change is audited once.
        if (dataSourceName != null) {
            // No change?
            String oldDataSourceName = (String) super
                    .getOption(OP_DATA_SOURCE_NAME);
            if (dataSourceName.equals(oldDataSourceName)
                    && dataSourceName.equals(m_dataSourceName)) return;

            // executeOperation reads this field, not the option. The option copy serves
            // getDataSourceName and the no-change check, so both are updated together here.
            m_dataSourceName = dataSourceName;

            // Audit the event
            m_policyLogger.log(LogConstants.LOG_LEVEL_WARNING,
                    "dataSourceNameChanged", dataSourceName, getRealmName());

            super.putOption(OP_DATA_SOURCE_NAME, dataSourceName);
        } else {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, 100);
        }
    }

    /**
     * Refreshes internal data associated with this realm. Caching is not
     * supported so this is a no-op.
     */
    public void refresh() {
    }

    /**
     * Releases any resources held by the realm. This is a no-op.
     */
    public void destroy() {
    }

    /**
     * Validates a login against this realm, using either a user name and
     * password or an X509 certificate supplied through the callbacks.
     * 
     * @param context
     *            The context that will be used to customise the login for this
     *            realm.
     * @param callbacks
     *            The callbacks that provide the authentication data.
     * 
     * @return the authenticated subject.
     * 
     * @exception LoginException
     *                Thrown if the login failed.
     */
    public Subject validateLogin(Object context, Callback[] callbacks)
            throws LoginException {
        m_channel.getLogger().enter(CLASS, "validateLogin");

        // Get the user name and password, or a certificate, from the
        // callbacks.
        String userName = null;
        char[] password = null;
        Subject s = new Subject();
        RealmPrincipal realmPrincipal = null;
        X509Certificate certificate = null;

        // Check the number of callbacks.
        if (callbacks.length < 1) {
            // An empty array fails with 200 before any lookup. An array holding only unrelated
            // callback types passes this check and fails with 201 below.
            throw new LocalizedFailedLoginException(CLASS, 200);
        }

        // loop through the Callbacks.
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback) {
                userName = ((NameCallback) callbacks[i]).getName();
            } else if (callbacks[i] instanceof PasswordCallback) {
                password = ((PasswordCallback) callbacks[i]).getPassword();
            } else if (callbacks[i] instanceof X509CertificateCallback) {
                certificate = ((X509CertificateCallback) callbacks[i])
                        .getX509Certificate();
            }
        }
        // A non-null certificate from any callback decides the path. Name and password callbacks
        // are then ignored even if they are present. When a callback type appears more than once,
        // the last one in the array wins.
        if (certificate == null) {
            // Audit codes are 211 for the password path, 210 for the certificate path and 212 for
            // a completed login.
            m_authenticationLogger.log(LogConstants.LOG_LEVEL_INFO, "211");

            // A user name and password pair is required.
            if (userName == null || password == null) {
                throw new LocalizedFailedLoginException(CLASS, 201);
            }

            // Compare the encrypted input password with the stored one.
            String spassword = encryptPassword(password);
            String resultPassword = getUserPassword(userName);

            // This is plain string equality between two encrypted forms. It only succeeds when the
            // encryptor now gives the same output for this input as it did when addUser or
            // updateUser stored the password.
            if (!spassword.equals(resultPassword)) {
                throw new LocalizedFailedLoginException(CLASS, 202, userName);
            }

            // Set the password as a Credential.
            s.getPublicCredentials().add(new PasswordCredential(userName,
                    password));
        } else {
            // The certificate subject DN string is used as the user name, so it must be stored in
            // the user name column in exactly that form. The getUserPassword call below only
            // checks existence: its result is thrown away, but it fails the login with 203 when no
            // user id or password output comes back. No password is compared on this path.
            m_authenticationLogger.log(LogConstants.LOG_LEVEL_INFO, "210");

            // The certificate subject is used as the user name.
            userName = certificate.getSubjectDN().getName();

            // Check that the user exists.
            getUserPassword(userName);

            s.getPublicCredentials().add(certificate);
        }

        // A userPrincipal will be used in both cases.
        UserNamePrincipal unp = new UserNamePrincipal(userName);
        Set principals = s.getPrincipals();
        if (!principals.contains(unp)) principals.add(unp);

        // Handle the realm name.
        if (context instanceof Map) {
            // A Map context with "realmName" adds a RealmPrincipal. A Map without it leaves
            // realmPrincipal null and logs nothing. A non-Map context logs 220. In both null cases
            // the primary principal is built with a null realm.
            Map options = (Map) context;
            String realmName = (String) options.get("realmName");
            if (realmName != null) {
                realmPrincipal = new RealmPrincipal(realmName);
                if (!principals.contains(realmPrincipal))
                    principals.add(realmPrincipal);
                else
                    m_channel.error(CLASS, "220", userName);
            }
        } else
            m_channel.error(CLASS, "220", userName);

        // Create a PrimaryPrincipal which combines a UserNamePrincipal and a
        // RealmPrincipal into a Principal.
        PrimaryPrincipal primaryPrincipal = new PrimaryPrincipal(unp,
                realmPrincipal);
        // getAllRoles(Subject) finds the user through this primary principal, so a subject without
        // it gets no roles from this realm.
        principals.add(primaryPrincipal);

        m_authenticationLogger.log(LogConstants.LOG_LEVEL_INFO, "212");

        return s;

    }

    /**
     * Logs the subject out of this realm. This is a no-op.
     * 
     * @param context
     *            the login context.
     * @param subject
     *            The subject to logout from this realm.
     */
    public void logout(Object context, Subject subject) {
    }

    /**
     * <P>
     * Retrieves the <I>Callback</I>s required to perform a login to this
     * realm: a certificate callback if the context asks for certificate
     * credentials, otherwise a user name and a password callback.
     * </P>
     * 
     * @param context
     *            The login context.
     * 
     * @return The array of callbacks.
     */
    public Callback[] getRequiredLoginCallbacks(Object context) {
        // Only a Map context whose "credentials" value is exactly "certificate" (case-sensitive)
        // asks for a certificate. Any other context, including null, asks for a name and a
        // password.
        boolean needCert = false;

        // Provision for certificate-based information.
        if (context != null && context instanceof Map) {
            Object o = ((Map) context).get("credentials");
            if (o instanceof String && o != null) {
                String value = (String) o;
                if (value.equals("certificate")) {
                    needCert = true;
                }
            }
        }

        Callback[] ret = null;
        if (needCert) {
            ret = new Callback[1];
            ret[0] = new X509CertificateCallback("client certificate");
        } else {
            PasswordCallback password = new PasswordCallback("Password", false);
            NameCallback userName = new NameCallback("UserName");
            ret = new Callback[2];
            // validateLogin picks callbacks by type, not by position, so this order is not relied
            // on there.
            ret[0] = userName;
            ret[1] = password;
        }

        return ret;
    }

    /**
     * Initializes the context passed to the other Realm methods.
     * 
     * @param options
     *            The options which are used to populate the context.
     * 
     * @return the options themselves.
     */
    public Object initializeContext(Map options) {
        // The options map itself is the context. validateLogin and getRequiredLoginCallbacks read
        // "realmName" and "credentials" from it only when it is a Map.
        return options;
    }

    /**
     * Sets the value for an option in this realm. The {@link #OP_DATA_URL} and
     * {@link #OP_DATA_SOURCE_NAME} options are handled by their setters; any
     * other option is passed to the super class.
     * 
     * @param key
     *            The key of the option being set.
     * @param value
     *            The value of the option being set.
     */
    public void putOption(String key, String value) {
        // The data URL and data source name are routed to their setters so that changing them
        // reloads the engine or updates m_dataSourceName and writes an audit entry. The setters
        // store the value through super.putOption. Calling this putOption from them would loop
        // back into the setter.
        if (key.equals(OP_DATA_URL)) {
            setDataURL(value);
        } else if (key.equals(OP_DATA_SOURCE_NAME)) {
            setDataSourceName(value);
        } else {
            super.putOption(key, value);
        }
    }

    /**
     * Checks to see if a person is a member of a role.
     * 
     * @param subject
     *            The Subject to check for role membership.
     * @param roleName
     *            the name of a role.
     * @return boolean true if the user is in the role.
     */
    public boolean isUserInRole(Subject subject, String roleName) {
        // A null subject or role name answers false without any database query.
        boolean status = false;
        if (subject == null)
            status = false;
        else if (roleName == null)
            status = false;
        else {
            Set roles = getAllRoles(subject);
            status = getRoleByName(roles, roleName) != null;
        }
        return status;
    }

    /**
     * Checks to see if a person is a member of any one of a roles.
     * 
     * @param subject
     *            The Subject to check for role membership.
     * @param roles
     *            the names of the roles to check.
     * @return boolean true if the user is in any of the roles,
     */
    public boolean isUserInRoles(Subject subject, String roles[]) {
        boolean status = false;
        if (subject == null)
            status = false;
        else if (roles == null)
            status = false;
        else {
            Set roleSet = getAllRoles(subject);
            // Null here means the subject carried no usable primary principal. An empty roles
            // array also gives false.
            if (roleSet == null)
                status = false;
            else {
                // Stops at the first role the subject holds, so later names are not looked up.
                for (int i = 0; i < roles.length; i++) {
                    if (getRoleByName(roleSet, roles[i]) != null) {
                        status = true;
                        break;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Gets the set of roles that the given subject is a member of.
     * 
     * @param s
     *            The subject to use to discover the roles.
     * @return the set of roles, or <I>null</I> if the subject has no primary
     *         principal or the user cannot be found.
     * 
     * @see #isUserInRole
     * @see #isUserInRoles
     */
    public Set getAllRoles(Subject s) {
        Set roleSet = null;
        // The user name is read back through the primary principal that validateLogin added. A
        // subject without one, or whose primary principal wraps no principal, gets null. An
        // unknown user gets an empty set rather than null, because getAllRolesForUser does not let
        // UserNotFoundException out.
        PrimaryPrincipal pp = SecurityUtils.getPrimaryPrincipal(s);

        if (pp != null) {
            Principal unp = pp.getPrincipal();
            if (unp != null) {
                String userName = unp.getName();
                try {
                    roleSet = getAllRolesForUser(userName);
                } catch (UserNotFoundException e) {
                    roleSet = null;
                }
            }
        }
        return roleSet;
    }

    /**
     * Gets all the roles that a user is a member of. This includes:
     * <p>
     * <ul>
     * <li>Roles that the user is a direct member of.</li>
     * <li>Roles mapped to the groups that the user is a direct member of.</li>
     * </ul>
     * </p>
     * 
     * @param userName
     *            the name of the user.
     * 
     * @throws UserNotFoundException
     *             the user that you asked about cannot be found.
     * @return a Set of roles for the user.
     * 
     */
    protected Set getAllRolesForUser(String userName)
            throws UserNotFoundException {
        Set roleSet = new HashSet();

        // validateUserName throws for a blank or unknown name. The catch below turns that, and any
        // SQL failure, into a logged 400 and a returned set. So this method never actually throws
        // UserNotFoundException, and an unknown user simply has no roles.
        try {
            // Get the uuid for the input user and get all it's directly mapped
            // roles.
            String userId = validateUserName(userName);
            List roles = getRolesForUser(userId);
            if (roles != null) {
                int size = roles.size();
                for (int i = 0; i < size; i++) {
                    // Set.add returns false for a role already present, as judged by BasicRole's
                    // equals. Each role is therefore audited once, however many paths lead to it.
                    String roleName = (String) roles.get(i);

                    // It has not added yet so do it now and then audit the
                    // information that it has been added.
                    if (roleSet.add(new BasicRole(roleName)))
                        m_authorizationLogger
                                .log(LogConstants.LOG_LEVEL_INFO, "401",
                                        roleName, userName);
                }
            }

            // Get the uuid's for the user's group from the input user's uuid.
            List groups = getGroupsForUser(userId);
            // Group roles are collected after the direct roles. A role the user holds both
            // directly and through a group is therefore audited as 401, the direct form. Only
            // groups the user is directly in are consulted; groups are not followed any further.
            if (groups != null) {
                int groupSize = groups.size();
                for (int i = 0; i < groupSize; i++) {
                    String groupId = (String) groups.get(i);

                    // Using the groupId get all the roles directly mapped to
                    // the group and add them to the ones directly mapped to the
                    // user.
                    roles = getRolesForGroup(groupId);
                    if (roles != null) {
                        int roleSize = roles.size();
                        for (int j = 0; j < roleSize; j++) {
                            // getGroupFromId runs only for roles newly added through this group,
                            // to name the group in the 402 audit entry. That is one extra query
                            // per such role. Its failure ends collection through the catch below
                            // like any other error.
                            String roleName = (String) roles.get(j);

                            // It has not added yet so do it now and then audit
                            // the information that it has been added.
                            if (roleSet.add(new BasicRole(roleName)))
                                m_authorizationLogger.log(
                                        LogConstants.LOG_LEVEL_INFO, "402",
                                        roleName, userName,
                                        getGroupFromId(groupId));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Collection stops at the first failure. Roles gathered before it are still returned,
            // so a partial set is possible.
            String msg = e.getLocalizedMessage();
            m_channel.error(CLASS, "400", userName, msg);
            m_authorizationLogger.log(LogConstants.LOG_LEVEL_INFO, "400",
                    userName, msg);
        }
        return roleSet;
    }

    /** Does nothing in this realm. */
    public void setDelegateRealm(Realm delegate) {
    }

    /** Always returns <I>null</I> in this realm. */
    public Subject getSubjectForRole(String roleName) {
        return null;
    }

    /**
     * Updates a user in the database.
     * <p>
     * A user&#39;s details cannot be updated if:-
     * <p>
     * <ul>
     * <li>The user does not exist (<I>UserNotFoundException</I>).</li>
     * <li>The user name is <I>null</I> <I>or</I> zero length
     * (<I>InvalidArgumentException</I>).</li>
     * <li>The database operation failed (<I>SQLException</I>).</li>
     * </ul>
     * </p>
     * <p>
     * Note that the user&#39;s password is encrypted based on the encryption
     * parameters specified in the configuration properties file.
     * </p>
     * 
     * @param userName
     *            The user name.
     * @param password
     *            The user&#39;s password in clear text.
     * 
     * @throws UserNotFoundException
     *             Thrown if the user does not exist.
     * @throws InvalidArgumentException
     *             Thrown if the user name is null or has zero length.
     * @throws SQLException
     */
    public void updateUser(String userName, String password)
            throws UserNotFoundException, InvalidArgumentException,
            SQLException {
        // Check it is valid.
        try {
            // Only UserNotFoundException is caught and reissued with code 620.
            // InvalidArgumentException and SQLException pass through unchanged.
            String userId = validateUserName(userName);
            HashMap params = new HashMap();
            params.put("user_id", userId);
            params.put("user_name", userName);
            // Encrypted the same way as in addUser, so validateLogin's comparison keeps working
            // after an update.
            params.put("user_password", encryptPassword(password));

            // Update the user and audit the information.
            executeOperation(UPDATE_USER_OPERATION, params);
            // Administrative changes are audited at m_policyLogLevel, which is WARNING unless
            // changed. Data URL and data source changes always use WARNING.
            m_policyLogger.log(m_policyLogLevel, "userUpdated", userName,
                    getRealmName());
        } catch (UserNotFoundException e) {
            m_channel.error(CLASS, "620", userName);

            // Rethrow the exception but with a more suitable message.
            throw new UserNotFoundException(CLASS, "620", userName);
        }
    }

    /**
     * Removes a user from a group.
     * <p>
     * A user cannot be removed from a group if:-
     * <p>
     * <ul>
     * <li>The user does not exist (<I>UserNotFoundException</I>).</li>
     * <li>The mapping does not exist (<I>MappingNotFoundException</I>).</li>
     * <li>The group does not exist (<I>GroupNotFoundException</I>).</li>
     * <li>The user name is <I>null</I> <I>or</I> zero length
     * (<I>InvalidArgumentException</I>).</li>
     * <li>The database operation failed (<I>SQLException</I>).</li>
     * </ul>
     * </p>
     * 
     * @param userName
     *            The user&#39;s name.
     * @param groupName
     *            The group&#39;s name.
     * 
     * @throws UserNotFoundException
     *             Thrown if the user does not exist.
     * @throws GroupNotFoundException
     *             Thrown if the group does not exist.
     * @throws MappingNotFoundException
     *             Thrown if the user group does not exist.
     * @throws InvalidArgumentException
     *             Thrown if the user name is null or has zero length.
     * @throws SQLException
     */
    public void removeUserFromGroup(String userName, String groupName)
            throws UserNotFoundException, GroupNotFoundException,
            MappingNotFoundException, InvalidArgumentException, SQLException {
        // Check that the input names are valid.
        String userId = validateUserName(userName);
        // Both names are resolved before the mapping check, so an unknown user or group is
        // reported as such rather than as a missing mapping. The user is validated first, so if
        // both are unknown, UserNotFoundException is the one raised.
        String groupId = validateGroupName(groupName);

        // Check that the specific mapping exists.
        List groups = getGroupsForUser(userId);
        // getGroupsForUser returns group ids, so membership is tested with the validated id. The
        // role mapping checks test names instead, because the role queries return role names.
        if (!groups.contains(groupId)) {
            m_channel.error(CLASS, "697", groupName, userName);
            throw new MappingNotFoundException(CLASS, "697", groupName,
                    userName);
        } else {
            HashMap params = new HashMap();
            params.put("user_id", userId);
            params.put("group_id", groupId);

            // Remove the mapping and audit the information.
            executeOperation(REMOVE_USER_FROM_GROUP_OPERATION, params);
            m_policyLogger.log(m_policyLogLevel, "userRemovedFromGroup",
                    userName, groupName, getRealmName());
        }
    }

    /**
     * Removes a user from a role.
     * <p>
     * A user cannot be removed from a role if:-
     * <p>
     * <ul>
     * <li>The user does not exist (<I>UserNotFoundException</I>).</li>
     * <li>The mapping does not exist (<I>MappingNotFoundException</I>).</li>
     * <li>The role does not exist (<I>RoleNotFoundException</I>).</li>
     * <li>The user name is <I>null</I> <I>or</I> zero length
     * (<I>InvalidArgumentException</I>).</li>
     * <li>The database operation failed (<I>SQLException</I>).</li>
     * </ul>
     * </p>
     * 
     * @param userName
     *            The user&#39;s name.
     * @param roleName
     *            The role&#39;s name.
     * 
     * @throws UserNotFoundException
     *             Thrown if the user does not exist.
     * @throws RoleNotFoundException
     *             Thrown if the role does not exist.
     * @throws MappingNotFoundException
     *             Thrown if the user role does not exist.
     * @throws InvalidArgumentException
     *             Thrown if the user name is null or has zero length.
     * @throws SQLException
     */
    public void removeUserFromRole(String userName, String roleName)
            throws UserNotFoundException, RoleNotFoundException,
            MappingNotFoundException, InvalidArgumentException, SQLException {
        // Check that the input names are valid.
        String userId = validateUserName(userName);
        // Resolving the role id here also rejects an unknown role before the user's role list is
        // queried.
        String roleId = validateRoleName(roleName);

        // Check that the specific mapping exists.
        List roles = getRolesForUser(userId);
        // The list holds role names, so this is an exact, case-sensitive comparison between the
        // caller's name and the names the database returns. A name that differs only in case or
        // spacing counts as no mapping.
        if (!roles.contains(roleName)) {
            m_channel.error(CLASS, "698", roleName, userName);
            throw new MappingNotFoundException(CLASS, "698", roleName,
                    userName);
        } else {
            HashMap params = new HashMap();
            params.put("user_id", userId);
            params.put("role_id", roleId);

            // Remove the mapping and audit the information.
            executeOperation(REMOVE_USER_FROM_ROLE_OPERATION, params);
            m_policyLogger.log(m_policyLogLevel, "userRemovedFromRole",
                    userName, roleName, getRealmName());
        }
    }

    /**
     * Removes a group from a role.
     * <p>
     * A group cannot be removed from a role if:-
     * <p>
     * <ul>
     * <li>The group does not exist (<I>GroupNotFoundException</I>).</li>
     * <li>The mapping does not exist (<I>MappingNotFoundException</I>).</li>
     * <li>The role does not exist (<I>RoleNotFoundException</I>).</li>
     * <li>The group name is <I>null</I> <I>or</I> zero length
     * (<I>InvalidArgumentException</I>).</li>
     * <li>The database operation failed (<I>SQLException</I>).</li>
     * </ul>
     * </p>
     * 
     * @param groupName
     *            The group&#39;s name.
     * @param roleName
     *            The role&#39;s name.
     * 
     * @throws GroupNotFoundException
     *             Thrown if the group does not exist.
     * @throws RoleNotFoundException
     *             Thrown if the role does not exist.
     * @throws MappingNotFoundException
     *             Thrown if the group role does not exist.
     * @throws InvalidArgumentException
     *             Thrown if the group name is null or has zero length.
     * @throws SQLException
     */
    public void removeGroupFromRole(String groupName, String roleName)
            throws GroupNotFoundException, RoleNotFoundException,
            MappingNotFoundException, InvalidArgumentException, SQLException {
        // Check that the input names are valid.
        String groupId = validateGroupName(groupName);
        // The group is resolved first; its id drives the role list query below.
        String roleId = validateRoleName(roleName);

        // Check that the specific mapping exists.
        List roles = getRolesForGroup(groupId);
        // Compared by name, because getRolesForGroup returns role names. The same exact-match rule
        // as in removeUserFromRole applies.
        if (!roles.contains(roleName)) {
            m_channel.error(CLASS, "798", roleName, groupName);
            throw new MappingNotFoundException(CLASS, "798", roleName,
                    groupName);
        } else {
            HashMap params = new HashMap();
            params.put("group_id", groupId);
            params.put("role_id", roleId);

            // Remove the mapping and audit the information.
            executeOperation(REMOVE_GROUP_FROM_ROLE_OPERATION, params);
            m_policyLogger.log(m_policyLogLevel, "groupRemovedFromRole",
                    groupName, roleName, getRealmName());
        }
    }

    /**
     * <p>
     * Deletes a role from the data store.
     * </p>
     * <p>
     * A role cannot be deleted if:-
     * <p>
     * <ul>
     * <li>The role does not exist (<I>RoleNotFoundException</I>).</li>
     * <li>The role name is <I>null</I> <I>or</I> zero length
     * (<I>InvalidArgumentException</I>).</li>
     * <li>The database operation failed (<I>SQLException</I>).</li>
     * </ul>
     * </p>
     * 
     * @param roleName
     *            The role&#39;s name.
     * 
     * @throws RoleNotFoundException
     *             Thrown if the role does not exist.
     * @throws InvalidArgumentException
     *             Thrown if the role name is <I>null</I> or has zero length.
     * @throws SQLException
     */
    public void deleteRole(String roleName) throws RoleNotFoundException,
            InvalidArgumentException, SQLException {
        try {
            // Check that the input role name is valid.
            String roleId = validateRoleName(roleName);
            HashMap params = new HashMap();
            params.put("role_id", roleId);

            // Delete the role and audit the information.
            executeOperation(DELETE_ROLE_OPERATION, params);
            m_policyLogger.log(m_policyLogLevel, "roleDeleted", roleName,
                    getRealmName());
        } catch (RoleNotFoundException e) {
            // Reissued with 830 so the message names the delete operation instead of the lookup's
            // generic 800.
            m_channel.error(CLASS, "830", roleName);

            // Rethrow the exception with something more specific.
            throw new RoleNotFoundException(CLASS, "830", roleName);
        }
    }

    /**
     * <p>
     * Deletes a group from the data store.
     * </p>
     * <p>
     * A group cannot be deleted if:-
     * <p>
     * <ul>
     * <li>The group does not exist (<I>GroupNotFoundException</I>).</li>
     * <li>The group name is <I>null</I> <I>or</I> zero length
     * (<I>InvalidArgumentException</I>).</li>
     * <li>The database operation failed (<I>SQLException</I>).</li>
     * </ul>
     * </p>
     * 
     * @param groupName
     *            The group&#39;s name.
     * 
     * @throws GroupNotFoundException
     *             Thrown if the group does not exist.
     * @throws InvalidArgumentException
     *             Thrown if the group name is <I>null</I> or has zero length.
     * @throws SQLException
     */
    public void deleteGroup(String groupName) throws GroupNotFoundException,
            InvalidArgumentException, SQLException {
        try {
            // Check that the input group name is valid.
            String groupId = validateGroupName(groupName);
            HashMap params = new HashMap();
            params.put("group_id", groupId);

            // Delete the group and audit the information.
            executeOperation(DELETE_GROUP_OPERATION, params);
            m_policyLogger.log(m_policyLogLevel, "groupDeleted", groupName,
                    getRealmName());
        } catch (GroupNotFoundException e) {
            // Reissued with 730 in place of the lookup's generic 700.
            m_channel.error(CLASS, "730", groupName);

            // Rethrow the exception with something more specific.
            throw new GroupNotFoundException(CLASS, "730", groupName);
        }
    }

    /**
     * Deletes a user from the data store.
     * <p>
     * A user cannot be deleted if:-
     * <p>
     * <ul>
     * <li>The user does not exist (<I>UserNotFoundException</I>).</li>
     * <li>The user name is <I>null</I> <I>or</I> zero length
     * (<I>InvalidArgumentException</I>).</li>
     * <li>The database operation failed (<I>SQLException</I>).</li>
     * </ul>
     * </p>
     * 
     * @param userName
     *            The user&#39;s name.
     * 
     * @throws UserNotFoundException
     *             Thrown if the user does not exist.
     * @throws InvalidArgumentException
     *             Thrown if the user name is <I>null</I> or has zero length.
     * @throws SQLException
     */
    public void deleteUser(String userName) throws UserNotFoundException,
            InvalidArgumentException, SQLException {
        try {
            // Check that the input user name is valid.
            String userId = validateUserName(userName);
            HashMap params = new HashMap();
            params.put("user_id", userId);

            // Delete the user and audit the information.
            executeOperation(DELETE_USER_OPERATION, params);
            m_policyLogger.log(m_policyLogLevel, "userDeleted", userName,
                    getRealmName());
        } catch (UserNotFoundException e) {
            // Reissued with 630 in place of the lookup's generic 600.
            m_channel.error(CLASS, "630", userName);

            // Rethrow the exception with something more specific.
            throw new UserNotFoundException(CLASS, "630", userName);
        }
    }

    /** Gets the names of all the roles in the data store. */
    public String[] getAllRoles() throws SQLException {
        Collection roles = null;

        // No parameters are passed, so the operation must declare no input fields.
        Map result = executeOperation(GET_ALL_ROLES_OPERATION, null);
        if (result != null) {
            // Result keys are the output field names declared for the operation in the XML
            // document. A renamed field there needs the same change here, or this method silently
            // returns no names.
            Object dbRoleNames = result.get("role_name");
            if (dbRoleNames != null && dbRoleNames instanceof Output)
                roles = ((Output) dbRoleNames).getValues();
        }

        return getStringArrayFromCollection(roles);
    }

    /** Gets the names of all the groups in the data store. */
    public String[] getAllGroups() throws SQLException {
        Collection groups = null;

        Map result = executeOperation(GET_ALL_GROUPS_OPERATION, null);
        if (result != null) {
            Object dbGroupNames = result.get("group_name");
            if (dbGroupNames != null && dbGroupNames instanceof Output)
                groups = ((Output) dbGroupNames).getValues();
        }

        return getStringArrayFromCollection(groups);
    }

    /**
     * Creates a matching user name given the input userNameLike string and
     * matching option code value.
     * 
     * @param userNameLike
     *            up to the length of the user name.
     * @param matchingOption
     *            the code value which describes how to match up user names from
     *            the start, contained in or ends with.
     * @return a String that can be used on an SQL like string.
     */
    private String getUserNameLike(String userNameLike, String matchingOption) {
        // Default - find everybody!
        String userNameLikeString = "%";

        // Any value set for the userNameLike string?
        if (userNameLike != null) {
            // The pattern is built from the trimmed input. For example, "  ann " becomes "ann";
            // option "1" gives "ann%", "2" gives "%ann%" and "3" gives "%ann". A null, non-numeric
            // or other option gives "ann", an exact match. A null or blank userNameLike leaves
            // "%", which matches every name.
            userNameLike = userNameLike.trim();
            if (userNameLike.length() > 0) {
                // Is a matching option value set?
                int matchingOptionValue = 0;
                try {
                    // matchingOption arrives as a String, unlike the int constants. new Integer
                    // throws for null or non-numeric text, and that falls back to 0, which means
                    // an exact match.
                    matchingOptionValue = new Integer(matchingOption).intValue();
                } catch (Throwable t) {
                    matchingOptionValue = 0;
                }
                if (matchingOptionValue == BEGINS_WITH_MATCHING_OPTION)
                    userNameLikeString = new StringBuffer().append(
                            userNameLike).append("%").toString();
                else if (matchingOptionValue == CONTAINS_MATCHING_OPTION)
                    userNameLikeString = new StringBuffer().append("%").append(
                            userNameLike).append("%").toString();
                else if (matchingOptionValue == ENDS_WITH_MATCHING_OPTION)
                    userNameLikeString = new StringBuffer()
                            .append("%").append(userNameLike).toString();
                else
                    userNameLikeString = userNameLike;
            }
        }
        return userNameLikeString;
    }

    /**
     * Gets all the users matching a condition. If the operation element in the
     * xml file has a limit set and this limit is exceeded then an exception is
     * thrown containing the partial result set.
     * <p>
     * An example of its use is as follows:- use default matching and do not set
     * the userNameLike parameter or set it to a zero length or null string -
     * find all users.
     * 
     * @throws SQLException
     *             Thrown if an unrecoverable database transaction is attempted.
     * @throws TooManyUsersException
     *             the user name pattern match returned too many rows.
     */
    public String[] getAllUsers(String userNameLike, String matchingOption)
            throws SQLException, TooManyUsersException {
        Collection users = null;
        HashMap params = new HashMap();
        // The key must match the input field name of the getAllUsers operation in the XML
        // document.
        params.put("user_name_like", getUserNameLike(userNameLike, matchingOption));

        Map result = null;
        // When the operation has a row limit and exceeds it, TooManyRowsException carries the rows
        // fetched up to that limit. They reach the caller only inside TooManyUsersException, never
        // as a normal return.
        try {
            // Run as normal the collection returned limited by the
            // operations limit.
            result = executeOperation(GET_ALL_USERS_OPERATION, params);
        } catch (TooManyRowsException e) {
            // Get the limited result from the exception and use that as the
            // return result but then throw a TooManyUsersException.
            result = e.getRows();
            if (result != null) {
                Object dbUserNames = result.get("user_name");
                if (dbUserNames != null && dbUserNames instanceof Output)
                    users = ((Output) dbUserNames).getValues();
            }
            throw new TooManyUsersException(CLASS, "602", e.getLimit(),
                    getStringArrayFromCollection(users));
        }

        // The full matching set is to be returned.
        if (result != null) {
            Object dbUserNames = result.get("user_name");
            if (dbUserNames != null && dbUserNames instanceof Output)
                users = ((Output) dbUserNames).getValues();
        }
        return getStringArrayFromCollection(users);
    }

    /**
     * Gets all the users in a group matching a condition. If the operation
     * element in the xml file has a limit set and this limit is exceeded then
     * an exception is thrown containing the partial result set.
     * <p>
     * An example of its use is as follows:- use default matching and do not set
     * the userNameLike parameter or set it to a zero length or null string -
     * find all users in a group.
     * 
     * @param groupName
     *            the name of the group that you want to get the users for.
     * @param userNameLike
     *            up to the length of the user name.
     * @param matchingOption
     *            the code value which describes how to match up user names from
     *            the start, contained in or ends with.
     * 
     * @return all the user names for the specified group.
     * 
     * @throws InvalidArgumentException
     *             the input groupName is <I>null</I> or zero length.
     * @throws SQLException
     *             Thrown if an unrecoverable database transaction is attempted.
     * @throws GroupNotFoundException
     *             the group cannot be found.
     * @throws TooManyUsersException
     *             the user name pattern match returned too many rows and the
     *             user has set a fetch limit on the operation.
     */
    public String[] getAllUsersForGroup(String groupName, String userNameLike,
            String matchingOption) throws InvalidArgumentException,
            SQLException, GroupNotFoundException, TooManyUsersException {
        Collection users = null;

        // Get the group Id and get all it's user names.
        String groupId = validateGroupName(groupName);
        // The group is validated first, so an unknown or blank group fails before any user query
        // runs.
        HashMap params = new HashMap();
        params.put("group_id", groupId);
        params.put("user_name_like", getUserNameLike(userNameLike,
                matchingOption));
        Map result = null;
        try {
            result = executeOperation(GET_ALL_USERS_FOR_GROUP_OPERATION, params);
        } catch (TooManyRowsException e) {
            // Get the limited result from the exception and use that as the
            // return result but then throw a TooManyUsersException.
            result = e.getRows();
            if (result != null) {
                Object dbUserNames = result.get("user_name");
                if (dbUserNames != null && dbUserNames instanceof Output)
                    users = ((Output) dbUserNames).getValues();
            }
            throw new TooManyUsersException(CLASS, "602", e.getLimit(),
                    getStringArrayFromCollection(users));
        }

        // Get the user names from the result.
        if (result != null) {
            Object dbUserNames = result.get("user_name");
            if (dbUserNames != null && dbUserNames instanceof Output)
                users = ((Output) dbUserNames).getValues();
        }

        return getStringArrayFromCollection(users);
    }

    /**
     * Gets all the users in a role.
     * 
     * @param roleName
     *            the name of the role to use to get all the user names.
     * 
     * @return all the users in a role.
     * 
     * @throws InvalidArgumentException
     *             the input roleName is <I>null</I> or zero length.
     * @throws SQLException
     *             Thrown if an unrecoverable database transaction is attempted.
     * @throws RoleNotFoundException
     *             the role cannot be found.
     */
    public String[] getAllUsersForRole(String roleName)
            throws InvalidArgumentException, SQLException, RoleNotFoundException {
        Collection users = null;

        // Get roleId given the roleName and use that in the operation to run to
        // get the user names.
        String roleId = validateRoleName(roleName);
        HashMap params = new HashMap();
        params.put("role_id", roleId);

        // Return all the user names.
        Map result = executeOperation(GET_ALL_USERS_FOR_ROLE_OPERATION, params);
        if (result != null) {
            Object dbUserNames = result.get("user_name");
            if (dbUserNames != null && dbUserNames instanceof Output)
                users = ((Output) dbUserNames).getValues();
        }
        return getStringArrayFromCollection(users);
    }

    /**
     * Gets all the groups in a role.
     * 
     * @param roleName
     *            the name of the role to use to get all the group names.
     * 
     * @throws InvalidArgumentException
     *             the input roleName is <I>null</I> or zero length.
     * @throws SQLException
     *             Thrown if an unrecoverable database transaction is attempted.
     * @throws RoleNotFoundException
     *             the role cannot be found.
     */
    public String[] getAllGroupsForRole(String roleName)
            throws InvalidArgumentException, SQLException, RoleNotFoundException {
        Collection groups = null;

        // Get roleId given the roleName and use that in the operation to run to
        // get the group names.
        String roleId = validateRoleName(roleName);
        HashMap params = new HashMap();
        params.put("role_id", roleId);

        // Return all the group names.
        Map result = executeOperation(GET_ALL_GROUPS_FOR_ROLE_OPERATION, params);
        if (result != null) {
            Object dbGroupNames = result.get("group_name");
            if (dbGroupNames != null && dbGroupNames instanceof Output)
                groups = ((Output) dbGroupNames).getValues();
        }
        return getStringArrayFromCollection(groups);
    }

    /**
     * Adds a user to a group in the data store.
     * <p>
     * A user cannot be added to a group if:-
     * <p>
     * <ul>
     * <li>The mapping exists (<I>MappingAlreadyExistsException</I>).</li>
     * <li>The user does not exist (<I>UserNotFoundException</I>).</li>
     * <li>The group does not exist (<I>GroupNotFoundException</I>).</li>
     * <li>The user name is <I>null</I> <I>or</I> zero length
     * (<I>InvalidArgumentException</I>).</li>
     * <li>The database operation failed (<I>SQLException</I>).</li>
     * </ul>
     * </p>
     * 
     * @param userName
     *            The user&#39;s name.
     * @param groupName
     *            The group&#39;s name.
     * 
     * @throws GroupNotFoundException
     *             Thrown if the group does not exist.
     * @throws UserNotFoundException
     *             Thrown if the user does not exist.
     * @throws MappingAlreadyExistsException
     *             Thrown if the mapping already exists.
     * @throws InvalidArgumentException
     *             Thrown if the user name is <I>null</I> or has zero length.
     * @throws SQLException
     */
    public void addUserToGroup(String userName, String groupName)
            throws GroupNotFoundException, UserNotFoundException,
            MappingAlreadyExistsException, InvalidArgumentException,
            SQLException {
        // Get the user Id & group Id from the name.
        String userId = validateUserName(userName);
        String groupId = validateGroupName(groupName);

        // See if the mapping exists.
        List groups = getGroupsForUser(userId);
        // Tested with the group id, because getGroupsForUser returns ids, not names.
        if (groups.contains(groupId)) {
            m_channel.error(CLASS, "627", userName, groupName);
            throw new MappingAlreadyExistsException(CLASS, "627", userName,
                    groupName);
        } else {
            HashMap params = new HashMap();
            params.put("user_id", userId);
            params.put("group_id", groupId);

            // Do the add to the group and audit the information.
            executeOperation(ADD_USER_TO_GROUP_OPERATION, params);
            m_policyLogger.log(m_policyLogLevel, "userAddedToGroup", userName,
                    groupName, getRealmName());
        }
    }

    /**
     * Adds a user to a role in the data store.
     * <p>
     * A user cannot be added to a role if:-
     * <p>
     * <ul>
     * <li>The mapping exists (<I>MappingAlreadyExistsException</I>).</li>
     * <li>The user does not exist (<I>UserNotFoundException</I>).</li>
     * <li>The role does not exist (<I>RoleNotFoundException</I>).</li>
     * <li>The user name is <I>null</I> <I>or</I> zero length
     * (<I>InvalidArgumentException</I>).</li>
     * <li>The database operation failed (<I>SQLException</I>).</li>
     * </ul>
     * </p>
     * 
     * @param userName
     *            The user&#39;s name.
     * @param roleName
     *            The role&#39;s name.
     * 
     * @throws RoleNotFoundException
     *             Thrown if the role does not exist.
     * @throws UserNotFoundException
     *             Thrown if the user does not exist.
     * @throws MappingAlreadyExistsException
     *             Thrown if the mapping already exists.
     * @throws InvalidArgumentException
     *             Thrown if the user name is <I>null</I> or has zero length.
     * @throws SQLException
     */
    public void addUserToRole(String userName, String roleName)
            throws UserNotFoundException, RoleNotFoundException,
            MappingAlreadyExistsException, InvalidArgumentException,
            SQLException {
        // Get the user Id & role Id from the name.
        String userId = validateUserName(userName);
        String roleId = validateRoleName(roleName);

        // See if the mapping exists.
        List roles = getRolesForUser(userId);
        // Tested with the role name, because getRolesForUser returns names. The insert below uses
        // the id.
        if (roles.contains(roleName)) {
            m_channel.error(CLASS, "628", userName, roleName);
            throw new MappingAlreadyExistsException(CLASS, "628", userName,
                    roleName);
        } else {
            HashMap params = new HashMap();
            params.put("user_id", userId);
            params.put("role_id", roleId);

            // Do the add the role and audit the information.
            executeOperation(ADD_USER_TO_ROLE_OPERATION, params);
            m_policyLogger.log(m_policyLogLevel, "userAddedToRole", userName,
                    roleName, getRealmName());
        }
    }

    /**
     * Adds a group to a role in the data store.
     * <p>
     * A group cannot be added to a role if:-
     * <p>
     * <ul>
     * <li>The mapping exists (<I>MappingAlreadyExistsException</I>).</li>
     * <li>The group does not exist (<I>GroupNotFoundException</I>).</li>
     * <li>The role does not exist (<I>RoleNotFoundException</I>).</li>
     * <li>The group name is <I>null</I> <I>or</I> zero length
     * (<I>InvalidArgumentException</I>).</li>
     * <li>The database operation failed (<I>SQLException</I>).</li>
     * </ul>
     * </p>
     * 
     * @param groupName
     *            The group&#39;s name.
     * @param roleName
     *            The role&#39;s name.
     * 
     * @throws RoleNotFoundException
     *             Thrown if the role does not exist.
     * @throws GroupNotFoundException
     *             Thrown if the group does not exist.
     * @throws MappingAlreadyExistsException
     *             Thrown if the mapping already exists.
     * @throws InvalidArgumentException
     *             Thrown if the group name is <I>null</I> or has zero length.
     * @throws SQLException
     */
    public void addGroupToRole(String groupName, String roleName)
            throws GroupNotFoundException, RoleNotFoundException,
            MappingAlreadyExistsException, InvalidArgumentException,
            SQLException {
        // Get the group Id & role Id from the name.
        String groupId = validateGroupName(groupName);
        String roleId = validateRoleName(roleName);

        // See if the mapping exists.
        List roles = getRolesForGroup(groupId);
        // Compared by role name. The insert uses the validated role id.
        if (roles.contains(roleName)) {
            m_channel.error(CLASS, "728", groupName, roleName);
            throw new MappingAlreadyExistsException(CLASS, "728", groupName,
                    roleName);
        } else {
            HashMap params = new HashMap();
            params.put("group_id", groupId);
            params.put("role_id", roleId);

            // Do the add the group to role and audit the information.
            executeOperation(ADD_GROUP_TO_ROLE_OPERATION, params);
            m_policyLogger.log(m_policyLogLevel, "groupAddedToRole", groupName,
                    roleName, getRealmName());
        }
    }

    /**
     * Gets the list of groups that a user is a direct member of.
     * 
     * @param userId
     *            the uuid of the user whose group uuid&#39;s you want to get.
     * 
     * @return a List of group uuid&#39;s that a user is directly mapped to, or
     *         <I>null</I> if the user Id is <I>null</I> or no result was
     *         returned.
     * 
     * @throws SQLException
     */
    protected List getGroupsForUser(String userId) throws SQLException {
        // The result holds group ids from the group_id output, not names. It is null when the id
        // is null, the operation is undefined or the output is absent.
        List groups = null;

        if (userId != null) {
            HashMap params = new HashMap();
            params.put("user_id", userId);
            Map result = executeOperation(GET_GROUPS_FOR_USER_OPERATION, params);
            if (result != null) {
                Object dbGroupIds = result.get("group_id");
                if (dbGroupIds != null && dbGroupIds instanceof Output)
                    groups = ((Output) dbGroupIds).getValues();
            }
        }
        return groups;
    }

    /**
     * Gets the list of roles that a user is a direct member of.
     * 
     * @param userId
     *            the uuid of the user whose role names you want to get.
     * 
     * @return a List of role names that a user is directly mapped to, or
     *         <I>null</I> if the user Id is <I>null</I> or no result was
     *         returned.
     * 
     * @throws SQLException
     */
    protected List getRolesForUser(String userId) throws SQLException {
        // The result holds role names, not ids. Null has the same causes as in getGroupsForUser.
        List roles = null;

        if (userId != null) {
            HashMap params = new HashMap();
            params.put("user_id", userId);
            Map result = executeOperation(GET_ROLES_FOR_USER_OPERATION, params);
            if (result != null) {
                Object dbRoleNames = result.get("role_name");
                if (dbRoleNames != null && dbRoleNames instanceof Output)
                    roles = ((Output) dbRoleNames).getValues();
            }
        }
        return roles;
    }

    /**
     * Gets the list of roles that a group is a direct member of.
     * 
     * @param groupId
     *            the uuid of the group whose role names you want to get.
     * 
     * @return a List of role names that a group is directly mapped to, or
     *         <I>null</I> if the group Id is <I>null</I> or no result was
     *         returned.
     * 
     * @throws SQLException
     */
    protected List getRolesForGroup(String groupId) throws SQLException {
        // Role names for the group's direct mappings only. Null has the same causes as in
        // getGroupsForUser.
        List roles = null;

        if (groupId != null) {
            HashMap params = new HashMap();
            params.put("group_id", groupId);
            Map result = executeOperation(GET_ROLES_FOR_GROUP_OPERATION, params);
            if (result != null) {
                Object dbRoleNames = result.get("role_name");
                if (dbRoleNames != null && dbRoleNames instanceof Output)
                    roles = ((Output) dbRoleNames).getValues();
            }
        }
        return roles;
    }

    /**
     * <P>
     * Adds a user to the data store with the specified password.
     * </P>
     * <P>
     * A user cannot be added if:-
     * <p>
     * <ul>
     * <li>The user already exists (<I>UserAlreadyExistsException</I>).</li>
     * <li>If the user name is <I>null</I> or zero length
     * (<I>InvalidArgumentException</I>).</li>
     * <li>The database operation failed (<I>SQLException</I>).</li>
     * </ul>
     * </p>
     * <p>
     * Note that the user&#39;s password is encrypted based on the encryption
     * parameters specified in the configuration properties file.
     * </p>
     * 
     * @param userName
     *            The user name.
     * @param password
     *            The user&#39;s password in clear text.
     * 
     * @throws UserAlreadyExistsException
     *             Thrown if the user already exists.
     * @throws InvalidArgumentException
     *             Thrown if the user name is null or has zero length.
     * @throws SQLException
     */
    public void addUser(String userName, String password)
            throws UserAlreadyExistsException, InvalidArgumentException,
            SQLException {
        // The lookup is expected to fail here. UserNotFoundException is the route to the insert,
        // while a found user falls through to the throw below. A blank name throws
        // InvalidArgumentException from validateUserName before anything is inserted.
        try {
            validateUserName(userName);

            // The input user exists so we cannot add it so throw an exception.
            m_channel.error(CLASS, "610", userName);
            throw new UserAlreadyExistsException(CLASS, "610", userName);
        } catch (UserNotFoundException e) {
            HashMap params = new HashMap();
            params.put("user_name", userName);
            // Encrypted the same way validateLogin encrypts its input, so the stored value can
            // match at login. A null password is stored as null, because encryptPassword returns
            // null for it.
            params.put("user_password", encryptPassword(password));

            // Do the add of the user and audit the information.
            executeOperation(ADD_USER_OPERATION, params);
            m_policyLogger.log(m_policyLogLevel, "userAdded", userName,
                    getRealmName());
        }
    }

    /**
     * Adds a group to the data store.
     * <p>
     * A group cannot be added if:-
     * <p>
     * <ul>
     * <li>The group exists (<I>GroupAlreadyExistsException</I>).</li>
     * <li>The group name is <I>null</I> <I>or</I> zero length
     * (<I>InvalidArgumentException</I>).</li>
     * <li>The database operation failed (<I>SQLException</I>).</li>
     * </ul>
     * </p>
     * 
     * @param groupName
     *            The group&#39;s name.
     * 
     * @throws GroupAlreadyExistsException
     *             Thrown if the group already exists.
     * @throws InvalidArgumentException
     *             Thrown if the group name is <I>null</I> or has zero length.
     * @throws SQLException
     */
    public void addGroup(String groupName) throws GroupAlreadyExistsException,
            InvalidArgumentException, SQLException {
        try {
            // Only GroupNotFoundException leads to the insert. A blank name fails with
            // InvalidArgumentException first.
            validateGroupName(groupName);

            // The input group exists so we cannot add it so throw an
            // exception.
            m_channel.error(CLASS, "710", groupName);
            throw new GroupAlreadyExistsException(CLASS, "710", groupName);
        } catch (GroupNotFoundException e) {
            HashMap params = new HashMap();
            params.put("group_name", groupName);

            // Do the add of the group and audit the information.
            executeOperation(ADD_GROUP_OPERATION, params);
            m_policyLogger.log(m_policyLogLevel, "groupAdded", groupName,
                    getRealmName());
        }
    }

    /**
     * Adds a role to the data store.
     * <p>
     * A role cannot be added if:-
     * <p>
     * <ul>
     * <li>The role exists (<I>RoleAlreadyExistsException</I>).</li>
     * <li>The role name is <I>null</I> <I>or</I> zero length
     * (<I>InvalidArgumentException</I>).</li>
     * <li>The database operation failed (<I>SQLException</I>).</li>
     * </ul>
     * </p>
     * 
     * @param roleName
     *            The role&#39;s name.
     * 
     * @throws RoleAlreadyExistsException
     *             Thrown if the role already exists.
     * @throws InvalidArgumentException
     *             Thrown if the role name is <I>null</I> or has zero length.
     * @throws SQLException
     */
    public void addRole(String roleName) throws RoleAlreadyExistsException,
            InvalidArgumentException, SQLException {
        try {
            // Only RoleNotFoundException leads to the insert. A blank name fails with
            // InvalidArgumentException first.
            validateRoleName(roleName);

            // The input role exists so we cannot add it so throw an exception.
            m_channel.error(CLASS, "810", roleName);
            throw new RoleAlreadyExistsException(CLASS, "810", roleName);
        } catch (RoleNotFoundException e) {
            HashMap params = new HashMap();
            params.put("role_name", roleName);

            // Do the add of the role and audit the information.
            executeOperation(ADD_ROLE_OPERATION, params);
            m_policyLogger.log(m_policyLogLevel, "roleAdded", roleName,
                    getRealmName());
        }
    }

    /**
     * Gets the uuid for a role name.
     * 
     * @param roleName
     *            the role name whose uuid you want.
     * 
     * @return the uuid need to reference the role in the database.
     * 
     * @throws InvalidArgumentException
     *             the input roleName is <I>null</I> or zero length.
     * @throws RoleNotFoundException
     *             the role name cannot be mapped to an uuid
     * @throws SQLException
     */
    protected String validateRoleName(String roleName)
            throws RoleNotFoundException, InvalidArgumentException,
            SQLException {
        // The blank test trims, but the untrimmed name is what gets queried. For example, " admin"
        // passes this test and is looked up with its leading space.
        if (roleName == null || roleName.trim().length() < 1)
            throw new InvalidArgumentException(CLASS, "801", roleName);
        else {
            String roleId = null;
            if (roleName != null) {
                HashMap params = new HashMap();
                params.put("role_name", roleName);
                Map result = executeOperation(VALIDATE_ROLE_NAME_OPERATION,
                        params);
                if (result != null) {
                    Object value = result.get("role_id");
                    // When several rows match the name, only the first id is used.
                    if (value != null && value instanceof Output)
                        roleId = (String) ((Output) value)
                                .getFirstValue();
                }
            }
            // A missing row, an undefined operation and a missing role_id output all end here as
            // RoleNotFoundException.
            if (roleId == null)
                throw new RoleNotFoundException(CLASS, "800", roleName);
            return roleId;
        }
    }

    /**
     * Gets the role name given the role Id.
     * 
     * @param roleId
     *            the role Id whose role name you want.
     * 
     * @return the role name for the input role Id or <I>null</I> if it cannot
     *         be found.
     * @throws SQLException
     */
    protected String getRoleFromId(String roleId) throws SQLException {
        String roleName = null;

        if (roleId != null) {
            HashMap params = new HashMap();
            params.put("role_id", roleId);
            Map result = executeOperation(GET_ROLE_FROM_ID_OPERATION, params);
            if (result != null) {
                Object value = result.get("role_name");
                if (value != null && value instanceof Output)
                    roleName = (String) ((Output) value).getFirstValue();
            }
        }
        return roleName;
    }

    /**
     * Gets the group name given the group Id.
     * 
     * @param groupId
     *            the group Id whose group name you want.
     * 
     * @return the group name for the input group Id or <I>null</I> if it cannot
     *         be found.
     * @throws SQLException
     */
    protected String getGroupFromId(String groupId) throws SQLException {
        String groupName = null;

        if (groupId != null) {
            HashMap params = new HashMap();
            params.put("group_id", groupId);
            Map result = executeOperation(GET_GROUP_FROM_ID_OPERATION, params);
            if (result != null) {
                Object value = result.get("group_name");
                if (value != null && value instanceof Output)
                    groupName = (String) ((Output) value).getFirstValue();
            }
        }
        return groupName;
    }

    /**
     * Gets the user name given the user Id.
     * 
     * @param userId
     *            the user to use to retrieve a user name.
     * 
     * @return the user name for the input user Id or <I>null</I> if it cannot
     *         be found.
     * 
     * @throws SQLException
     */
    protected String getUserFromId(String userId) throws SQLException {
        String userName = null;

        if (userId != null) {
            HashMap params = new HashMap();
            params.put("user_id", userId);
            Map result = executeOperation(GET_USER_FROM_ID_OPERATION, params);
            if (result != null) {
                Object value = result.get("user_name");
                if (value != null && value instanceof Output)
                    userName = (String) ((Output) value).getFirstValue();
            }
        }
        return userName;
    }

    /**
     * Gets the uuid for a group name.
     * 
     * @param groupName
     *            the group name whose uuid you want.
     * 
     * @return the uuid need to reference the group in the database.
     * 
     * @throws InvalidArgumentException
     *             the input groupName is <I>null</I> or zero length.
     * @throws GroupNotFoundException
     *             the group name cannot be mapped to an uuid
     * @throws SQLException
     */
    protected String validateGroupName(String groupName)
            throws GroupNotFoundException, InvalidArgumentException,
            SQLException {
        // Blank names are rejected with 701. A non-blank name is looked up untrimmed.
        if (groupName == null || groupName.trim().length() < 1)
            throw new InvalidArgumentException(CLASS, "701", groupName);
        else {
            String groupId = null;
            if (groupName != null) {
                HashMap params = new HashMap();
                params.put("group_name", groupName);
                Map result = executeOperation(VALIDATE_GROUP_NAME_OPERATION,
                        params);
                if (result != null) {
                    Object value = result.get("group_id");
                    if (value != null && value instanceof Output)
                        groupId = (String) ((Output) value)
                                .getFirstValue();
                }
            }
            // Any path that produced no id, including an undefined operation, is reported as
            // GroupNotFoundException 700.
            if (groupId == null)
                throw new GroupNotFoundException(CLASS, "700", groupName);
            return groupId;
        }
    }

    /**
     * Gets the uuid for a user name.
     * 
     * @param userName
     *            the user name whose uuid you want.
     * 
     * @return the uuid need to reference the user in the database.
     * 
     * @throws InvalidArgumentException
     *             the input userName is <I>null</I> or zero length.
     * @throws UserNotFoundException
     *             the user name cannot be mapped to an uuid
     * 
     * @throws SQLException
     */
    protected String validateUserName(String userName)
            throws UserNotFoundException, InvalidArgumentException,
            SQLException {
        // Blank names are rejected with 601 before any query. The name is otherwise passed through
        // untrimmed.
        if (userName == null || userName.trim().length() < 1)
            throw new InvalidArgumentException(CLASS, "601", userName);
        else {
            String userId = null;

            if (userName != null) {
                HashMap params = new HashMap();
                params.put("user_name", userName);
                Map result = executeOperation(VALIDATE_USER_NAME_OPERATION,
                        params);
                if (result != null) {
                    // Only user_id is read here. The password output of the same operation is read
                    // by getUserPassword.
                    Object value = result.get("user_id");
                    if (value != null && value instanceof Output)
                        userId = (String) ((Output) value).getFirstValue();
                }
            }
            if (userId == null)
                throw new UserNotFoundException(CLASS, "600", userName);

            // Return the uuid for the user name.
            return userId;
        }
    }

    /**
     * Gets the stored (encrypted) password of a user by running the user name
     * validation operation.
     * 
     * @param userName
     *            the user name.
     * 
     * @return the stored password.
     * 
     * @throws LocalizedFailedLoginException
     *             the user name is <I>null</I> or empty, the user cannot be found or the
     *             database operation failed.
     */
    protected String getUserPassword(String userName)
            throws LocalizedFailedLoginException {
        // A null or empty name is rejected here, with the same code 201 that validateLogin uses for
        // a missing name or password.
        if (userName == null || userName.length() == 0)
            throw new LocalizedFailedLoginException(CLASS, 201);

        try {
            HashMap params = new HashMap();
            params.put("user_name", userName);
            Map result = executeOperation(VALIDATE_USER_NAME_OPERATION, params);
            if (result != null) {
                Object value = result.get("user_id");
                if (value != null && value instanceof Output) {
                    String userId = (String) ((Output) value)
                            .getFirstValue();
                    if (userId != null) {
                        // Login needs the validateUserName operation to define both a user_id and
                        // a password output. If either is missing, the method falls through to
                        // 203.
                        value = result.get("password");
                        if (value != null && value instanceof Output)
                            return (String) ((Output) value)
                                    .getFirstValue();
                    }
                }
            }

            throw new LocalizedFailedLoginException(CLASS, 203, userName);
        } catch (SQLException e) {
            // SQL failures become a failed login with 204 and the driver's message, so
            // validateLogin only ever sees LoginException from this method for database errors.
            throw new LocalizedFailedLoginException(CLASS, 204, userName, e
                    .getMessage());
        }
    }

    /**
     * Encrypts the input clear text password.
     * 
     * @param password
     *            the password in clear text to encrypt.
     * 
     * @return the encrypted password, or <I>null</I> if the password is
     *         <I>null</I>.
     * 
     */
    protected String encryptPassword(char[] password) {
        String encryptedPassword = null;
        if (password != null) {
            encryptedPassword = encryptPassword(new String(password));
        }
        return encryptedPassword;
    }

    /**
     * Encrypts the input clear text password. If the encryptor returns its
     * input unchanged then the original password is returned.
     * 
     * @param password
     *            the password in clear text to encrypt.
     * 
     * @return the encrypted password.
     * 
     */
    protected String encryptPassword(String password) {
        String encryptedPassword = null;
        // A null password gives null. A null result from encrypt also gives null.
        if (password != null) {
            // Convert to bytes for encryption.
            byte[] bytesin = null;
            try {
                // UTF-8 fixes the byte form of the password, so the same text gives the same
                // stored value whatever the platform's default charset is.
                bytesin = password.getBytes("UTF-8");
            } catch (Exception e) {
            }

            if (bytesin != null) {
                byte[] bytesout = encrypt(bytesin);
                if (bytesout != null) {
                    // The encryptor signals that it did not encrypt by handing back the very array
                    // it was given, so this is a reference comparison, not a content comparison.
                    // In that case the clear text is stored and compared as it is. Any other array
                    // is stored as Base64; for example, a 20-byte result becomes 28 characters. A
                    // new array that happens to hold the same bytes still takes the Base64 path.
                    if (bytesout == bytesin)
                        encryptedPassword = password;
                    else {
                        encryptedPassword = BASE64.encode(bytesout);
                    }
                }

            }
        }
        return encryptedPassword;
    }

    /**
     * Executes a user defined operation with SQL.
     * 
     * @param operationName
     *            the name of the operation to perform.
     * @param params
     *            the parameters required to execute the operation.
     * 
     * @return the results of the operation in a Map collection.
     */
    public Map executeOperation(String operationName, Map params)
            throws SQLException {
        // An operation name the engine does not know yields a null result rather than an
        // exception. That is why every caller checks the returned map for null. m_engine is only
        // assigned in setDataURL, so a data URL must have loaded before the first call.
        Map result = null;

        // Get the operation.
        SQLOperation operation = m_engine.getOperation(operationName);

        // If the operation needs to be run with some valid SQL then lets
        // get a connection.
        if (operation != null) {
            if (operation.hasSQL()) {
                // Open up a connection and run it!
                Connection connection = null;
                try {
                    // Each operation takes its own connection from m_dataSourceName and closes it
                    // in the finally block, even when execute throws. A multi-step method such as
                    // addUserToGroup therefore runs its existence check and its change on separate
                    // connections.
                    connection = super.getConnection(m_dataSourceName);
                    result = operation.execute(connection, params);
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                }
            } else {
                // Operations that carry no SQL are run with a null connection, so their execute
                // must not rely on one.
                result = operation.execute(null, params);
            }

        }
        return result;
    }

    /**
     * Gets the available options that can be passed to the Realm.
     * 
     * @return an array of options that can be passed to this Realm as key/value
     *         pairs.
     */
    public String[] getAllAvailableOptionNames() {
        // The three encryption keys are not read in this class; only the data URL and data source
        // name are handled here.
        return new String[] { "encryption.class", "encryption.algorithm",
                "encryption.provider", OP_DATA_URL, OP_DATA_SOURCE_NAME };
    }
}
