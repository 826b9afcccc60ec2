/*
 * Per-reference settings: its name, advertised name, and owning application's name and name
 * server.
 */
package com.hp.mwlabs.j2ee.containers.deployment;

/* LOCAL */
interface EjbReferenceDescriptor
{

    String getRefName();

    String getAdvertisedName();

    String getApplicationName();

    String getNameServerHost();

    String getNameServerPort();
}
