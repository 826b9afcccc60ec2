package com.gallerel.gnippam;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;

/**
 * ObjectInputStream with additional functionalities
 *
 * ObjectInputStream may need a classloader to resolve classes.
 * ObjectInputStream extended with the capability to pass
 * the classloader to be used to resolve classes.
 */
public class ObjectInputStream extends java.io.ObjectInputStream {

    /**
     * Stays null when the constructor receives null, which sends resolution to Class.forName.
     */
    private ClassLoader loader = null;

    /**
     * Creates an ObjectInputStream
     *
     * Creates an ObjectInputStream that reads from the specified
     * InputStream and loads classes using the specified ClassLoader
     *
     * @param is an InputStream as defined
     * @param loader a specific ClassLoader to load classes from
     */
    public ObjectInputStream(InputStream is, ClassLoader loader)
                                                       throws IOException {
        // This reads only the stream header, so no class is resolved before loader is set.
        super(is);
        if ( loader != null )
            this.loader = loader;
    }


    /**
     * The resolveClass method for the ObjectInputStream
     *
     * @param desc a ObjectStreamClass
     */
    protected Class resolveClass(ObjectStreamClass desc)
                      throws IOException, ClassNotFoundException
    {
        // Names the chosen loader cannot find fall back to the default resolution.
        try {
            if ( loader == null )
                return Class.forName(desc.getName());
            else
                return loader.loadClass(desc.getName());
        } catch (ClassNotFoundException ex) {
            return super.resolveClass(desc);
        }
    }

}
