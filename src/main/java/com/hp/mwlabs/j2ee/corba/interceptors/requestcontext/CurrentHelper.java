/*
 * Static helper for the local Current interface: builds and caches its interface TypeCode and
 * narrows a CORBA object by a plain Java cast. Read and write always throw MARSHAL, so insert and
 * extract can never complete.
 */
package com.hp.mwlabs.j2ee.corba.interceptors.requestcontext;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class CurrentHelper
{
    private static TypeCode _type;

    public static void insert(Any any, Current val)
    {
        any.type(type());
        write(any.create_output_stream(), val);
    }

    public static Current extract(Any any)
    {
        // The TypeCode is checked first, so a mismatched Any fails with BAD_TYPECODE rather than
        // MARSHAL.
        if (!any.type().equal(type()))
        {
            throw new BAD_TYPECODE("Error inserting/extracting value from " +
                "typecode.");
        }

        return read(any.create_input_stream());
    }

    public static TypeCode type()
    {
        // Built from the singleton ORB on first call and cached for later calls.
        if (_type == null)
        {
            _type = _orb().create_interface_tc(id(), "Current");
        }

        return _type;
    }

    public static ORB _orb()
    {
        return org.omg.CORBA.ORB.init();
    }

    public static String id()
    {
        return "IDL:interceptors/requestcontext/Current:1.0";
    }

    public static Current read(InputStream is)
    {
        throw new org.omg.CORBA.MARSHAL();
    }

    public static void write(OutputStream os, Current val)
    {
        throw new org.omg.CORBA.MARSHAL();
    }

    public static Current narrow(org.omg.CORBA.Object obj)
            throws BAD_PARAM
    {
        // A null reference narrows to null; any object not implementing Current raises BAD_PARAM.
        if (obj == null)
        {
            return null;
        }
        else if (obj instanceof com.hp.mwlabs.j2ee.corba.interceptors.requestcontext.Current)
        {
            return (com.hp.mwlabs.j2ee.corba.interceptors.requestcontext.Current) obj;
        }
        else
        {
            throw new BAD_PARAM();
        }
    }
}
