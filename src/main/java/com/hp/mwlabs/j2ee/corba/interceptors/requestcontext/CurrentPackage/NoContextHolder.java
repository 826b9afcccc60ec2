/*
 * Holds a NoContext in a public mutable field so it can travel as a CORBA out or inout parameter.
 * Its Streamable methods pass marshalling and type lookup to NoContextHelper.
 */
package com.hp.mwlabs.j2ee.corba.interceptors.requestcontext.CurrentPackage;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class NoContextHolder implements Streamable
{
    public NoContext value = null;

    public NoContextHolder ()
    {
    }

    public NoContextHolder (NoContext initialValue)
    {
        value = initialValue;
    }

    public void _read (InputStream i)
    {
        value = NoContextHelper.read (i);
    }

    public void _write (OutputStream o)
    {
        NoContextHelper.write (o, value);
    }

    public TypeCode _type ()
    {
        return NoContextHelper.type ();
    }

}
