// Stand-in for the outside service framework: a service, handed its ServiceContext by the host.
package com.hp.mw.csf;

public interface Service
{
    void setServiceContext(ServiceContext context) throws ServiceException;
}
