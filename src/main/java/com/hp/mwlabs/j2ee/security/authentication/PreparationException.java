/*
 * Localized exception that BasicSecurityProvider.prepareForCredentialRequest always throws with
 * CLASS as the bundle and id 100; message text is resolved by LocalizedException from those
 * values.
 */
package com.hp.mwlabs.j2ee.security.authentication;

import com.hp.mw.common.lang.LocalizedException;

public class    PreparationException
    extends LocalizedException
{
    public static final String CLASS = PreparationException.class.getName();

    /**
     * Creates a new PreparationException object.
     */
    public PreparationException(String bundleName, int messageId)
    {
        super(bundleName, messageId);
    }

    /**
     * Creates a new PreparationException object.
     */
    public PreparationException(String bundleName, int messageId, Object param)
    {
        super(bundleName, messageId, param);
    }

}
