// Stand-in for the outside service framework: the host as a service sees it.
package com.hp.mw.csf;

public interface Kernel
{
    /** The host name; services use it as the domain of their MBean names. */
    String getEmbeddorName();
}
