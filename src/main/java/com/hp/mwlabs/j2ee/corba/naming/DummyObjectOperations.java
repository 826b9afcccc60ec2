/*
 * Operations offered by DummyObject references and implemented by servants.
 */
package com.hp.mwlabs.j2ee.corba.naming;

public interface DummyObjectOperations {
	int doubleThis( int x ) ;
	String getMessage( ) ;
	void shutDownServer( ) ;
}
