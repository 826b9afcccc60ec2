/*
 * Dispatches incoming BindingIterator requests to servant methods on the server side. A map shared
 * by the class is filled at class load with the next_one, next_n and destroy dispatchers. _invoke
 * looks up the request's operation name and calls the matching dispatcher reflectively with the
 * request stream, the response handler and this servant, then returns the reply it built. Each
 * dispatcher reads its arguments, calls the abstract operation a subclass implements and writes
 * the results. Names not in the map fail with BAD_OPERATION.
 */
package org.omg.CosNaming;

import java.util.HashMap;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * A BindingIterator is used to iterate over the set of name-bindings
 * stored in a NamingContext.
 */
public abstract class BindingIteratorPOA
    extends Servant
    implements InvokeHandler,BindingIteratorOperations
{

  // Maps operation names to their static dispatch methods
  private static HashMap _BindingIterator_hashtable = new HashMap ();
  /**
   * Runs once per class load. An exception is only printed, so any operation not yet registered
   * stays missing and later fails in _invoke with BAD_OPERATION.
   */
  static
  {
    try
    {
      org.omg.CosNaming.BindingIteratorPOA._BindingIterator_init_hash(org.omg.CosNaming.BindingIteratorPOA._BindingIterator_hashtable);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  public BindingIteratorPOA()
  {
  }

  /**
   * Narrows the reference from this servant's activation to the typed BindingIterator interface;
   * the overload below passes its ORB to _this_object.
   */
  public BindingIterator _this()
  {
    return BindingIteratorHelper.narrow(
      super._this_object());
  }

  public BindingIterator _this(org.omg.CORBA.ORB orb)
  {
    return BindingIteratorHelper.narrow(
      super._this_object(orb));
  }

  public org.omg.CORBA.portable.OutputStream _invoke(String method,
						     org.omg.CORBA.portable.InputStream input,
						     org.omg.CORBA.portable.ResponseHandler handler)
  {
    // The order must match the parameter types registered in _BindingIterator_init_hash: input
    // stream, response handler, operations object.
    java.lang.Object arguments[] = { input, handler, this };
    java.lang.reflect.Method m = (java.lang.reflect.Method) _BindingIterator_hashtable.get(method);

    if (m == null)
      throw new org.omg.CORBA.BAD_OPERATION();

    java.lang.Object obj = null;

    try
    {
      // The dispatchers are static, so Method.invoke ignores the receiver, and this servant
      // reaches them only as the third argument.
      obj = m.invoke(this, arguments);
    }
    catch (java.lang.reflect.InvocationTargetException t)
    {
      // The dispatchers declare no checked exceptions, so the unwrapped cause is rethrown as an
      // Error or RuntimeException. CORBA system exceptions raised by the operation therefore reach
      // the ORB unchanged.
      if (t.getTargetException() instanceof java.lang.Error)
        throw (java.lang.Error) t.getTargetException();
      throw (java.lang.RuntimeException) t.getTargetException();
    }
    catch (java.lang.IllegalAccessException s)
    {
      throw new org.omg.CORBA.BAD_OPERATION();
    }

    return (org.omg.CORBA.portable.OutputStream) obj;
  }

  public static org.omg.CORBA.portable.OutputStream _next_one_static(org.omg.CORBA.portable.InputStream _input,
								     org.omg.CORBA.portable.ResponseHandler _handler,
								     BindingIteratorOperations _self)
  {
    BindingHolder _b = new BindingHolder();
    // The holder receives the binding that the operation fills in; its value is written to the
    // reply even when the result is false.
    boolean _result = _self.next_one(_b);
    org.omg.CORBA.portable.OutputStream _out = _handler.createReply();
    // A reply carries the return value before any out parameters, so the boolean must be written
    // before the binding.
    _out.write_boolean(_result);

    BindingHelper.write(_out, _b.value);
    return _out;
  }

  public static org.omg.CORBA.portable.OutputStream _next_n_static(org.omg.CORBA.portable.InputStream _input,
								   org.omg.CORBA.portable.ResponseHandler _handler,
								   BindingIteratorOperations _self)
  {
    // The IDL unsigned long maps to a Java int, so counts above Integer.MAX_VALUE arrive as
    // negative numbers.
    int _how_many = _input.read_ulong();
    BindingListHolder _b = new BindingListHolder();
    boolean _result = _self.next_n(_how_many ,
				   _b);
    org.omg.CORBA.portable.OutputStream _out = _handler.createReply();
    _out.write_boolean(_result);

    BindingListHelper.write(_out, _b.value);
    return _out;
  }

  public static org.omg.CORBA.portable.OutputStream _destroy_static(org.omg.CORBA.portable.InputStream _input,
								    org.omg.CORBA.portable.ResponseHandler _handler,
								    BindingIteratorOperations _self)
  {
    _self.destroy();
    // destroy has no result, so the reply has no body.
    return _handler.createReply();
  }

  /**
   * Destroys this Iterator.
   */
  public abstract void destroy();

  /**
   * @param n The maximum number of bindings to return.
   * @param bl A sequence of bindings (up to a maximum of n).
   * @return TRUE if there may be more. FALSE otherwise.
   */
  public abstract boolean next_n(int n, BindingListHolder bl);

  /**
   * @param b A reference to <code>Binding</code> structure to
   *   contain the next binding.
   * @return TRUE if the next binding was returned. FALSE otherwise.
   */
  public abstract boolean next_one(BindingHolder b);

  public String[] _all_interfaces (POA poa, byte[] objectId)
  {
    return new String[] {"IDL:omg.org/CosNaming/BindingIterator:1.0"};
  }

  /**
   * Registers the three dispatchers under their IDL operation names, each looked up with the same
   * three parameter types. A missing method throws BAD_OPERATION and stops any later entries from
   * being added.
   */
  public static void _BindingIterator_init_hash(java.util.HashMap hashtable)
  {
    java.lang.Class parameterTypes[] =
    {
      InputStream.class, ResponseHandler.class, BindingIteratorOperations.class
    };

    try
    {
      hashtable.put("next_one", BindingIteratorPOA.class.getDeclaredMethod("_next_one_static", parameterTypes));
    }
    catch (java.lang.NoSuchMethodException e)
    {
      throw new org.omg.CORBA.BAD_OPERATION();
    }

    try
    {
      hashtable.put("next_n", BindingIteratorPOA.class.getDeclaredMethod("_next_n_static", parameterTypes));
    }
    catch (java.lang.NoSuchMethodException e)
    {
      throw new org.omg.CORBA.BAD_OPERATION();
    }

    try
    {
      hashtable.put("destroy", BindingIteratorPOA.class.getDeclaredMethod("_destroy_static", parameterTypes));
    }
    catch (java.lang.NoSuchMethodException e)
    {
      throw new org.omg.CORBA.BAD_OPERATION();
    }

  }
}
