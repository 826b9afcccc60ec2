/*
 * Converts the NoContext exception to and from CORBA Any values and portable streams, and supplies
 * its TypeCode. The type code is built on the first call to type() using the default singleton ORB
 * and is then cached in a static field; insert and extract both depend on it. On the wire the
 * exception is only its repository id string. write emits that string, and read consumes one
 * string and returns a new instance.
 */
package com.hp.mwlabs.j2ee.corba.interceptors.requestcontext.CurrentPackage;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class NoContextHelper
{
    private static TypeCode __typeCode;

    public static void insert (Any a, NoContext that)
    {
        a.type (type ());
        write (a.create_output_stream (), that);
    }

    public static NoContext extract (Any a)
    {
        // Extract accepts only an Any whose type code equals this exception's type code and raises
        // BAD_TYPECODE for anything else.
        if (!a.type ().equal (type ()))
        {
            throw new BAD_TYPECODE ("Error inserting/extracting value from typecode.");
        }
        return read (a.create_input_stream ());
    }

    public static TypeCode type ()
    {
        if (__typeCode == null)
        {
            StructMember[] _members0 = new StructMember [0];
            __typeCode = _orb ().create_exception_tc (id (), "NoContext", _members0);
        }
        return __typeCode;
    }

    public static ORB _orb ()
    {
        return ORB.init ();
    }

    public static String id ()
    {
        return "IDL:interceptors/requestcontext/Current/NoContext:1.0";
    }

    public static NoContext read (InputStream istream)
    {
        // The repository id written by write is read back here so the stream advances past it; the
        // exception has no fields after it.
        istream.read_string ();
        return new NoContext ();
    }

    public static void write (OutputStream ostream, NoContext value)
    {
        // Only the id goes out, which keeps this symmetric with read.
        ostream.write_string (id ());
    }

}
