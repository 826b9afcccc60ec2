/*
 * Localized exception built from a bundle name, numeric message id and optional parameter, all
 * handed to LocalizedException; CLASS supplies the class name for use as the bundle name.
 */
package com.hp.mwlabs.j2ee.security.authentication;

import com.hp.mw.common.lang.LocalizedException;

public class    LoginContextException
    extends LocalizedException
{
    public static final String CLASS = LoginContextException.class.getName();

    /**
     * Creates a new LoginContextException object.
     */
    public LoginContextException(String bundleName, int messageId)
    {
        super(bundleName, messageId);
    }

    /**
     * Creates a new LoginContextException object.
     */
    public LoginContextException(String bundleName, int messageId, Object param)
    {
        super(bundleName, messageId, param);
    }

}
