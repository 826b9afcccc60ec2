// Stand-in for the outside application class loader service: one ApplicationClassLoader for
// each application name and id, created on first use over this class's loader. The host
// offers an instance of it as a service.
package com.hp.mwlabs.as.services.classloader;

import java.util.HashMap;
import java.util.Map;

public class ApplicationClassLoaderManager
{
    private Map m_loaders = new HashMap();

    public synchronized ClassLoader getApplicationClassLoader(String appName, String appId) throws MismatchedPackagesException {
        String key = appName + "/" + appId;
        ApplicationClassLoader loader = (ApplicationClassLoader) m_loaders.get(key);
        if (loader == null) {
            loader = new ApplicationClassLoader(ApplicationClassLoaderManager.class.getClassLoader());
            m_loaders.put(key, loader);
        }
        return loader;
    }
}
