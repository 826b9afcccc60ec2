// Stand-in for the outside service framework: a service the host stops.
package com.hp.mw.csf;

public interface Stoppable
{
    void stopService() throws ServiceException;
}
