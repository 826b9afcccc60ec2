/*
 * Null-object reference descriptor whose getters all return null, so a lookup miss gives null
 * values for every field rather than a null descriptor.
 */
package com.hp.mwlabs.j2ee.containers.deployment;

/* LOCAL */
class NullEjbReferenceDescriptor implements EjbReferenceDescriptor
{
    public String getRefName()
    {
        return null;
    }

    public String getAdvertisedName()
    {
        return null;
    }

    public String getApplicationName()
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
