// Stand-in for the outside generic class loader: loads from the archives added to it, after
// the thread's context class loader.
package com.hp.mwlabs.common.lang;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class GenericClassLoader extends URLClassLoader
{
    public GenericClassLoader() {
        super(new URL[0], Thread.currentThread().getContextClassLoader());
    }

    public void addArchive(File archive) throws FileNotFoundException, MalformedURLException {
        if (!archive.exists()) {
            throw new FileNotFoundException(archive.getPath());
        }
        addURL(archive.toURI().toURL());
    }
}
