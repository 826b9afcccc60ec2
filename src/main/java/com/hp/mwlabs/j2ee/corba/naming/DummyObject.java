/*
 * CORBA object type combining DummyObjectOperations with the standard object interface.
 */
package com.hp.mwlabs.j2ee.corba.naming;

public interface DummyObject extends DummyObjectOperations,
      org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
}
