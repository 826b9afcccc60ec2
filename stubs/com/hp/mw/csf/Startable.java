// Stand-in for the outside service framework: a service the host starts.
package com.hp.mw.csf;

public interface Startable
{
    void startService() throws ServiceException;
}
