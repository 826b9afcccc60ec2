/*
 * Mutable holder for out and inout DummyObject arguments; its stream and type methods delegate to
 * DummyObjectHelper.
 */
package com.hp.mwlabs.j2ee.corba.naming;

public final class DummyObjectHolder
	implements org.omg.CORBA.portable.Streamable {
	public DummyObject value;
	public DummyObjectHolder() {
	}
	public DummyObjectHolder(DummyObject initial) {
		value = initial;
	}
	public void _read(org.omg.CORBA.portable.InputStream stream) {
		value = DummyObjectHelper.read(stream);
	}
	public void _write(org.omg.CORBA.portable.OutputStream stream) {
		DummyObjectHelper.write(stream,value);
	}
	public org.omg.CORBA.TypeCode _type() {
		return DummyObjectHelper.type();
	}
}
