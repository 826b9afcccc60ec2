package com.hp.mwlabs.security;

/**
 * A user name and password held as a public credential of a caller's Subject; the connector's
 * container sign-on reads it to build the resource adapter's credential.
 */
public class PasswordCredential
{
    private String m_userName;
    private char[] m_password;

    public PasswordCredential(String userName, char[] password) {
        m_userName = userName;
        m_password = password;
    }

    public String getUserName() {
        return m_userName;
    }

    public char[] getPassword() {
        return m_password;
    }
}
