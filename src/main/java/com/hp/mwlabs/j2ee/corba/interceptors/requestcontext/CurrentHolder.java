/*
 * Holder for Current in out and inout parameters; every method delegates to CurrentHelper, so
 * _read and _write always throw MARSHAL.
 */
package com.hp.mwlabs.j2ee.corba.interceptors.requestcontext;

import org.omg.CORBA.TypeCode;

public final class CurrentHolder
        implements org.omg.CORBA.portable.Streamable
{
    public Current value;

    public CurrentHolder()
    {
    }

    public CurrentHolder(Current initValue)
    {
        value = initValue;
    }

    public void _read(org.omg.CORBA.portable.InputStream i)
    {
        value = CurrentHelper.read(i);
    }

    public void _write(org.omg.CORBA.portable.OutputStream o)
    {
        CurrentHelper.write(o, value);
    }

    public TypeCode _type()
    {
        return CurrentHelper.type();
    }
}
