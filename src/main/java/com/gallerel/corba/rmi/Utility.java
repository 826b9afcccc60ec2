package com.gallerel.corba.rmi;

import com.gallerel.common.i18n.ProductException;
import com.gallerel.gnippam.Util;

import java.rmi.Remote;
import java.util.Hashtable;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;

/**
 * Process-wide static registries shared by every stub and tie lookup. Stub and tie lookups lock
 * their own cache, while the local-stub and codebase tables rely only on Hashtable's own per-call
 * locking.
 */
public class Utility {

    /**
     * caches for tie classes, stub classes, local implementations and codebases.
     */
    private static Hashtable sm_tieCache = new Hashtable();
    private static Hashtable sm_stubCache = new Hashtable();
    private static Hashtable localStubCache = new Hashtable();
    private static Hashtable codebaseMap = new Hashtable();
    
    private static final String TIE_CLASS_SUFFIX = "POATie";
    private static final String STUB_CLASS_PREFIX = "_";
    private static final String STUB_CLASS_SUFFIX = "Stub";
    /**
     * The decoration adds 5 characters to a name: "_" is 1 and "Stub" is 4.
     */
    private static final int STUB_DECORATION_SIZE = STUB_CLASS_PREFIX.length() + STUB_CLASS_SUFFIX.length();



    /**
     * The lookup is keyed on the stub's delegate, not on the stub, so stubs sharing a delegate
     * share one registration.
     */
    public static boolean isLocal(Stub stub) {
        if (localStubCache.get(stub._get_delegate()) == null)
            return false;
        else
            return true;
    }

    /**
     * A later registration for the same delegate replaces the earlier one. A null object or null
     * delegate makes the Hashtable throw NullPointerException.
     */
    public static synchronized void registerLocalStub(Stub stub, Remote obj) {
        localStubCache.put(stub._get_delegate(), obj);
    }

    /**
     * Unregister the local implementation of an remote object
     */
    public static synchronized void unregisterLocalStub(Stub stub) {
        localStubCache.remove(stub._get_delegate());
    }

    /**
     * Get the stub class based on the remote class implementation
     */
    public static Class getStub(Class implClass) throws ClassNotFoundException {
        // Walks from implClass up through its superclasses, stopping before java.lang.Object. The
        // first class whose stub loads wins and is cached under implClass. A miss returns null and
        // is not cached, so the walk is repeated on the next call.
        Class stub_class = null;
        
        synchronized(sm_stubCache) {
            stub_class = (Class)sm_stubCache.get(implClass);
            if (stub_class == null) {
                Class clz = implClass;
                do {
                    try {
                        // try this class
                        stub_class = getStubForClass(clz);
                        if (stub_class != null)
                            break;
                    }
                    catch (ClassNotFoundException cnfe) {
                        // A missing stub for one class is only printed, so the walk can go on to
                        // the superclass.
                        cnfe.printStackTrace();
                    }
                } while ((clz = clz.getSuperclass()) != Object.class && clz != null);
                if (stub_class != null)
                    sm_stubCache.put(implClass, stub_class);
            }
        }
        return stub_class;
    }
    
    public static void addCodebase(String typeID, String codebase) {
        codebaseMap.put(typeID, codebase);
    }
    
    public static String getCodebase(String typeID) {
        return (String)codebaseMap.get(typeID);
    }

    private static Class getStubForClass(Class clz) throws ClassNotFoundException {
        // The stub is loaded and initialized through the loader of the class it belongs to.
        return Class.forName(Util.getStubName(clz), true, clz.getClassLoader());
    }

    /**
     * Find and instantiate the tie for this Remote object
     */
    protected static Tie findTie(Remote obj) throws ClassNotFoundException {
        Class objClass = obj.getClass();
        // Every tie lookup uses the concrete object's loader, even for interfaces declared on
        // superclasses.
        ClassLoader class_loader = objClass.getClassLoader();
        
        Class tieClass = null;
        // check to see if we've already seen this object
        synchronized(sm_tieCache) {
            tieClass = (Class)sm_tieCache.get(objClass);
            if (tieClass == null) {
                // try to find the tie to which this class belongs
                
                // walk up the hierarchy checking if we can load the tie.
                
                while (tieClass == null && objClass != Object.class && objClass != javax.rmi.PortableRemoteObject.class) {
                    // try to load the tie for this class
                    Class[] interfaces = objClass.getInterfaces();
                    for (int i = 0; i < interfaces.length; i++) {
                        // check if the remote interfaces of this object has a tie
                        if (Remote.class.isAssignableFrom(interfaces[i]) && 
                            !javax.rmi.PortableRemoteObject.class.equals(interfaces[i])) {
                            
                            // ok, we have a conforming interface, now lets see if
                            // there is a tie.
                            
                            try {
                                // Only interfaces that extend java.rmi.Remote, other than
                                // PortableRemoteObject, are tried. A failed load leaves tieClass
                                // null and the search moves on.
                                tieClass = loadTieClass(interfaces[i], class_loader);
                                if (tieClass != null)
                                    sm_tieCache.put(objClass, tieClass);
                            }
                            catch (ClassNotFoundException ex) {
                                // class not found, assume null tieClass and continue
                            }
                        }
                    }
                    // The walk stops at java.lang.Object or PortableRemoteObject, so their
                    // interfaces are never tried.
                    objClass = objClass.getSuperclass();
                }
            }
            
            // Only the class is cached. Each call builds a new tie, and creation failures are
            // rethrown as ClassNotFoundException with the cause attached.
            try {
                if (tieClass != null)
                    return (Tie)tieClass.newInstance();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
                throw new ClassNotFoundException("Could not create tie for " + obj.getClass().getName(), ex);
            }  catch (InstantiationException ex) {
                ex.printStackTrace();
                throw new ClassNotFoundException("Could not create tie for " + obj.getClass().getName(), ex);
            }
            
        }
        
        // Reached when no class in the hierarchy yields a tie.
        throw new ClassNotFoundException("could not load tie for " + obj.getClass().getName());
    } 

    private static Class loadTieClass(Class clz, ClassLoader class_loader) throws ClassNotFoundException {
        try {
            // A ProductException from name building becomes ClassNotFoundException, so callers
            // handle a single failure type.
            String clzName = createTieClassName(clz);
            return Class.forName(clzName, true, class_loader);
        } catch (ProductException ex) {
            // not much else one can do ....
            throw new ClassNotFoundException("could not load tie class for " + clz.getName() + ": " + ex.toString());
        }
    }
    
    private static String createTieClassName(Class clz) throws ProductException {
        // The name comes from the "_" prefix, the "_Tie" postfix and the true flag. CodeGenerator
        // passes false for the same flag.
        return Util.createClassName(clz, "_", "_Tie", true);
    }
    
}
