package com.hp.mwlabs.j2ee.resource.connector.adapter;

import com.hp.mw.j2ee.resource.connector.framework.JCXConnectionRequestInfo;

import java.util.Iterator;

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
        if (info instanceof JCXConnectionRequestInfo) {
            JCXConnectionRequestInfo userInfo = (JCXConnectionRequestInfo) info;
            PasswordCredential pc = new PasswordCredential(userInfo.getUser(), userInfo.getPass());
            pc.setManagedConnectionFactory(mcf);
            return pc;
        }
        if (subject != null) {
            Iterator iter = subject.getPrivateCredentials(PasswordCredential.class).iterator();
            while (iter.hasNext()) {
                PasswordCredential pc = (PasswordCredential) iter.next();
                if (mcf.equals(pc.getManagedConnectionFactory()))
                    return pc;
            }
            throw new javax.resource.spi.SecurityException("No PasswordCredential found");
        }
        return null;
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean isEqual(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
