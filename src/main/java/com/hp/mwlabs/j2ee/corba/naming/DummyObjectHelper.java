/*
 * Marshals DummyObject references to and from CORBA streams and Anys, narrows generic references,
 * and supplies the type's repository id and TypeCode. write and read pass the reference through
 * the stream's object methods, and read narrows what it reads. insert and extract are built on
 * write and read, and extract compares the Any's TypeCode with type() first.
 */
package com.hp.mwlabs.j2ee.corba.naming;

public class DummyObjectHelper {
	/**
	 * Cached TypeCode, built on the first call to type().
	 */
	private static org.omg.CORBA.TypeCode _type;


	/**
	 * Reads the written value into the Any with its TypeCode, so extract can check the Any's type
	 * first.
	 */
	public static void insert(org.omg.CORBA.Any any, DummyObject that) {
		org.omg.CORBA.portable.OutputStream out = any.create_output_stream();
		write(out,that);
		any.read_value(out.create_input_stream(),type());
	}


	public static DummyObject extract(org.omg.CORBA.Any any) {
		// A type mismatch raises BAD_TYPECODE instead of returning null.
		if ( any.type().equal(type()))
			return read(any.create_input_stream());
		else {
			throw new org.omg.CORBA.BAD_TYPECODE(
				"Error inserting/extracting value from typecode.");
		}
	}


	public static org.omg.CORBA.TypeCode type() {
		if ( _type == null )  {
			// Builds an interface TypeCode from the repository id and the name "DummyObject"
			// through the singleton ORB.
			_type = _orb().create_interface_tc(id(),"DummyObject");
		}
		return _type;
	}


	public static org.omg.CORBA.ORB _orb() {
		// ORB.init() with no arguments returns the singleton ORB, which can only build TypeCodes,
		// not serve objects.
		return org.omg.CORBA.ORB.init();
	}


	public static String id() {
		return _id;
	}
	private static final String _id = "IDL:com.hp.mwlabs.j2ee.corba/naming/DummyObject:1.0";


	public static DummyObject read(org.omg.CORBA.portable.InputStream stream) {
		return narrow(stream.read_Object());
	}


	public static void write(org.omg.CORBA.portable.OutputStream stream,DummyObject value) {
		stream.write_Object(value);
	}


	/**
	 * null gives null; a local DummyObject is returned as is; a reference whose _is_a accepts the
	 * id gets a new stub sharing its delegate; anything else raises BAD_PARAM.
	 */
	public static DummyObject narrow(org.omg.CORBA.Object o)
		throws org.omg.CORBA.BAD_PARAM {
		if ( o == null ) 
			return null;
		else if ( o instanceof DummyObject )
			return (DummyObject)o;
		else if ( o._is_a(id()) ) {
			_DummyObjectStub stub = new _DummyObjectStub();
			stub._set_delegate(((org.omg.CORBA.portable.ObjectImpl)o)._get_delegate());
			return stub;
		}
		else
			throw new org.omg.CORBA.BAD_PARAM();
	}

}
