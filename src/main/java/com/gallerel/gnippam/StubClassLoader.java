package com.gallerel.gnippam;

import java.io.InputStream;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * 
 * <p>The <code>StubClassLoader</code> loads stub classes whose bytes are
 * fetched from a remote object.  Instances should be obtained through
 * <code>Util.getStubClassLoader</code>, which caches one loader per
 * parent class loader.
 *
 * <p>The remote method (<code>getStubCodebase</code>) returns the length
 * of the class data followed by the class bytes.
 *
 */
public class StubClassLoader extends ClassLoader {

    /**
     * So, we can get at the remote object in the implementation
     * without doing deep parentclass changes.
     */
    ThreadLocal remoteObject = new ThreadLocal();

    /**
     * Construct one of these.
     *
     * @param parent ClassLoader to use as delegation parent.
     */
    public StubClassLoader(ClassLoader parent) {
        super(parent);
    }
    
    /**
     * Get the class and define within this classloader.
     *
     * @param name class to find
     * @return Class
     * @exception ClassNotFoundException if not found
     */
    protected Class findClass(String name)
        throws ClassNotFoundException
    {
        byte[] b = getRemoteStub(name);

        return defineClass(name, b, 0, b.length);
    }

    /**
     * Delegates to the default implementation.  This implementation
     * does not cache.
     *
     * @param name resource name
     * @return InputStream for the resource, or null if not found
     */
    public InputStream getResourceAsStream(String name) {
        return super.getResourceAsStream(name);
    }

    /**
     * Get the stub class information from the received reference
     * to the remote object.  Make CORBA upcall.
     *
     * @param name name of the class for which to get the stubs
     * @return byte[] of the stub class information
     * @exception ClassNotFoundException if not found
     */
    protected byte[] getRemoteStub(String name)
        throws ClassNotFoundException
    {
        org.omg.CORBA.portable.InputStream is = null;
        byte[] codebase = null;
        ObjectImpl obj = getRemote();

        try {
          try {

            OutputStream os = obj._request("getStubCodebase", true);

            // Send the class name to the remote object

            os.write_string(name);

            is = obj._invoke(os);

            codebase = new byte[is.read_long()];

            if (codebase.length == 0)
                throw new ClassNotFoundException(
                    "received zero bytes for: " + name
                );
            
            is.read_octet_array(codebase, 0, codebase.length);

          } catch ( BAD_OPERATION bo ) {
            throw new ClassNotFoundException(
                "failed to invoke getStubCodebase method on remote object");
          } catch (ApplicationException ae) {
            is = ae.getInputStream();
            Exception thrown = (Exception)ValueHandler.readValue(is);
            throw new ClassNotFoundException();
          } catch (RemarshalException remarshall) {
            throw new ClassNotFoundException();
          }
        } catch (SystemException se) {
          throw new ClassNotFoundException();
        } finally {
            obj._releaseReply(is);
        }
        
        return codebase;
    }

    public void setRemote(ObjectImpl obj) {
        remoteObject.set(obj);
    }

    protected ObjectImpl getRemote() {
        return (ObjectImpl)remoteObject.get();
    }
}
