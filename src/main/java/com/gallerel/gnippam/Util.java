package com.gallerel.gnippam;

import com.gallerel.common.i18n.ProductException;
import com.gallerel.j2ee.msgs.GnippamMessages;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Util {
  static final Util util = new Util();
  static final String MAPPINGS = "exception.map";
  private static HashMap stubClassLoaderMap = new HashMap();
  
  final Map mapping;
  
  private Util() {
      synchronized (Util.class) {
	mapping = new HashMap();
	SAXParser p = null;
	try {
	  try {
	    p = SAXParserFactory.newInstance().newSAXParser();
	  }catch (Exception ex) {
	    throw new RuntimeException(ex.toString());
	  }
	
	  HandlerBase handler = new HandlerBase() {
	    public void startElement(String name, AttributeList attributes) 
		throws SAXException {
		if (name.equals("map")) {
		  mapping.put(attributes.getValue("corba"), 
			      attributes.getValue("java"));
		}
	    }
	  };
	  p.parse(new InputSource(this.getClass().getResourceAsStream(MAPPINGS)), handler);
	}catch (Exception ex) {
	  throw new RuntimeException(ex.toString());
	} 
      }
  }
  
  private static Util getUtil() {
    return util;
  }

  /**
   * 
   * <p>Creates a Remote implementation class name from a given remote
   * interface.  The given remote interface must extend
   * the java.rmi.Remote interface.</p>
   *
   * <p>The prefix and postfix are placed around the simple name of the
   * remote interface.  If keepPackage is true, the package of the
   * remote interface is kept in front of the result.</p>
   *
   * <p>If foo.bar.Dog is passed with prefix "_" and postfix "_Impl",
   * the name returned will be "_Dog_Impl", or "foo.bar._Dog_Impl" if
   * keepPackage is true.</p>
   *
   * @param clz the remote interface
   * @return the name of the generated remote implementation class
   *
   */
  public static String createClassName(Class clz, String prefix, 
				       String postfix, boolean keepPackage) 
    throws ProductException {
      if (Remote.class.isAssignableFrom(clz)) {
      int index = clz.getName().lastIndexOf('.');
      String extractedPkg = clz.getName().substring(0, index+1);

      if (index == -1)
        return prefix + clz.getName() + postfix;

      return (keepPackage ? extractedPkg : "") + prefix +
        clz.getName().substring(index+1) + postfix;

    } else {
      throw new ProductException(
          GnippamMessages.MUST_EXTEND_REMOTE ,  clz.getName());
    }
  }

  /**
   * Converts a SystemException into a RemoteException.
   * @param se SystemException to convert
   * @return converted exception
   */
  public static RemoteException mapSystemException(SystemException se) {
    return javax.rmi.CORBA.Util.mapSystemException(se);
  }
  
  private RemoteException doMapSystemException(SystemException se) {
    String message = ("CORBA " + se.toString()) +" "+ se.minor;
    
    String mapped = (String)mapping.get(se.getClass().getName());
    if (mapped == null) throw new IllegalArgumentException(message);
    
    RemoteException remote = null;
    Class[] signature = {
      String.class, 
      Exception.class
    };
    Object[] args = {
      message, se
    };
    Class clazz = null;
    
    try {
      try {
	clazz = Class.forName(mapped);
	remote = (RemoteException)clazz.getConstructor(signature).newInstance(args);
      }catch (ClassNotFoundException found) {
      }catch (InvocationTargetException invoke) {          
      }catch (IllegalAccessException illegal) {            
      }catch (InstantiationException instantiate) {            
      }catch (NoSuchMethodException method) {
        // fall back to a constructor taking only the message
        signature = new Class[]{
          String.class
        };
        args = new Object[]{
          message
        };
        try {
          remote = (RemoteException)clazz.getConstructor(signature).newInstance(args);
        }catch (NoSuchMethodException nosuch) {
        }catch (InvocationTargetException ite) {
        }catch (IllegalAccessException iae) {
        }catch (InstantiationException ie) {
        }
      }
    }catch (Throwable e) {
    
    }
    return remote;
  }
  
  /**
   * Helper routine to obtain the stub class loader for this object.  
   * The input obj is the ObjectImpl on which this call is being made.
   * The class loader of the object is used if it is a stub class loader,
   * then the class loader of its delegate; otherwise a cached stub
   * class loader for the object's class loader is used.
   *
   * @param obj the ObjectImpl on which this class loader is being used
   * @return returns the stub classloader.
   */
  public static StubClassLoader getStubClassLoader(ObjectImpl obj) {
    StubClassLoader loader = null;
    ClassLoader objLoader = obj.getClass().getClassLoader();

    if ( objLoader instanceof StubClassLoader ) {
            // This can occur before finishing construction
            // of obj but the remote is set below
      loader = (StubClassLoader)objLoader;

    } else if ( obj._get_delegate().getClass().getClassLoader() 
                    instanceof StubClassLoader ) {
      loader = (StubClassLoader)obj._get_delegate().getClass().getClassLoader();
    } else {
            loader = getStubClassLoaderFromMap(objLoader);

    }

    loader.setRemote(obj);

    return loader;
  }

    private static synchronized StubClassLoader getStubClassLoaderFromMap(ClassLoader objLoader) {
        // one stub class loader is cached per parent class loader
      StubClassLoader retClassLoader = (StubClassLoader)stubClassLoaderMap.get(objLoader);

      if (retClassLoader == null ) {
        retClassLoader = new StubClassLoader(objLoader);
        stubClassLoaderMap.put(objLoader, retClassLoader);
      }
      return retClassLoader;
    }

    /*
     * Gets the stubs codebase involved with calling a remote method.
     *
     * @param clz the Class whose class loader supplies the class data
     * @param is the incoming inputstream
     * @param handler ResponseHandler of the iiop transport
     * @return Output stream containing reply
     */
    public static OutputStream getStubCodebase(Class clz, InputStream is, ResponseHandler handler) {
        String class_name = is.read_string();
        OutputStream os = handler.createReply();

        try {
            String resource = class_name.replace('.', '/')
                            + ".class";
            if ( clz == null){
              // no class data: the length 0 that the client reads as a missing stub
              os.write_long( 0 );
            }  else {
                ClassLoader loader = clz.getClassLoader();
                byte[] codebase = getClassAsByteArray( resource, loader );

                os.write_long(codebase.length );
                os.write_octet_array(codebase, 0, codebase.length);
            }
        } catch ( ClassNotFoundException cnfe )
        {
            os.write_long( 0 );
        }
        return os;
    }

    /**
     *
     * Tries to read the class file on the local classpath
     * that matches the specified resource_name.
     *
     * @param resource_name fully qualified resource
     * to look for in a clients classpath.
     * @param loader
     * @return byte[] stub file
     * @exception ClassNotFoundException if the resource cannot
     * be found or read, or is empty.
     */
    private static byte[] getClassAsByteArray( String resource_name,
            ClassLoader loader ) throws ClassNotFoundException {
      byte[] codebase = null;

      try {
        // a null loader ends up in the NullPointerException handler below
        java.io.InputStream is = loader.getResourceAsStream(resource_name);

        DataInputStream dis = new DataInputStream(is);

        if (is == null) 
          throw new ClassNotFoundException(resource_name);

        codebase = new byte[dis.available()];
        dis.readFully(codebase);

        if (codebase.length == 0) {
          throw new ClassNotFoundException(resource_name);
        }
      } catch ( IOException ioex ) {
        throw new ClassNotFoundException(resource_name);
      } catch (NullPointerException npe) {
	throw new ClassNotFoundException(resource_name);
      }
      return codebase;
    }


    private static String classToStubResource(String clazz) {
      String classname = getStubName(clazz);
      return classname.replace('.', '/') + ".class";
    }
    
    private static String classToStubResource(Class clazz) {
      String classname = getStubName(clazz);
      return classname.replace('.', '/') + ".class";
    }

    /**
     * Creates and returns a class name given an existing class name
     * for which you would like to create a corresponding derived class name.
     * Note that this only manipulates the class name itself, not the class
     * object.  The package name portion of the fully qualified class
     * name is optional and if not present, the prefix and suffix 
     * arguments are applied to the name without a package name.
     *
     * @param clazz class name from which new class name is derived
     * @param prefix to be placed before the class name (no package)
     * or before the name part of the fully qualified class name
     * @param suffix to be placed after the class name (no package)
     * or after the name part of the fully qualified class name
     * @return String representing the class name
     */
    private static String createClassName(String clazz, String prefix, String suffix) {
	    int index = clazz.lastIndexOf('.');

	    if (index == -1)
		    return prefix + clazz + suffix;

	    return clazz.substring(0, index + 1) + prefix +
		    clazz.substring(index + 1) + suffix;
    }

    /**
     * Creates and returns a class name given an existing class
     * for which you would like to create a corresponding derived class name.
     * Note that this only manipulates the class name itself, not the class
     * object.  The package name portion of the fully qualified class
     * name is optional and if not present, the prefix and suffix 
     * arguments are applied to the name.
     *
     * @param clazz class from whose name the new class name is derived
     * @param prefix to be placed before the class name (no package)
     * or before the name part of the fully qualified class name
     * @param suffix to be placed after the class name (no package)
     * or after the name part of the fully qualified class name
     * @return String representing the class name
     */
    private static String createClassName(Class clazz, String prefix, String suffix) {
	return createClassName(clazz.getName(), prefix, suffix);
    }

    /**
     * Return stub name for class.
     *
     * @param clz the class
     * @return String the name
     */
    public static String getStubName(String clz) {
        if (isStub(clz))
            return clz;

	    return createClassName(clz, "_", "_Stub");
    }
    
    /**
     * @param clz class name to check
     * @return true if the name is a stub name
     */
    public static boolean isStub(String clz) {
        return clz.endsWith("_Stub");
    }

    public static boolean isStub(Class clz) {
        return isStub(clz.getName());
    }

    /**
     * Return stub name for class.
     *
     * @param clz the class
     * @return String the name
     */
    public static String getStubName(Class clz) {
        return getStubName(clz.getName());
    }

    /**
     * Create the tie name from the class
     *
     * @param clz the class
     * @return String the name of the tie
     */
    public static String getTieName(Class clz) {
	    return createClassName(clz, "_", "_Tie");
    }

    /**
     * Create the servant name from the class
     *
     * @param clz the class
     * @return String the name of the servant
     */
    public static String getServantName(Class clz) {
	    return createClassName(clz, "_", "_Servant");
    }

    /**
     * Returns the RMI repository id of a class.
     *
     * @param clz the class
     * @return the rep id
     */
    public static String getId(Class clz) {
	    return ValueHandler.getId(clz);
    }

    /**
     * Returns the rep ids of the interfaces directly implemented by
     * this class, followed by the rep id of the class itself.
     *
     * @param clz the class
     * @return the rep id(s)
     */
    public static String[] getIds(Class clz) {
	    Class[] ifc = clz.getInterfaces();
	    String[] ret = new String[ifc.length + 1];

	    for (int i = 0; i < ifc.length; i++) {
	    	ret[i] = getId(ifc[i]);
	    }

	    ret[ifc.length] = getId(clz);

	    return ret;
    }

}
