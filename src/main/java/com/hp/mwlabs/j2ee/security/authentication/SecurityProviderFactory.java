package com.hp.mwlabs.j2ee.security.authentication;

import javax.security.auth.Subject;

/**
 * This is the factory for security providers.
 */
public class SecurityProviderFactory
{
    /** String for basic authentication type (all-uppercase) */
    public static final String BASIC = "BASIC";

    /** String for client-cert authentication type (all-uppercase) */
    public static final String CLIENT_CERT = "CLIENT-CERT";

    /**
     * Acquire the appropriate authentication object.
     */
    public static SecurityProvider getSecurityProvider(Subject subject, String[] roles)
    {
        // The subject and roles never affect the choice. Every call builds a new
        // BasicSecurityProvider and passes "XMLJAAS" as its third argument.
        return new BasicSecurityProvider(subject, roles, "XMLJAAS");
    }
}
