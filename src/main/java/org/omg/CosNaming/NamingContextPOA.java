/*
 * Serves CosNaming NamingContext requests on the skeleton side. An incoming operation name is
 * looked up in a static map, built once when the class loads, to find a static dispatcher method.
 * _invoke calls that dispatcher reflectively, passing the request stream, the response handler and
 * this servant as the operations target. Each dispatcher reads the arguments from the stream in
 * order, calls the matching abstract operation that a subclass implements, and writes either a
 * normal reply with any result or an exception reply carrying the declared user exception. Runtime
 * failures from an operation are unwrapped and rethrown to the caller of _invoke.
 */
package org.omg.CosNaming;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.omg.CORBA.BAD_OPERATION;

/**
 * Subclasses supply the ten naming operations, and requests reach them only through _invoke and
 * the dispatch table.
 */
public abstract class NamingContextPOA extends org.omg.PortableServer.Servant
	implements org.omg.CORBA.portable.InvokeHandler, org.omg.CosNaming.NamingContextOperations {

  // Maps each operation name to the static method that dispatches it
  private static java.util.HashMap _NamingContext_hashtable;
  /**
   * Runs once per class load. If building the table fails, the exception is only printed and the
   * map keeps whatever was registered before the failure, so the missing operations then fail in
   * _invoke with BAD_OPERATION.
   */
  static
  {
    try {
      // The map is assigned before it is filled, so the field is non-null even if registration
      // stops early.
      _NamingContext_hashtable = new java.util.HashMap();
      _NamingContext_init_hash(_NamingContext_hashtable);
    } catch ( Exception e ) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the typed reference to this servant by narrowing the generic object reference from
   * _this_object.
   */
  public org.omg.CosNaming.NamingContext _this() {
    return org.omg.CosNaming.NamingContextHelper.narrow(_this_object());
  }

  /**
   * Same as _this(), but obtains the reference through the given ORB.
   */
  public org.omg.CosNaming.NamingContext _this(org.omg.CORBA.ORB orb) {
    return org.omg.CosNaming.NamingContextHelper.narrow(_this_object(orb));
  }

  /**
   * Dispatches one request: it looks up the dispatcher for the operation name, invokes it, and
   * returns the reply stream that dispatcher built. An unknown name raises BAD_OPERATION before
   * anything is read from the stream.
   */
  public org.omg.CORBA.portable.OutputStream _invoke(String method, org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.ResponseHandler rh) {
    // The argument order matches the dispatchers' parameter list. This servant is passed as the
    // operations target because the dispatchers are static.
    Object args[] = {in, rh, this};
    Method m = (Method)_NamingContext_hashtable.get(method);
    if (m == null)
        throw new BAD_OPERATION();

    Object result = null;
    try {
      // For a static method Method.invoke ignores the receiver, so the servant travels in args
      // instead.
      result = m.invoke(this, args);
    } catch (InvocationTargetException e) {
      // Unwraps whatever the dispatcher threw, so the ORB sees the original Error or runtime
      // exception rather than the reflection wrapper. Declared user exceptions do not arrive here
      // because each dispatcher turns them into exception replies.
      if (e.getTargetException() instanceof Error)
        throw (Error)e.getTargetException();
      throw (RuntimeException)e.getTargetException();
    } catch (IllegalAccessException e){
      // Reflection could not call the dispatcher, and this is reported as BAD_OPERATION in the
      // same way as an unknown name.
      throw new BAD_OPERATION();
    };

    // Reflection returns the dispatcher's OutputStream as Object, hence the cast.
    return (org.omg.CORBA.portable.OutputStream) result;
  }

  /**
   * Handles bind: reads the name and then the object reference, matching the request's parameter
   * order, and binds them. Each of the four declared exceptions becomes an exception reply written
   * by its helper. A success reply carries no body because bind returns void.
   */
  public static org.omg.CORBA.portable.OutputStream _bind_static(org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.ResponseHandler rh, org.omg.CosNaming.NamingContextOperations obj) 
   {

    org.omg.CORBA.portable.OutputStream out = null;

    try {

      org.omg.CosNaming.NameComponent[] n = org.omg.CosNaming.NameHelper.read(in);
      org.omg.CORBA.Object obout = in.read_Object();

      obj.bind(n, obout);

      // The reply is created only after bind succeeds, so a failure never leaves a half-started
      // normal reply.
      out = rh.createReply();

    } catch (org.omg.CosNaming.NamingContextPackage.NotFound ex) {

      // The exception reply is written and returned at once, so the final return is reached only
      // on success.
      out = rh.createExceptionReply();
      org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write(out, ex);

      return out;
    } catch (org.omg.CosNaming.NamingContextPackage.CannotProceed ex) {

      out = rh.createExceptionReply();
      org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write(out, ex);

      return out;
    } catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex) {

      out = rh.createExceptionReply();
      org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write(out, ex);

      return out;
    } catch (org.omg.CosNaming.NamingContextPackage.AlreadyBound ex) {

      out = rh.createExceptionReply();
      org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.write(out, ex);

      return out;
    }

    return out;
  }

  /**
   * Handles rebind the same way as bind, but has no AlreadyBound case because rebind does not
   * declare that exception.
   */
  public static org.omg.CORBA.portable.OutputStream _rebind_static(org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.ResponseHandler rh, org.omg.CosNaming.NamingContextOperations obj) 
   {

    org.omg.CORBA.portable.OutputStream out = null;

    try {

      org.omg.CosNaming.NameComponent[] n = org.omg.CosNaming.NameHelper.read(in);

      org.omg.CORBA.Object obout = in.read_Object();

      obj.rebind(n, obout);

      out = rh.createReply();

    } catch (org.omg.CosNaming.NamingContextPackage.NotFound ex) {

      out = rh.createExceptionReply();
      org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write(out, ex);

      return out;
    } catch (org.omg.CosNaming.NamingContextPackage.CannotProceed ex) {

      out = rh.createExceptionReply();
      org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write(out, ex);

      return out;
    } catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex) {

      out = rh.createExceptionReply();
      org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write(out, ex);

      return out;
    }

    return out;
  }

  /**
   * Handles bind_context. Unlike bind, it reads the second argument as a NamingContext through its
   * helper, so the stream must carry a reference of that type.
   */
  public static org.omg.CORBA.portable.OutputStream _bind_context_static(org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.ResponseHandler rh, org.omg.CosNaming.NamingContextOperations obj) 
   {

    org.omg.CORBA.portable.OutputStream out = null;

    try {

      org.omg.CosNaming.NameComponent[] n = org.omg.CosNaming.NameHelper.read(in);

      org.omg.CosNaming.NamingContext obout = org.omg.CosNaming.NamingContextHelper.read(in);

      obj.bind_context(n, obout);

      out = rh.createReply();

    } catch (org.omg.CosNaming.NamingContextPackage.NotFound ex) {

      out = rh.createExceptionReply();
      org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write(out,  ex);

      return out;
    } catch (org.omg.CosNaming.NamingContextPackage.CannotProceed ex) {

      out = rh.createExceptionReply();
      org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write(out,  ex);

      return out;
    } catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex) {

      out = rh.createExceptionReply();
      org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write(out,  ex);

      return out;
    } catch (org.omg.CosNaming.NamingContextPackage.AlreadyBound ex) {

      out = rh.createExceptionReply();

      org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.write(out,  ex);

      return out;
    }

    return out;
  }

  /**
   * Handles rebind_context: it does the same reads as bind_context and, like rebind, has no
   * AlreadyBound case.
   */
  public static org.omg.CORBA.portable.OutputStream _rebind_context_static(org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.ResponseHandler rh, org.omg.CosNaming.NamingContextOperations obj) 
   {

    org.omg.CORBA.portable.OutputStream out = null;

    try {

      org.omg.CosNaming.NameComponent[] n = org.omg.CosNaming.NameHelper.read(in);

      org.omg.CosNaming.NamingContext obout = org.omg.CosNaming.NamingContextHelper.read(in);

      obj.rebind_context(n, obout);

      out = rh.createReply();

    } catch (org.omg.CosNaming.NamingContextPackage.NotFound ex) {

      out = rh.createExceptionReply();

      org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write(out, ex);

      return out;
    } catch (org.omg.CosNaming.NamingContextPackage.CannotProceed ex) {

      out = rh.createExceptionReply();

      org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write(out, ex);

      return out;
    } catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex) {

      out = rh.createExceptionReply();

      org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write(out, ex);

      return out;
    }

    return out;
  }

  /**
   * Handles resolve: reads the name, resolves it, and writes the resulting reference into the
   * normal reply.
   */
  public static org.omg.CORBA.portable.OutputStream _resolve_static(org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.ResponseHandler rh, org.omg.CosNaming.NamingContextOperations obj) 
   {

    org.omg.CORBA.portable.OutputStream out = null;

    try {

      org.omg.CosNaming.NameComponent[] n = org.omg.CosNaming.NameHelper.read(in);

      // Resolution runs before createReply, so a NotFound, CannotProceed or InvalidName produces
      // only an exception reply.
      org.omg.CORBA.Object obout = obj.resolve(n);

      out = rh.createReply();

      out.write_Object(obout);

    } catch (org.omg.CosNaming.NamingContextPackage.NotFound ex) {

      out = rh.createExceptionReply();

      org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write(out, ex);

      return out;
    } catch (org.omg.CosNaming.NamingContextPackage.CannotProceed ex) {

      out = rh.createExceptionReply();

      org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write(out, ex);

      return out;
    } catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex) {

      out = rh.createExceptionReply();

      org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write(out, ex);

      return out;
    }

    return out;
  }

  /**
   * Handles unbind: reads only the name, and a success reply has no body.
   */
  public static org.omg.CORBA.portable.OutputStream _unbind_static(org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.ResponseHandler rh, org.omg.CosNaming.NamingContextOperations obj) 
   {

    org.omg.CORBA.portable.OutputStream out = null;

    try {

      org.omg.CosNaming.NameComponent[] n = org.omg.CosNaming.NameHelper.read(in);

      obj.unbind(n);

      out = rh.createReply();

    } catch (org.omg.CosNaming.NamingContextPackage.NotFound ex) {

      out = rh.createExceptionReply();

      org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write(out, ex);

      return out;
    } catch (org.omg.CosNaming.NamingContextPackage.CannotProceed ex) {

      out = rh.createExceptionReply();

      org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write(out, ex);

      return out;
    } catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex) {

      out = rh.createExceptionReply();

       org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write(out, ex);

      return out;
    }

    return out;
  }

  /**
   * Handles new_context. It reads nothing from the request and has no catch blocks because
   * new_context declares no user exceptions, so any runtime failure propagates up to _invoke.
   */
  public static org.omg.CORBA.portable.OutputStream _new_context_static(org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.ResponseHandler rh, org.omg.CosNaming.NamingContextOperations obj) 
   {
    org.omg.CORBA.portable.OutputStream out = null;

    org.omg.CosNaming.NamingContext nc = obj.new_context();

    out = rh.createReply();

    org.omg.CosNaming.NamingContextHelper.write(out, nc);

    return out;
  }

  /**
   * Handles bind_new_context: reads the name and, on success, writes the newly bound context into
   * the reply. Any of its four declared exceptions becomes an exception reply instead.
   */
  public static org.omg.CORBA.portable.OutputStream _bind_new_context_static(org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.ResponseHandler rh, org.omg.CosNaming.NamingContextOperations obj) 
   {

    org.omg.CORBA.portable.OutputStream out = null;

    try {

      org.omg.CosNaming.NameComponent[] n = org.omg.CosNaming.NameHelper.read(in);

      org.omg.CosNaming.NamingContext nc = obj.bind_new_context(n);

      out = rh.createReply();

      org.omg.CosNaming.NamingContextHelper.write(out, nc);

    } catch (org.omg.CosNaming.NamingContextPackage.NotFound ex) {

      out = rh.createExceptionReply();

      org.omg.CosNaming.NamingContextPackage.NotFoundHelper.write(out, ex);

      return out;
    } catch (org.omg.CosNaming.NamingContextPackage.AlreadyBound ex) {

      out = rh.createExceptionReply();

      org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.write(out, ex);

      return out;
    } catch (org.omg.CosNaming.NamingContextPackage.CannotProceed ex) {

      out = rh.createExceptionReply();

      org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.write(out, ex);

      return out;
    } catch (org.omg.CosNaming.NamingContextPackage.InvalidName ex) {

      out = rh.createExceptionReply();

      org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.write(out, ex);

      return out;
    }

    return out;
  }

  /**
   * Handles destroy, which takes no arguments. NotEmpty is its only declared exception and is
   * returned as an exception reply.
   */
  public static org.omg.CORBA.portable.OutputStream _destroy_static(org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.ResponseHandler rh, org.omg.CosNaming.NamingContextOperations obj) 
   {

    org.omg.CORBA.portable.OutputStream out = null;

    try {

      obj.destroy();

      out = rh.createReply();

    } catch (org.omg.CosNaming.NamingContextPackage.NotEmpty ex) {

      out = rh.createExceptionReply();

      org.omg.CosNaming.NamingContextPackage.NotEmptyHelper.write(out, ex);

      return out;
    }

    return out;
  }


  /**
   * Handles list: reads the count, lets the implementation fill two out-parameter holders, and
   * writes both into the reply with the binding list first and then the iterator.
   */
  public static org.omg.CORBA.portable.OutputStream _list_static(org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.ResponseHandler rh, org.omg.CosNaming.NamingContextOperations obj)
   {
     org.omg.CORBA.portable.OutputStream out = null;

    // read_ulong yields a Java int, so a count above 2147483647 arrives here as a negative number.
    int howMany = in.read_ulong();

    // The holders start empty, and the writes below send their value fields exactly as the
    // implementation left them.
    org.omg.CosNaming.BindingListHolder bindingList = new org.omg.CosNaming.BindingListHolder();

    org.omg.CosNaming.BindingIteratorHolder bindingIterator = new org.omg.CosNaming.BindingIteratorHolder();

    obj.list(howMany, bindingList, bindingIterator);


    out = rh.createReply();
    org.omg.CosNaming.BindingListHelper.write(out, bindingList.value);
    org.omg.CosNaming.BindingIteratorHelper.write(out, bindingIterator.value);
    return out;
   }

  /**
   * Reports the single repository id this servant supports, whatever POA or object id is passed.
   */
  public String[] _all_interfaces(org.omg.PortableServer.POA poa, byte[] objectID)
  {
    return new String[] { "IDL:omg.org/CosNaming/NamingContext:1.0" };
  }

  /**
   * Implemented by subclasses and called from _bind_static, which maps each declared exception to
   * an exception reply.
   */
  public abstract void bind(org.omg.CosNaming.NameComponent[] n, org.omg.CORBA.Object obj)
   throws org.omg.CosNaming.NamingContextPackage.NotFound,
          org.omg.CosNaming.NamingContextPackage.CannotProceed,
          org.omg.CosNaming.NamingContextPackage.InvalidName,
          org.omg.CosNaming.NamingContextPackage.AlreadyBound;

  // Registers the dispatch method of every operation; all take (InputStream, ResponseHandler, NamingContextOperations)
  public static void _NamingContext_init_hash(java.util.HashMap hash)
  {
    // These types must match the dispatcher signatures exactly, or getDeclaredMethod finds
    // nothing.
    Class parameterTypes[] = {org.omg.CORBA.portable.InputStream.class,
		org.omg.CORBA.portable.ResponseHandler.class,
		org.omg.CosNaming.NamingContextOperations.class };

    // Each registration has its own try block, but any failure throws at once and leaves every
    // later operation unregistered.
    try {
      // The key is the operation name as it arrives in _invoke, and the value is the dispatcher
      // found by its exact name and parameter types.
      hash.put("bind",NamingContextPOA.class.getDeclaredMethod("_bind_static", parameterTypes));
    }catch( NoSuchMethodException e ) {
      throw new BAD_OPERATION();
    }
    try {
      hash.put("rebind",NamingContextPOA.class.getDeclaredMethod("_rebind_static", parameterTypes));
    }catch( NoSuchMethodException e ) {
      throw new BAD_OPERATION();
    }
    try {
      hash.put("bind_context",NamingContextPOA.class.getDeclaredMethod("_bind_context_static", parameterTypes));
    }catch( NoSuchMethodException e ) {
      throw new BAD_OPERATION();
    }
    try {
      hash.put("rebind_context",NamingContextPOA.class.getDeclaredMethod("_rebind_context_static", parameterTypes));
    }catch( NoSuchMethodException e ) {
      throw new BAD_OPERATION();
    }
    try {
      hash.put("resolve",NamingContextPOA.class.getDeclaredMethod("_resolve_static", parameterTypes));
    }catch( NoSuchMethodException e ) {
      throw new BAD_OPERATION();
    }
    try {
      hash.put("unbind",NamingContextPOA.class.getDeclaredMethod("_unbind_static", parameterTypes));
    }catch( NoSuchMethodException e ) {
      throw new BAD_OPERATION();
    }
    try {
      hash.put("new_context",NamingContextPOA.class.getDeclaredMethod("_new_context_static", parameterTypes));
    }catch( NoSuchMethodException e ) {
      throw new BAD_OPERATION();
    }
    try {
      hash.put("bind_new_context",NamingContextPOA.class.getDeclaredMethod("_bind_new_context_static", parameterTypes));
    }catch( NoSuchMethodException e ) {
      throw new BAD_OPERATION();
    }
    try {
      hash.put("destroy",NamingContextPOA.class.getDeclaredMethod("_destroy_static", parameterTypes));
    }catch( NoSuchMethodException e ) {
      throw new BAD_OPERATION();
    }
    try {
      // This is the last entry, after which the map holds ten operations.
      hash.put("list",NamingContextPOA.class.getDeclaredMethod("_list_static", parameterTypes));
    }catch( NoSuchMethodException e ) {
      throw new BAD_OPERATION();
    }
  }



