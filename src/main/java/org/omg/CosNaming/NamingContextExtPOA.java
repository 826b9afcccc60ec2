/*
 * Dispatches incoming NamingContextExt requests to servant methods on the server side. A map
 * shared by the class is filled at class load. It holds the four extended operations registered
 * here and the base NamingContext operations registered by NamingContextPOA. _invoke looks up the
 * request's operation name, calls the matching dispatcher reflectively with the request stream,
 * the response handler and this servant, and returns the reply it produced. Each extended
 * dispatcher reads its arguments and calls the abstract operation a subclass supplies. It then
 * writes either a normal reply with the result or an exception reply for a declared user
 * exception. Names not in the map fail with BAD_OPERATION.
 */
package org.omg.CosNaming;

import java.util.HashMap;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public abstract class NamingContextExtPOA
    extends Servant
    implements InvokeHandler,NamingContextExtOperations,org.omg.CosNaming.NamingContextOperations
{

  // Maps operation names to their static dispatch methods, including the inherited NamingContext ones
  private static HashMap _NamingContextExt_hashtable = new HashMap ();
  /**
   * Registers the NamingContextExt dispatchers first, then the NamingContext ones into the same
   * map, so one lookup in _invoke serves both interfaces. If the first call throws, the second
   * never runs and the base operations stay unregistered; the exception is only printed.
   */
  static
  {
    try
    {
      org.omg.CosNaming.NamingContextExtPOA._NamingContextExt_init_hash(org.omg.CosNaming.NamingContextExtPOA._NamingContextExt_hashtable);
      NamingContextPOA._NamingContext_init_hash(_NamingContextExt_hashtable);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Narrows this servant's activated reference to NamingContextExt, giving callers both the base
   * and the extended operations.
   */
  public NamingContextExt _this()
  {
    return NamingContextExtHelper.narrow(
      super._this_object());
  }

  public NamingContextExt _this(org.omg.CORBA.ORB orb)
  {
    return NamingContextExtHelper.narrow(
      super._this_object(orb));
  }

  public org.omg.CORBA.portable.OutputStream _invoke(String method,
						     org.omg.CORBA.portable.InputStream input,
						     org.omg.CORBA.portable.ResponseHandler handler)
  {
    // Every entry, whether registered here or by NamingContextPOA, receives the same three values
    // in this order.
    java.lang.Object arguments[] = { input, handler, this };
    java.lang.reflect.Method m = (java.lang.reflect.Method) _NamingContextExt_hashtable.get(method);

    if (m == null)
      throw new org.omg.CORBA.BAD_OPERATION();

    java.lang.Object obj = null;

    try
    {
      // For static dispatchers Method.invoke ignores the receiver, so only the argument array
      // reaches them.
      obj = m.invoke(this, arguments);
    }
    catch (java.lang.reflect.InvocationTargetException t)
    {
      // The dispatchers in this class catch their declared user exceptions themselves. Any
      // remaining throwable is rethrown unwrapped, so the ORB sees the original system exception.
      if (t.getTargetException() instanceof java.lang.Error)
        throw (java.lang.Error) t.getTargetException();
      throw (java.lang.RuntimeException) t.getTargetException();
    }
    catch (java.lang.IllegalAccessException s)
    {
      // Raised when reflection refuses access to the registered method.
      throw new org.omg.CORBA.BAD_OPERATION();
    }

    // The dispatcher returns the reply stream, which is either a normal reply or an exception
    // reply.
    return (org.omg.CORBA.portable.OutputStream) obj;
  }

  /**
   * Reads a Name sequence, converts it with to_string and replies with the stringified name. An
   * InvalidName from the operation becomes an exception reply instead of propagating, so the
   * client receives it as a typed user exception.
   */
  public static org.omg.CORBA.portable.OutputStream _to_string_static(org.omg.CORBA.portable.InputStream _input,
								      org.omg.CORBA.portable.ResponseHandler _handler,
								      NamingContextExtOperations _self)
  {
    java.lang.String _result;
    try
    {
      _result = _self.to_string( NameHelper.read( _input ) );
      // The normal reply is created only after the operation succeeds, so on failure the exception
      // reply below is the only reply started on this handler.
      org.omg.CORBA.portable.OutputStream _out = _handler.createReply();
      org.omg.CosNaming.NamingContextExtPackage.StringNameHelper.write(_out, _result);
      return _out;
    }
    catch (org.omg.CosNaming.NamingContextPackage.InvalidName $invalid_name)
    {
      // createExceptionReply marks the reply as a user exception. The helper then writes the
      // exception's repository ID and fields, which the client stub uses to rebuild InvalidName.
      org.omg.CORBA.portable.OutputStream _out = _handler.createExceptionReply();
      org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write(_out, $invalid_name);
      return _out;
    }
  }

  public static org.omg.CORBA.portable.OutputStream _to_name_static(org.omg.CORBA.portable.InputStream _input,
								    org.omg.CORBA.portable.ResponseHandler _handler,
								    NamingContextExtOperations _self)
  {
    org.omg.CosNaming.NameComponent _result[];
    try
    {
      // The reverse of to_string: reads a stringified name and replies with the Name sequence that
      // to_name builds.
      _result = _self.to_name(org.omg.CosNaming.NamingContextExtPackage.StringNameHelper.read(_input));
      org.omg.CORBA.portable.OutputStream _out = _handler.createReply();
      NameHelper.write(_out, _result);
      return _out;
    }
    catch (org.omg.CosNaming.NamingContextPackage.InvalidName $invalid_name)
    {
      org.omg.CORBA.portable.OutputStream _out = _handler.createExceptionReply();
      org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write(_out, $invalid_name);
      return _out;
    }
  }

  public static org.omg.CORBA.portable.OutputStream _to_url_static(org.omg.CORBA.portable.InputStream _input,
								   org.omg.CORBA.portable.ResponseHandler _handler,
								   NamingContextExtOperations _self)
  {
    java.lang.String _result;
    try
    {
      // Arguments are read in IDL order, address first and then stringified name. Java evaluates
      // call arguments left to right, so the two reads take from the stream in that order.
      _result = _self.to_url(org.omg.CosNaming.NamingContextExtPackage.AddressHelper.read(_input), org.omg.CosNaming.NamingContextExtPackage.StringNameHelper.read(_input));
      org.omg.CORBA.portable.OutputStream _out = _handler.createReply();
      org.omg.CosNaming.NamingContextExtPackage.URLStringHelper.write(_out, _result);
      return _out;
    }
    catch (org.omg.CosNaming.NamingContextExtPackage.InvalidAddress $invalid_address)
    {
      org.omg.CORBA.portable.OutputStream _out = _handler.createExceptionReply();
      org.omg.CosNaming.NamingContextExtPackage.InvalidAddressHelper.write(_out, $invalid_address);
      return _out;
    }
    catch (org.omg.CosNaming.NamingContextPackage.InvalidName $invalid_name)
    {
      org.omg.CORBA.portable.OutputStream _out = _handler.createExceptionReply();
      org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write(_out, $invalid_name);
      return _out;
    }
  }

  public static org.omg.CORBA.portable.OutputStream _resolve_str_static(org.omg.CORBA.portable.InputStream _input,
									org.omg.CORBA.portable.ResponseHandler _handler,
									NamingContextExtOperations _self)
  {
    org.omg.CORBA.Object _result;
    try
    {
      _result = _self.resolve_str(org.omg.CosNaming.NamingContextExtPackage.StringNameHelper.read(_input));
      org.omg.CORBA.portable.OutputStream _out = _handler.createReply();
      _out.write_Object( _result );
      return _out;
    }
    catch (org.omg.CosNaming.NamingContextPackage.NotFound $not_found)
    {
      org.omg.CORBA.portable.OutputStream _out = _handler.createExceptionReply();
      org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write(_out, $not_found);
      return _out;
    }
    catch (org.omg.CosNaming.NamingContextPackage.CannotProceed $cannot_proceed)
    {
      org.omg.CORBA.portable.OutputStream _out = _handler.createExceptionReply();
      org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write(_out, $cannot_proceed);
      return _out;
    }
    catch (org.omg.CosNaming.NamingContextPackage.InvalidName $invalid_name)
    {
      org.omg.CORBA.portable.OutputStream _out = _handler.createExceptionReply();
      org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write(_out, $invalid_name);
      return _out;
    }
  }

  /**
   * Subclasses implement the operations below. The dispatchers reach them through the
   * NamingContextExtOperations parameter, which receives this servant in _invoke.
   */
  public abstract void destroy() throws org.omg.CosNaming.NamingContextPackage.NotEmpty;
  public abstract org.omg.CORBA.Object resolve(org.omg.CosNaming.NameComponent[] n) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName;
  public abstract String to_url(String addr, String sn) throws org.omg.CosNaming.NamingContextExtPackage.InvalidAddress, org.omg.CosNaming.NamingContextPackage.InvalidName;
  public abstract void rebind(org.omg.CosNaming.NameComponent[] n, org.omg.CORBA.Object obj) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName;
  /**
   * Converts an instance of a <code>Name</code> structure into an equivalent
   * <code>stringified name</code> representation.
   * @param n A compound composed of 1 or more tuples in a <code>Name</code> sequence.
   *
   * @exception InvalidName The <code>Name</code> structure (sequence of tuples)
   *   was not properly formed.
   */
  public abstract String to_string(org.omg.CosNaming.NameComponent[] n) throws org.omg.CosNaming.NamingContextPackage.InvalidName;

  /**
   * Add the name binding <code>(&lt;n&gt;, &lt;obj&gt;)</code> to the context. <code>Name</code>
   * <code>n</code> is relative to the object on which the operation is invoked.
   * @param n <code>Name</code> of the object (relative to the target context).
   * @param obj Object reference to be bound within this context.
   *
   * @exception NotFound the target context could not be found.
   * @exception AlreadyBound An object is already bound to the specified name.
   * @exception CannotProceed The implementation cannot proceed for some other reason.
   * @exception InvalidName The <code>n</code> is not a valid name.
   */
  public abstract void bind(org.omg.CosNaming.NameComponent[] n, org.omg.CORBA.Object obj) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName, org.omg.CosNaming.NamingContextPackage.AlreadyBound;
  public abstract org.omg.CORBA.Object resolve_str(String sn) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName;

  public abstract void bind_context(org.omg.CosNaming.NameComponent[] n, NamingContext obj) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName, org.omg.CosNaming.NamingContextPackage.AlreadyBound;
  public abstract void rebind_context(org.omg.CosNaming.NameComponent[] n, NamingContext obj) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName;
  public abstract NameComponent[] to_name(String sn) throws org.omg.CosNaming.NamingContextPackage.InvalidName;
  /**
   * Declares no user exceptions; results come back only through the two holders.
   */
  public abstract void list(int how_many, org.omg.CosNaming.BindingListHolder bl, org.omg.CosNaming.BindingIteratorHolder bi);

  public abstract void unbind(org.omg.CosNaming.NameComponent[] n) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName;
  /**
   * Create a new instance of a context. The new context is not bound
   * within any name space.
   */
  public abstract NamingContext new_context();

  public abstract NamingContext bind_new_context(org.omg.CosNaming.NameComponent[] n) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.AlreadyBound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName;
  /**
   * Lists the most-derived repository ID first and the inherited NamingContext ID second, matching
   * the two sets of operations held in the map.
   */
  public String[] _all_interfaces (POA poa, byte[] objectId)
  {
    return new String[] {"IDL:omg.org/CosNaming/NamingContextExt:1.0", "IDL:omg.org/CosNaming/NamingContext:1.0"};
  }

  /**
   * Adds the four extended operations under their IDL names, each looked up with the same three
   * parameter types. A missing method throws BAD_OPERATION, which leaves later entries
   * unregistered and, through the static block, skips the base registration.
   */
  public static void _NamingContextExt_init_hash(java.util.HashMap hashtable)
  {
    java.lang.Class parameterTypes[] =
    {
      InputStream.class, ResponseHandler.class, NamingContextExtOperations.class
    };

    try
    {
      hashtable.put("to_string", NamingContextExtPOA.class.getDeclaredMethod("_to_string_static", parameterTypes));
    }
    catch (java.lang.NoSuchMethodException e)
    {
      throw new org.omg.CORBA.BAD_OPERATION();
    }

    try
    {
      hashtable.put("to_name", NamingContextExtPOA.class.getDeclaredMethod("_to_name_static", parameterTypes));
    }
    catch (java.lang.NoSuchMethodException e)
    {
      throw new org.omg.CORBA.BAD_OPERATION();
    }

    try
    {
      hashtable.put("to_url", NamingContextExtPOA.class.getDeclaredMethod("_to_url_static", parameterTypes));
    }
    catch (java.lang.NoSuchMethodException e)
    {
      throw new org.omg.CORBA.BAD_OPERATION();
    }

    try
    {
      hashtable.put("resolve_str", NamingContextExtPOA.class.getDeclaredMethod("_resolve_str_static", parameterTypes));
    }
    catch (java.lang.NoSuchMethodException e)
    {
      throw new org.omg.CORBA.BAD_OPERATION();
    }

  }
}
