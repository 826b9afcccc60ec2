/*
 * Server skeleton for DummyObject. The ORB calls _invoke with an operation name, which is looked
 * up in a static map of reflective Methods pointing at the static handlers. Each handler reads the
 * arguments from the request stream, calls the abstract operation on the servant, and writes any
 * result into a reply made by the response handler. Subclasses supply the three operations.
 */
package com.hp.mwlabs.j2ee.corba.naming;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class DummyObjectPOA extends org.omg.PortableServer.Servant
	implements org.omg.CORBA.portable.InvokeHandler,DummyObjectOperations {
	/**
	 * Filled once when the class loads; if filling fails, the error is only printed, and
	 * operations missing from the map later raise BAD_OPERATION in _invoke.
	 */
	static private java.util.HashMap _DummyObject_hashtable = new java.util.HashMap();
	static {
		try{
			_DummyObject_init_hash(_DummyObject_hashtable);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public DummyObject _this() {
		return DummyObjectHelper.narrow(_this_object());
	}
	public DummyObject _this(org.omg.CORBA.ORB orb) {
		return DummyObjectHelper.narrow(_this_object(orb));
	}
	public org.omg.CORBA.portable.OutputStream _invoke(String method,org.omg.CORBA.portable.InputStream _is,org.omg.CORBA.portable.ResponseHandler rh) {
		// The argument order must match the parameter types registered in _DummyObject_init_hash:
		// stream, response handler, then the servant as DummyObjectOperations.
		Object[] params = new Object[]{_is,rh,this};
		Method mth = (Method)_DummyObject_hashtable.get(method);
		if(mth == null)
			throw new org.omg.CORBA.BAD_OPERATION();
		org.omg.CORBA.portable.OutputStream ret = null;
		try{
			// The handlers are static, so the receiver passed to invoke is ignored.
			ret =(org.omg.CORBA.portable.OutputStream)mth.invoke(this,params);
		}catch(InvocationTargetException e){
			// An Error from the handler is rethrown as is; any other exception is cast to
			// RuntimeException, because the handlers declare no checked exceptions.
			if(e.getTargetException() instanceof Error)
				throw(Error)e.getTargetException();
			throw(RuntimeException)e.getTargetException();
		}catch(IllegalAccessException e){
			throw new org.omg.CORBA.BAD_OPERATION();
		}
		return ret;
	}
	public static org.omg.CORBA.portable.OutputStream _doubleThis_static(org.omg.CORBA.portable.InputStream _is, org.omg.CORBA.portable.ResponseHandler _th,DummyObjectOperations obj) {
		org.omg.CORBA.portable.OutputStream _out = null;
		// An IDL long is 32 bits and maps to a Java int.
		int _arg0=_is.read_long();
		int _result = obj.doubleThis(_arg0) ;
		_out = _th.createReply();
		_out.write_long(_result);
		return _out;
	}
	public static org.omg.CORBA.portable.OutputStream _getMessage_static(org.omg.CORBA.portable.InputStream _is, org.omg.CORBA.portable.ResponseHandler _th,DummyObjectOperations obj) {
		org.omg.CORBA.portable.OutputStream _out = null;
		String _result = obj.getMessage() ;
		_out = _th.createReply();
		_out.write_string(_result);
		return _out;
	}
	public static org.omg.CORBA.portable.OutputStream _shutDownServer_static(org.omg.CORBA.portable.InputStream _is, org.omg.CORBA.portable.ResponseHandler _th,DummyObjectOperations obj) {
		org.omg.CORBA.portable.OutputStream _out = null;
		obj.shutDownServer() ;
		// The reply carries no body because the operation returns nothing.
		_out = _th.createReply();
		return _out;
	}
	/**
	 * Reports the single repository id that DummyObjectHelper.id() also returns.
	 */
	public String[] _all_interfaces(org.omg.PortableServer.POA poa,byte[] obj_id) {
		return new String[] {"IDL:com.hp.mwlabs.j2ee.corba/naming/DummyObject:1.0"};
	}
	/**
	 * Looks up each handler by its exact name and parameter types; if any is not found, the lookup
	 * raises BAD_OPERATION.
	 */
	public static void _DummyObject_init_hash(java.util.HashMap hashtable){
		Class[] params = new Class[]{
			org.omg.CORBA.portable.InputStream.class,
			org.omg.CORBA.portable.ResponseHandler.class,
			DummyObjectOperations.class
		};
			try{
				hashtable.put("doubleThis",DummyObjectPOA.class.getDeclaredMethod("_doubleThis_static",params));
			}catch(NoSuchMethodException e){
				throw new org.omg.CORBA.BAD_OPERATION();			}
			try{
				hashtable.put("getMessage",DummyObjectPOA.class.getDeclaredMethod("_getMessage_static",params));
			}catch(NoSuchMethodException e){
				throw new org.omg.CORBA.BAD_OPERATION();			}
			try{
				hashtable.put("shutDownServer",DummyObjectPOA.class.getDeclaredMethod("_shutDownServer_static",params));
			}catch(NoSuchMethodException e){
				throw new org.omg.CORBA.BAD_OPERATION();			}
		}
	public abstract void shutDownServer( ) ;
	public abstract String getMessage( ) ;
	public abstract int doubleThis( int x ) ;

}
