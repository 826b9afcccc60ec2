/*
 * Localized exception built from a bundle name, message id and optional parameter; both security
 * providers throw it from handleAuthenticationFailure with CLASS as the bundle.
 */
package com.hp.mwlabs.j2ee.security.authentication;

import com.hp.mw.common.lang.LocalizedException;

public class    HandleException
    extends LocalizedException
{
    public static final String CLASS = HandleException.class.getName();

    /**
     * Creates a new HandleException object.
     */
    public HandleException(String bundleName, int messageId)
    {
        super(bundleName, messageId);
    }

    /**
     * Creates a new HandleException object.
     */
    public HandleException(String bundleName, int messageId, Object param)
    {
        super(bundleName, messageId, param);
    }

}
