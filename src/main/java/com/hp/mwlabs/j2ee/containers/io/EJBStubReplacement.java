/*
 * Replaces EJB remote and home stubs with a serializable object that holds the stub's stringified
 * CORBA reference and the name of its EJB interface, then turns that object back into a narrowed
 * stub. getReplacement serves the writing side and resolveReplacement the reading side, each given
 * an ORB. Any other object passes through both unchanged. The interface named in the replacement
 * is loaded with the class loader passed to resolveReplacement.
 */
package com.hp.mwlabs.j2ee.containers.io;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;

public class EJBStubReplacement implements Serializable
{
    private String m_stringifiedObject;
    private String m_type;

    /**
     * Public no-argument constructor; populated instances are otherwise built only by
     * getReplacement.
     */
    public EJBStubReplacement()
    {

    }

    private EJBStubReplacement(String stringifiedObject, String type)
    {
        m_stringifiedObject = stringifiedObject;
        m_type = type;
    }

    public static Object getReplacement(Object argument,
            org.omg.CORBA.ORB orb) throws IOException, ClassNotFoundException
    {
        // Only objects that are both an EJBObject or EJBHome and a CORBA object are replaced; an
        // EJB object that is not a CORBA object is returned as is.
        if (!(argument instanceof EJBObject || argument instanceof EJBHome)
                || !(argument instanceof org.omg.CORBA.Object))
            return argument;

        // The ORB turns the reference into a string, and the interface name comes from the stub's
        // runtime class.
        return new EJBStubReplacement(orb
                .object_to_string( (org.omg.CORBA.Object) argument),
                getMostDerivedEJBInterface( argument.getClass() ) );
    }

    public static Object resolveReplacement(Object argument,
            ClassLoader loader, org.omg.CORBA.ORB orb) throws IOException,
            ClassNotFoundException
    {

        if (argument instanceof EJBStubReplacement)
        {
            EJBStubReplacement replacement = (EJBStubReplacement) argument;
            // The type is loaded and initialised through the given loader, and narrow casts the
            // rebuilt CORBA object to that interface.
            return PortableRemoteObject.narrow( replacement
                    .getCORBAObject( orb ), Class.forName(
                    replacement.getType(), true, loader ) );
        }
        return argument;
    }

    private Object getCORBAObject(org.omg.CORBA.ORB orb) throws IOException
    {
        return orb.string_to_object( m_stringifiedObject );
    }

    private String getType()
    {
        return m_type;
    }

    // Name of the first interface, in sorted order, that extends EJBObject or EJBHome
    private static String getMostDerivedEJBInterface(Class mostDerivedType)
            throws ClassNotFoundException
    {
        // Only interfaces declared directly by the stub class are examined; if none extends
        // EJBObject or EJBHome, a ClassNotFoundException is thrown.
        Class interfaces[] = mostDerivedType.getInterfaces();
        Arrays.sort( interfaces, new InterfaceComparator() );
        for (int i = 0; i < interfaces.length; i++)
        {
            // Both tests return the same interface's name, so which interface wins depends only on
            // the sort order.
            if (EJBObject.class.isAssignableFrom( interfaces[i] ))
                return interfaces[i].getName();
            if (EJBHome.class.isAssignableFrom( interfaces[i] ))
                return interfaces[i].getName();
        }
        throw new ClassNotFoundException(
                "Could not find interface derived from EJBObject or EJBHome for "
                        + mostDerivedType );
    }
}
