// Stand-in for the outside service framework: a service the host destroys.
package com.hp.mw.csf;

public interface Destroyable
{
    void destroyService() throws ServiceException;
}
