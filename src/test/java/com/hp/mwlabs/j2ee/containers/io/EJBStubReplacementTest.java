/*
 * Checks that EJBStubReplacement returns objects that are not EJB stubs unchanged, both when
 * replacing before serialization and when resolving after it, with no ORB given.
 */
package com.hp.mwlabs.j2ee.containers.io;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.omg.CORBA.portable.ObjectImpl;

public class EJBStubReplacementTest
{
    @Test
    public void nonEJBObjectsPassThrough() throws Exception
    {
        Object plain = "not a stub";
        // a CORBA object that is no EJBHome or EJBObject is not replaced either
        Object corbaObject = new ObjectImpl()
        {
            public String[] _ids()
            {
                return new String[] { "IDL:Some/Thing:1.0" };
            }
        };
        assertSame( plain, EJBStubReplacement.getReplacement( plain, null ) );
        assertSame( corbaObject, EJBStubReplacement.getReplacement( corbaObject, null ) );
        assertSame( plain, EJBStubReplacement.resolveReplacement( plain, getClass().getClassLoader(), null ) );
    }
}
