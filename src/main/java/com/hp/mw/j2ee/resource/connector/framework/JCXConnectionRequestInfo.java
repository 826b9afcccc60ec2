package com.hp.mw.j2ee.resource.connector.framework;

import java.util.Arrays;
import java.util.Objects;

import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.security.PasswordCredential;

/**
 * The JCXConnectionRequestInfo extends ConnectionRequestInfo for the JCX adapter to pass
 * in connection-specific information.
 */
public class JCXConnectionRequestInfo implements ConnectionRequestInfo {
    public static final String CLASS = JCXConnectionRequestInfo.class.getName();

    private PasswordCredential m_resourceCredential;  // user password for the resource adaptor

    /**
     * Used to create a JCXConnectionRequestInfo from a user name and password.
     * @param user user name
     * @param password password
     */
    public JCXConnectionRequestInfo(String user, String password) {
        // password must not be null, because toCharArray would throw NullPointerException.
        m_resourceCredential = new PasswordCredential(user, password.toCharArray());
    }

    /**
     * Used to create a JCXConnectionRequestInfo when the security model for the
     * resource uses the PasswordCredential.
     * @param info descriptor that allows authentification for the resource adaptor
     */
    public JCXConnectionRequestInfo(PasswordCredential info) {
        // A new PasswordCredential is built from info's user name and password rather than keeping
        // info itself. A null info throws NullPointerException.
        m_resourceCredential = new PasswordCredential(info.getUserName(), info.getPassword());
    }

    /**
     * Returns the user name.
     */
    public String getUser() {
        return m_resourceCredential.getUserName();
    }

    /**
     * Returns the password.
     */
    public char[] getPass() {
        return m_resourceCredential.getPassword();
    }

    /**
     * Request infos with the same user name and password are equal, so a connection manager can
     * match a request with the connections of the same credentials.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof JCXConnectionRequestInfo)) {
            return false;
        }
        JCXConnectionRequestInfo other = (JCXConnectionRequestInfo) obj;
        return Objects.equals(getUser(), other.getUser()) && Arrays.equals(getPass(), other.getPass());
    }

    public int hashCode() {
        return Objects.hashCode(getUser()) * 31 + Arrays.hashCode(getPass());
    }
}
