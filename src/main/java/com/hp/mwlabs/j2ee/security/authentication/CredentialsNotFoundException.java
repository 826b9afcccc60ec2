/*
 * Localized exception whose message is found by bundle name and numeric id, with zero, one or two
 * parameters passed on to LocalizedException. ClientCertSecurityProvider throws it with CLASS as
 * the bundle name and ids such as 90, 300, 301 and 302.
 */
package com.hp.mwlabs.j2ee.security.authentication;

import com.hp.mw.common.lang.LocalizedException;

public class    CredentialsNotFoundException
    extends LocalizedException
{
    public static final String CLASS = CredentialsNotFoundException.class.getName();

    /**
     * Creates a new CredentialsNotFoundException object.
     */
    public CredentialsNotFoundException(String bundleName, int messageId)
    {
        super(bundleName, messageId);
    }

    /**
     * Creates a new CredentialsNotFoundException object.
     */
    public CredentialsNotFoundException(String bundleName, int messageId,
                                        Object param)
    {
        super(bundleName, messageId, param);
    }

    /**
     * Creates a new CredentialsNotFoundException object.
     */
    public CredentialsNotFoundException(String bundleName, int messageId,
                                        Object param1, Object param2)
    {
        super(bundleName, messageId, param1, param2);
    }

}
