// Stand-in for the outside delegating class loader: what its parent does not find is looked
// up in the added delegates, in the order they were added.
package com.hp.mwlabs.common.lang;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DelegatingClassLoader extends ClassLoader
{
    private List m_delegates = new CopyOnWriteArrayList();

    public DelegatingClassLoader(ClassLoader parent) {
        super(parent);
    }

    public void addDelegate(ClassLoader delegate) {
        m_delegates.add(delegate);
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        for (int i = 0; i < m_delegates.size(); i++) {
            try {
                return ((ClassLoader) m_delegates.get(i)).loadClass(name);
            }
            catch (ClassNotFoundException e) {
                // try the next delegate
            }
        }
        throw new ClassNotFoundException(name);
    }

    protected URL findResource(String name) {
        for (int i = 0; i < m_delegates.size(); i++) {
            URL url = ((ClassLoader) m_delegates.get(i)).getResource(name);
            if (url != null) {
                return url;
            }
        }
        return null;
    }
}
