// Stand-in for the outside service framework: a service that rereads its configuration.
package com.hp.mw.csf;

public interface Reconfigurable
{
    void reconfigureService() throws ConfigurationException;
}
