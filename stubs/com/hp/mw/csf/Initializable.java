// Stand-in for the outside service framework: a service the host initializes.
package com.hp.mw.csf;

public interface Initializable
{
    void initializeService() throws ServiceException;
}
