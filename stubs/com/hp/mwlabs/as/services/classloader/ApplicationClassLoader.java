// Stand-in for the outside application class loader: the loader of one application, to which
// other loaders (such as a resource adapter's) are added as delegates.
package com.hp.mwlabs.as.services.classloader;

import com.hp.mwlabs.common.lang.DelegatingClassLoader;

public class ApplicationClassLoader extends DelegatingClassLoader
{
    public ApplicationClassLoader(ClassLoader parent) {
        super(parent);
    }
}
