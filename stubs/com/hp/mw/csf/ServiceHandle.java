// Stand-in for the outside service framework: a handle on a service acquired from the host.
package com.hp.mw.csf;

public interface ServiceHandle
{
}
