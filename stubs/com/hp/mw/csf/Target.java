// Stand-in for the outside service framework: a marker for services that are targets of the host.
package com.hp.mw.csf;

public interface Target
{
}
