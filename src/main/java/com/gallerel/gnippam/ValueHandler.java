package com.gallerel.gnippam;

import java.io.Serializable;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class ValueHandler {
	
    static javax.rmi.CORBA.ValueHandler valueHandler = null;
    
    /**
     * 
     * @param o OutputStream to write to
     * @param value the object to write
     */
    private static void doWriteValue(OutputStream o, Object value) {
        byte[] bytes = SerializationAssistant.toByteArray(value);
        o.write_long(bytes.length);
        o.write_octet_array(bytes, 0, bytes.length); 
    }
    
	/**
	 * @param os OutputStream to write the object to
	 * @param value the object to write
	 */
	public static void writeValue( OutputStream os, Object value ) {
		( (org.omg.CORBA_2_3.portable.OutputStream) os ).write_value( (Serializable)value );
	}
	
    /**
     * @param os OutputStream to write the Exception to
     * @param ex the exception to write
     */	
    public static void writeException( OutputStream os, Exception ex ) {
        org.omg.CORBA_2_3.portable.OutputStream os23 = ( org.omg.CORBA_2_3.portable.OutputStream )os;
        final String id = getValueHandler().getRMIRepositoryID( ex.getClass() );
        os.write_string( id );
        os23.write_value( ex, id );
    }
    

	public static Exception readException( ClassLoader clzLoader, InputStream is ) {
        String id = is.read_string();
        org.omg.CORBA_2_3.portable.InputStream iis = (org.omg.CORBA_2_3.portable.InputStream)is;
        // The id only precedes the value; the value carries its own type, and read_value(id)
        // would look for an IDL value factory.
        return ( Exception )iis.read_value();
	}

    public static Exception readException(InputStream is) {
			return readException(null, is);
    }
    


    
	public static java.io.Serializable readValue( InputStream is ) {
		final org.omg.CORBA_2_3.portable.InputStream ois = ( org.omg.CORBA_2_3.portable.InputStream )is;
		return ois.read_value();
	}

    /**
     * This is the same as read value; the class loader is not used.
     */
	public static java.io.Serializable readValue( ClassLoader clzLoader, InputStream is ) {
		return readValue( is );
	}

	public static java.io.Serializable readValue(Class clz, InputStream is)
	{
		return readValue( clz.getClassLoader(), is );
	}	

	/**
	 * The class and the class loader are not used.
	 *
	 * @param clz the class the stub is running under
	 * @param clzLoader for the runtime context
	 * @param is InputStream to read the value from
	 * @return value the value to return
	 */
	public static java.io.Serializable readValue( Class clz, ClassLoader clzLoader, InputStream is ) {
		return readValue( is );
	}

	public static String getId( Class clz ) {
		return getValueHandler().getRMIRepositoryID( clz );
	}

	private static byte[] readBytes(InputStream is) {
		byte[] bytes = new byte[is.read_long()];
		is.read_octet_array(bytes, 0, bytes.length);
		return bytes;
	}

	public static javax.rmi.CORBA.ValueHandler getValueHandler() {
		if (valueHandler == null) valueHandler = javax.rmi.CORBA.Util.createValueHandler();

		return valueHandler;
	}

}
