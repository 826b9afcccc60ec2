/*
 * Tie servant that forwards each operation to a separate DummyObjectOperations delegate, so an
 * implementation need not extend the skeleton.
 */
package com.hp.mwlabs.j2ee.corba.naming;

import org.omg.PortableServer.POA;

public class DummyObjectPOATie
	extends DummyObjectPOA {
	private DummyObjectOperations _delegate;
	private POA _poa;
	public DummyObjectPOATie(DummyObjectOperations delegate) {
		_delegate = delegate;
	}
	public DummyObjectPOATie(DummyObjectOperations delegate, POA poa) {
		_delegate = delegate;
		_poa = poa;
	}
	public DummyObjectOperations _delegate() {
		return _delegate;
	}
	public void _delegate(DummyObjectOperations delegate) {
		_delegate = delegate;
	}
	/**
	 * Uses the POA given at construction if there is one, otherwise the inherited default.
	 */
	public POA _default_POA() {
		if (_poa != null)
			return _poa;
		else
			return super._default_POA();
	}
	public int doubleThis(int x) {
		return _delegate.doubleThis(x);
	}
	public String getMessage() {
		return _delegate.getMessage();
	}
	public void shutDownServer() {
		_delegate.shutDownServer();
	}
}