/**
 * Called by _destroy_static, which sends a NotEmpty thrown here back to the client as an exception
 * reply.
 */
public abstract void destroy()
   throws org.omg.CosNaming.NamingContextPackage.NotEmpty;

/**
 * Called by _bind_new_context_static, which writes the returned context into the reply.
 */
public abstract org.omg.CosNaming.NamingContext bind_new_context(org.omg.CosNaming.NameComponent[] n)
   throws org.omg.CosNaming.NamingContextPackage.NotFound,
          org.omg.CosNaming.NamingContextPackage.AlreadyBound,
          org.omg.CosNaming.NamingContextPackage.CannotProceed,
          org.omg.CosNaming.NamingContextPackage.InvalidName;

/**
 * Called by _new_context_static, and declares no user exceptions.
 */
public abstract org.omg.CosNaming.NamingContext new_context();


/**
 * Called by _list_static, which reads howMany from the request and afterwards writes whatever the
 * two holders contain.
 */
public abstract void list(int howMany, org.omg.CosNaming.BindingListHolder bindingList, org.omg.CosNaming.BindingIteratorHolder bindingIterator);

public abstract void unbind(org.omg.CosNaming.NameComponent[] n)
   throws org.omg.CosNaming.NamingContextPackage.NotFound,
          org.omg.CosNaming.NamingContextPackage.CannotProceed,
          org.omg.CosNaming.NamingContextPackage.InvalidName;

