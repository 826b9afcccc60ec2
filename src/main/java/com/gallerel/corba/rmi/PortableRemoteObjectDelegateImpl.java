package com.gallerel.corba.rmi;

import com.gallerel.gnippam.StubClassLoader;
import com.hp.mwlabs.common.util.corba.IOREditor;
import com.hp.mwlabs.common.util.corba.ORBHolder;

import javax.rmi.CORBA.Stub;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Implementation of the RMI-IIOP PortableRemoteObjectDelegate.
 *
 */
public class PortableRemoteObjectDelegateImpl
    implements javax.rmi.CORBA.PortableRemoteObjectDelegate
{

    /**
     * Export an implementation of a remote server.
     *
     * @param obj java.rmi.Remote remote object from application
     *            which is to be exported.
     * @throws java.rmi.RemoteException
     */
    public void exportObject(java.rmi.Remote obj)
        throws java.rmi.RemoteException
    {
	// The process's ORB, set in ORBHolder by whoever created it; its root POA is used.
	org.omg.CORBA.ORB myOrb = ORBHolder.getORB();
			
        org.omg.PortableServer.POA root_poa = null;
	javax.rmi.CORBA.Tie the_tie = null;
        try {
            org.omg.CORBA.Object o = myOrb.resolve_initial_references("RootPOA");
            root_poa = org.omg.PortableServer.POAHelper.narrow (o);
        }
        catch (org.omg.CORBA.ORBPackage.InvalidName inv_name) {
            throw new java.rmi.RemoteException ("Invalid POA Name", inv_name);
        }


	try {
	    the_tie = Utility.findTie(obj);
	}
	catch (ClassNotFoundException ex) {
	    ex.printStackTrace();
	    throw new java.rmi.RemoteException ("could not load tie class for " +
						obj.getClass().getName());
	}


        // registerTarget attaches obj to the tie before activation, so the servant can dispatch
        // requests as soon as the POA is active.
        javax.rmi.CORBA.Util.registerTarget(the_tie, obj);

	// activation failures are ignored
	try {
	    // If activate_object throws, the POA manager is not activated on this call, so an already
	    // active servant leaves the manager as it was.
	    root_poa.activate_object((org.omg.PortableServer.Servant)the_tie);
	    root_poa.the_POAManager().activate ();
	}
	catch (org.omg.PortableServer.POAPackage.ServantAlreadyActive saa) {
	}
	catch (org.omg.PortableServer.POAManagerPackage.AdapterInactive ai_ex) {
	}
	catch (org.omg.PortableServer.POAPackage.WrongPolicy wp_ex)
	{
	}
	catch (Exception ex)
	{
	}

    }

    /**
     * <p> Return an object of type that can be narrowed to conform
     * to rmi remote object rules.
     *
     * @throws java.rmi.NoSuchObjectException thrown when object
     *            can not be found/converted
     */

    public java.rmi.Remote toStub(java.rmi.Remote obj)
        throws java.rmi.NoSuchObjectException
    {
        java.rmi.Remote	rem_obj = null;

        // Branch order matters. A PortableRemoteObject and a Stub are both Remote, so they must be
        // tested before the general Remote branch that looks up a tie.
        try {
	    // We have an object
	    if (obj == null) {
		throw new java.rmi.NoSuchObjectException("object is null");
	    }

	    // the object is a servant
	    else if (obj instanceof javax.rmi.PortableRemoteObject) {
		// getStub caches one stub per tie, so repeated calls for the same servant return the same
		// stub.
		Stub stub = getStub(javax.rmi.CORBA.Util.getTie(obj));
                Utility.registerLocalStub	(stub,
                                             obj);

                rem_obj = (java.rmi.Remote) stub;
	    }

	    // else return what we got
	    else if (obj instanceof Stub) {
		rem_obj = obj;
	    }

	    // we have a tie to a servant
	    else if (obj instanceof java.rmi.Remote)
	    {
		javax.rmi.CORBA.Tie tie = javax.rmi.CORBA.Util.getTie(obj);

		if (tie != null)
		{
		    Stub stub = getStub(tie);
                    Utility.registerLocalStub   (stub,
                                                 obj);

                    rem_obj = (java.rmi.Remote) stub;
		}
		else {
		    throw new java.rmi.NoSuchObjectException("could not load stub for object");
		}
	    }
	    else {
		// load and instantiate the stub class for the object's class
		Class cl = getStubClass(null, obj.getClass());
		rem_obj = (java.rmi.Remote) cl.newInstance();
	    }

        } catch (IllegalAccessException iae_ex) {
	    throw new java.rmi.NoSuchObjectException( iae_ex.toString() );
        } catch (InstantiationException ie_ex) {
	    throw new java.rmi.NoSuchObjectException( ie_ex.toString() );
	} catch (ClassNotFoundException cnfe_ex) {
	    throw new java.rmi.NoSuchObjectException( cnfe_ex.toString() );
	}
        return rem_obj;
    }

    /**
     * <p> Disconnect this remote object from orb.
     *
     * @throws java.rmi.NoSuchObjectException tie for exported server
     *           object does not exist.
     */

    public void unexportObject(java.rmi.Remote obj)
        throws java.rmi.NoSuchObjectException
    {
        try {
	    javax.rmi.CORBA.Tie tie = null;

	    org.omg.CORBA.ORB orb = ORBHolder.getORB();
	    org.omg.PortableServer.POA poa =
		org.omg.PortableServer.POAHelper.narrow(
                                orb.resolve_initial_references("RootPOA"));

	    // The tie that exportObject registered for obj.
	    tie = javax.rmi.CORBA.Util.getTie (obj);
	    if (tie == null) {
		throw new java.rmi.NoSuchObjectException ("object not active " + obj);
	    }
            // toStub runs only after the tie is found, and any NoSuchObjectException it throws
            // propagates before the servant is deactivated.
            Utility.unregisterLocalStub((Stub)toStub (obj));

	    byte[] id = poa.servant_to_id((org.omg.PortableServer.Servant)tie);
	    poa.deactivate_object(id);
	    // Drop the cached stub and the tie's registration, so that neither keeps obj.
	    stubCache.remove(tie);
	    javax.rmi.CORBA.Util.unexportObject(obj);
	}
	catch (org.omg.PortableServer.POAPackage.ServantNotActive ex) {
            throw new java.rmi.NoSuchObjectException(ex.toString());
        }
	catch (org.omg.PortableServer.POAPackage.WrongPolicy ex) {
            throw new java.rmi.NoSuchObjectException(ex.toString());
	}
	catch (org.omg.CORBA.ORBPackage.InvalidName ex) {
	    throw new java.rmi.NoSuchObjectException(ex.toString());
	}
	catch (org.omg.PortableServer.POAPackage.ObjectNotActive ex) {
	    throw new java.rmi.NoSuchObjectException(ex.toString());
	}
    }

    /**
     * <p> Support for casting a remote object.
     *
     * @param narrowFrom object to be narrowed.
     * @param narrowTo type of object narrowFrom is to be narrowed to.
     * @throws java.lang.ClassCastException if narrowFrom is
     *                      not an instance of narrowTo different
     *                      aspects of failure.
     */

    public java.lang.Object narrow(java.lang.Object narrowFrom, java.lang.Class narrowTo) 
        throws ClassCastException
    {

	String message = narrowTo.getName();

	// A null narrowFrom reaches getClass() below and throws NullPointerException, which the catch
	// turns into ClassCastException.
	try {
	    
	    // Is it an ObjectImpl
	    if (narrowFrom instanceof org.omg.CORBA.portable.ObjectImpl) {
		org.omg.CORBA.portable.ObjectImpl oi = 
		    (org.omg.CORBA.portable.ObjectImpl)narrowFrom;
		// Make sure it is truly a narrowedTo object
		String id = getId(narrowTo);
			
		// A false _is_a answer ends in the ClassCastException at the end of the method.
		if (oi._is_a(id)) {
                    ObjectImpl ref = null;
                    try
                    {
                        ref = (ObjectImpl) getStubClass(oi, narrowTo).newInstance();
                    }
                    catch(ClassNotFoundException ctfex)
                    {
                        // Compute the actual type of the object and attempt to cast
                        // to that instead
                        ctfex.printStackTrace();

                        String type = new IOREditor(oi._orb().object_to_string(oi)).getTypeId();

                        // Load the class named by an RMI repository id.
                        if(type.startsWith("RMI:"))
                        {
                            // Uses the class name between "RMI:" and the hash code, loaded
                            // through narrowTo's loader. narrowTo is replaced, so the stub built
                            // next is for that class.
                            narrowTo = Class.forName(type.substring(4, type.indexOf(':', 4)), true, narrowTo.getClassLoader());
                        }
                        ref = (ObjectImpl) getStubClass(oi, narrowTo).newInstance();
                    }

		    // The new stub shares oi's delegate, so both talk to the same object reference.
		    ref._set_delegate(oi._get_delegate());

		    return ref;

		}
		else {
		    message = narrowTo.getName() + " _is_a " + id + " failed ";
		}
                
	    }
	    else if (narrowTo.isAssignableFrom(narrowFrom.getClass())){
		// Objects that are not ObjectImpl are returned unchanged only when already of type
		// narrowTo.
		return narrowFrom;
	    }
		
	}
        catch (Exception thrown) {
            thrown.printStackTrace();
	    throw new ClassCastException(narrowTo.getName() + ":  " + thrown.toString());
	}
		
	throw new ClassCastException(
			       "attempt to narrow " + narrowFrom.getClass().getName() +
			       " to " + narrowTo.getName() +
			       " failed");
    }

    /**
     * <p> Connect a remote object which may have been deserialized
     * to an orb. Does nothing.
     */

    public void connect(java.rmi.Remote target, java.rmi.Remote source)
                             throws java.rmi.RemoteException
    {
    }

    /**
     * Support method to find stub for corresponding class.
     * <p> Tries the context class loader (or the class's own loader),
     * then the orb's stub class loader, then the codebase of the
     * class's repository id.
     */
    public static Class getStubClass (ObjectImpl obj,
                                      java.lang.Class clazz)
        throws java.lang.ClassNotFoundException
    {
        Class     stub_class = null;
        String remote = null;
	StubClassLoader loader = null;

        String stubName = getStubName(clazz);

        // Lookup order: the context loader (or clazz's own when none is set), then the ORB's stub
        // loader for obj, then the codebase from clazz's RMI repository id. Any Throwable moves on
        // to the next step.
        try
        {
            try
            {
                ClassLoader classloader = Thread.currentThread().getContextClassLoader();

                if (classloader == null)
                    classloader = clazz.getClassLoader();

                stub_class = Class
                    .forName
                    (stubName,
                     true,
                     classloader);
            }
            catch (Throwable t)
            {
                loader = com.gallerel.gnippam.Util.getStubClassLoader(obj);
                stub_class = Class.forName(stubName, true, loader);
            }
        }
        catch (Throwable cnfe) {
            // load the stub from the codebase of the repository id
            remote = Utility.getCodebase
			(com.gallerel.gnippam.ValueHandler.getValueHandler()
			 .getRMIRepositoryID(clazz));

	    // loader is still null here when getStubClassLoader itself threw.
	    stub_class = javax.rmi.CORBA.Util.loadClass
		(stubName,
		 remote,
		 loader);
        }
        return stub_class;
    }

    private static java.util.Hashtable stubCache = new java.util.Hashtable();
    private static boolean interceptorsCreated = false;

    protected Stub getStub(javax.rmi.CORBA.Tie tie)
	throws java.rmi.NoSuchObjectException
    {
        Stub stub = null;

	// Lookup and creation share one lock on stubCache, so two threads never create separate stubs
	// for the same tie.
	synchronized(stubCache)
	{
	    stub = (Stub)stubCache.get(tie);

	    if (stub == null)
	    {
		try
		{
		    // The stub is loaded through the tie's loader, which found the tie beside it. Load or
		    // instantiation failures leave stub null and become NoSuchObjectException below.
		    stub = (Stub)Class.forName(tieToStubName(tie), true, tie.getClass().getClassLoader()).newInstance();
		    ObjectImpl impl = (ObjectImpl)tie.thisObject();

		    stub._set_delegate(impl._get_delegate());
		    stubCache.put(tie, stub);
		}
		catch (ClassNotFoundException e)
		{}
		catch (IllegalAccessException e)
		{}
		catch (InstantiationException e)
		{}
	    }
	}

        if (stub == null)
        {
            throw new java.rmi.NoSuchObjectException("could not find stub for " + tie);
        }

	return stub;
    }

    protected String tieToStubName(javax.rmi.CORBA.Tie tie)
    {
	String tieName = tie.getClass().getName();
	// Replaces everything from the last "Tie" on, so a.b._Foo_Tie gives a.b._Foo_Stub. A name
	// without "Tie" makes substring throw.
	int    index   = tieName.lastIndexOf("Tie");
	return(tieName.substring(0,index) + "Stub");
    }

    /**
     * <p> Support the conversion of class name to repository id.
     *
     * @param clz class.
     * @return String class name as repository id type.
     */

    public String getId(java.lang.Class clz)
    {
        return com.gallerel.gnippam.ValueHandler.getId(clz);
    }

    //creates classnames according to naming conventions for classnames
    //in generated code
    private static String createClassName (String className, String prefix, String postfix)
    {
        // a.b.Foo with "_" and "_Stub" gives a.b._Foo_Stub; without a package, Foo gives
        // _Foo_Stub.
        int ix = className.lastIndexOf('.');
        if (ix == -1)
            return prefix + className + postfix;
        else
            return className.substring(0,ix+1) + prefix
                + className.substring(ix+1) + postfix;
    }


    private static String createClassName
        (   Class       clazz,
            String      prefix,
            String      postfix)
    {
        return createClassName (clazz.getName(), prefix, postfix);
    }

    public static String getStubName (java.lang.Class clazz)
    {
        if (isStub(clazz))
        {
            // If this class is already a stub we simply return its classname.
            return clazz.getName();
        }

        return createClassName(clazz, "_", "_Stub");
    }

    public static boolean isStub (String clazzName)
    {
        return clazzName.endsWith ("_Stub");
    }

    public static boolean isStub (java.lang.Class clazz)
    {
        return isStub(clazz.getName());
    }
}
