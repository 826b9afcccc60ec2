// Stand-in for the outside service framework: what the host hands each service. The host
// (the runner in this package) implements it.
package com.hp.mw.csf;

import com.hp.mw.common.util.logging.LogChannel;

public interface ServiceContext
{
    /** A private copy of the service configuration. */
    Configuration cloneConfiguration() throws ConfigurationException;

    /** Another service, by the type it offers. */
    Object acquireService(Class type, int timeout, Object hint) throws ServiceException;

    void releaseService(Object service);

    /** The object other services see for this one (the service itself, or a proxy on it). */
    Object getContextProxy();

    Agent getAgent();

    Kernel getKernel();

    String getFullName();

    ClassLoader getClassLoader();

    LogChannel getLogChannel();
}
