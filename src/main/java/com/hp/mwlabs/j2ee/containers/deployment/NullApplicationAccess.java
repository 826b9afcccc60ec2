/*
 * Null-object application whose getters all return null, used when no application is configured or
 * matched.
 */
package com.hp.mwlabs.j2ee.containers.deployment;

/* LOCAL */
class NullApplicationAccess implements ApplicationAccess
{
    public String getName()
    {
        return null;
    }

    public String getNameServerHost()
    {
        return null;
    }

    public String getNameServerPort()
    {
        return null;
    }
}
