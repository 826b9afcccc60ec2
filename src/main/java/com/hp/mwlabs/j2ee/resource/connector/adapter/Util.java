package com.hp.mwlabs.j2ee.resource.connector.adapter;

import com.hp.mw.resource.ResourceUtils;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 * Credential helpers of the JDBC adapter.
 */
public class Util
{
    private Util() {}

    /**
     * The user and password of the request info win; else the Subject's private
     * PasswordCredential for this factory; else null, and the data source's own settings apply.
     */
    public static PasswordCredential getPasswordCredential(ManagedConnectionFactory mcf,
                                                           Subject subject,
                                                           ConnectionRequestInfo info)
        throws ResourceException
    {
        return ResourceUtils.getPasswordCredential(mcf, subject, info);
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean isEqual(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
