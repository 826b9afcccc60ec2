/*
 * Read-only view of one application's name and name server location.
 */
package com.hp.mwlabs.j2ee.containers.deployment;

/* LOCAL */
interface ApplicationAccess
{
    public String getName();
    public String getNameServerHost();
    public String getNameServerPort();
}