/**
 * Called by _resolve_static, which makes the returned reference the reply body.
 */
public abstract org.omg.CORBA.Object resolve(org.omg.CosNaming.NameComponent[] n)
   throws org.omg.CosNaming.NamingContextPackage.NotFound,
          org.omg.CosNaming.NamingContextPackage.CannotProceed,
          org.omg.CosNaming.NamingContextPackage.InvalidName;

public abstract void rebind_context(org.omg.CosNaming.NameComponent[] n, org.omg.CosNaming.NamingContext obj)
   throws org.omg.CosNaming.NamingContextPackage.NotFound,
          org.omg.CosNaming.NamingContextPackage.CannotProceed,
          org.omg.CosNaming.NamingContextPackage.InvalidName;

public abstract void rebind(org.omg.CosNaming.NameComponent[] n, org.omg.CORBA.Object obj)
   throws org.omg.CosNaming.NamingContextPackage.NotFound,
          org.omg.CosNaming.NamingContextPackage.CannotProceed,
          org.omg.CosNaming.NamingContextPackage.InvalidName;

public abstract void bind_context(org.omg.CosNaming.NameComponent[] n, org.omg.CosNaming.NamingContext obj)
   throws org.omg.CosNaming.NamingContextPackage.NotFound,
          org.omg.CosNaming.NamingContextPackage.CannotProceed,
          org.omg.CosNaming.NamingContextPackage.InvalidName,
          org.omg.CosNaming.NamingContextPackage.AlreadyBound;
};
