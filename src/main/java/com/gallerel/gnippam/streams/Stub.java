/*
 * Generates Java source for a client stub of a remote interface: a class extending
 * javax.rmi.CORBA.Stub with one method per interface method. Each method marshals the arguments,
 * sends the request and unmarshals either the result or a declared exception. It also emits
 * _is_local and an _interfaces id array built by writeIds, which the Servant reuses. Every block
 * opened on the styler is closed with ob before close.
 */
package com.gallerel.gnippam.streams;

import com.gallerel.common.i18n.ProductException;
import com.gallerel.gnippam.CodeGenerator;
import com.gallerel.gnippam.NameMapper;
import com.gallerel.gnippam.TypeAssistant;
import com.gallerel.gnippam.Util;
import com.gallerel.j2ee.generator.GeneratorUtilities;
import com.gallerel.j2ee.io.SourceCodeStyler;
import com.gallerel.j2ee.util.Revision;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;

/**
 * Generates the <emph>_Stub</emph> class for <tt>java.rmi.Remote</tt>
 * classes or interfaces.
 * <p>
 * For a given interface
 * <tt>com.acme.Hello</tt> the
 * following will be generated :
 * </p>
 * <pre>
 *
 * public class com.acme._Hello_Stub
 * extends javax.rmi.CORBA.Stub
 * implements com.acme.Hello
 * {
 *     public String hello(String param_0) {
 *     }
 *
 *     public boolean _is_local()
 *     {
 *         return com.gallerel.corba.rmi.Utility.isLocal(this);
 *     }
 *
 *     public static final String _interfaces[] = {"..."};
 *
 *     public String[] _ids()
 *     {
 *         return _interfaces;
 *     }
 * }
 * </pre>
 *
 *
 * @see java.rmi.Remote
 */
public class Stub
    extends CodeGenerator
{
    ///////////////////////////////////////////////////////////////////////////

    public String getRevision( )
    {
        return Revision.getVersion( "$Revision: 1.17 $" );
    }

    /**
     * Returns unqualified class name for stub.
     */
    public String getClassName( )
        throws ProductException
    {
        return createClassName( "_", "_Stub" );
    }

    /**
     * Generate code.
     */
    public void generate( )
        throws IOException, ProductException
    {
        validate( getClazz() );
        SourceCodeStyler ss = getSourceCodeStyler();

        doPackage();

        ss.ib("public class "+getClassName()+" extends javax.rmi.CORBA.Stub implements "+getClazz().getName());

        // generate the method to match the methods on the remote interface

        final Method[] methods = getClazz().getMethods();

        // getMethods on an interface also returns methods inherited from superinterfaces, so those
        // get stub methods too.
        for( int i=0; i<methods.length; i++ )
        {
            final Method method = methods[i];

            StringWriter sw = new StringWriter();
            // Parameters are named param_0, param_1 and so on; the marshalling statements and the
            // remarshal retry below refer to them by these names.
            sw.write( "public "+GeneratorUtilities.toArrayString(method.getReturnType())+" "+method.getName()+"(" );

            final Class[] parameters = method.getParameterTypes();

            for( int j=0; j<parameters.length; j++ )
            {
                final Class parameter = parameters[j];

                sw.write( GeneratorUtilities.toArrayString(parameter) );
                sw.write( ' ' );
                sw.write( "param_"+j );

                if( j<(parameters.length-1) )
                    sw.write( ',' );
            }

            sw.write(')');

            final Class[] exceptions = method.getExceptionTypes();

            if( exceptions.length>0 )
            {
                sw.write( " throws " );

                for( int j=0; j<exceptions.length; j++ )
                {
                    sw.write( exceptions[j].getName() );

                    if( j<(exceptions.length-1) )
                        sw.write( ',' );
                }
            }

            ss.pp();

            ss.ib( sw.toString() );

            // is starts as null before both try blocks so the finally can pass it to _releaseReply
            // on every path.
            ss.decl( "org.omg.CORBA.portable.InputStream", "is", "null" );

            ss.tryb();

            // The inner try handles application and remarshal exceptions; the outer one maps
            // SystemException and owns the finally.
            ss.tryb();

            // The operation name from NameMapper must equal the key the generated Servant uses in
            // its methods map; the second argument asks for a reply.
            ss.decl( "org.omg.CORBA.portable.OutputStream", "os", "_request(\""+NameMapper.getMethodName(getClazz(),method)+"\",true)" );

            // Write out the request parameters. Note there is no need
            // to special case the first paramter since this is not an
            // "object" invocation.

            for( int j=0; j<parameters.length; j++ )
            {
                final Class parameter = parameters[j];

                // Each argument uses one of three encodings, primitive, remote reference or
                // serializable value, chosen by the same tests the Servant uses when reading.
                if( TypeAssistant.isPrimitive(parameter) ) {
                    ss.stmt( "os.write_"+TypeAssistant.get(parameter)+"(param_"+j+")" );
                    
                } else if( java.rmi.Remote.class.isAssignableFrom(parameter) ) {
                    // A dynamic proxy is not written itself; its invocation handler is written as
                    // the remote object.
                    ss.ifb( "param_"+j+" instanceof java.lang.reflect.Proxy" );
                    ss.stmt( "javax.rmi.CORBA.Util.writeRemoteObject(os, java.lang.reflect.Proxy.getInvocationHandler((java.lang.reflect.Proxy)param_"+j+"))" );
                    ss.elseb();
                    ss.stmt( "javax.rmi.CORBA.Util.writeRemoteObject(os,param_"+j+")" );
                    ss.ob();
                    
                } else {
                    ss.stmt( "com.gallerel.gnippam.ValueHandler.writeValue(os,(java.io.Serializable)param_"+j+")" );
                }
            }

            // The reply stream goes into the outer is so the finally can release it.
            ss.assign( "is", "_invoke(os)" );

            if( method.getReturnType().getName().equals( "void" ) != true )
            {
                if( TypeAssistant.isPrimitive(method.getReturnType()) ) {
                    ss.stmt( "return is.read_"+TypeAssistant.get(method.getReturnType())+"()" );
                    
                } else if( java.rmi.Remote.class.isAssignableFrom(method.getReturnType()) ) {
                    // A remote result arrives as a CORBA object reference and is narrowed to the
                    // declared return type.
                    ss.decl( "org.omg.CORBA.Object", "o", "is.read_Object()" );
                    ss.stmt( "return ("+GeneratorUtilities.toArrayString(method.getReturnType())+")javax.rmi.PortableRemoteObject.narrow(o,"+method.getReturnType().getName()+".class)" );
                    
                } else {
                    // Value results are read with the stub's class loader from Util.
                    ss.stmt( "return ("+GeneratorUtilities.toArrayString(method.getReturnType())+")com.gallerel.gnippam.ValueHandler.readValue(com.gallerel.gnippam.Util.getStubClassLoader(this),is)" );
                }
            }

            // ApplicationException carries an exception the server method threw.
            ss.catchb( "org.omg.CORBA.portable.ApplicationException ae" );

            ss.assign( "is", "ae.getInputStream()" );

            ss.decl( "java.lang.Exception", "thrown", "(java.lang.Exception)com.gallerel.gnippam.ValueHandler.readException(com.gallerel.gnippam.Util.getStubClassLoader(this),is)" );

            // The exception read from the reply is rethrown as the first declared type it is an
            // instance of, tried in declaration order.
            for( int j=0; j<exceptions.length; j++ )
            {
                final Class exception = exceptions[j];

                ss.ifb( "thrown instanceof "+exception.getName() );
                ss.stmt("throw ("+exception.getName()+")thrown" );
                ss.ob();
            }

            // Anything not among the declared exceptions is wrapped in
            // java.rmi.UnexpectedException with an empty message.
            ss.stmt( "throw new java.rmi.UnexpectedException(\"\",thrown)" );

            // On RemarshalException the stub calls the same method again with the same arguments;
            // for String hello(String) this emits return hello(param_0).
            ss.catchb( "org.omg.CORBA.portable.RemarshalException remarshall" );

            sw = new StringWriter();

            if( method.getReturnType().getName().equals("void")!=true )
                sw.write( "return " );

            sw.write( method.getName()+"(" );
            
            for( int j=0; j<parameters.length; j++ )
            {
                sw.write( "param_"+j );

                if( j<(parameters.length-1) )
                    sw.write( ',' );
            }

            sw.write(')');

            ss.stmt( sw.toString() );

            ss.ob();

            ss.catchb( "org.omg.CORBA.SystemException se" );

            // System exceptions are not thrown as they are; Util.mapSystemException supplies what
            // the caller gets.
            ss.stmt( "throw com.gallerel.gnippam.Util.mapSystemException(se)" );
            
            ss.finallyb();

            // Runs on success and on every exception.
            ss.stmt( "_releaseReply(is)" );

            ss.ob();

            ss.ob();
        }

        // non-method methods

        // _is_local()

        ss.ib( "public boolean _is_local()" );

        ss.stmt( "return com.gallerel.corba.rmi.Utility.isLocal(this)" );

        // finish method

        ss.ob();

        // _interfaces information

        ss.pp();

        StringWriter sw = new StringWriter();
        // The class's own id comes first, then one id per inherited remote interface, at any
        // depth; java.rmi.Remote itself has no id. The Servant returns this same array from
        // _all_interfaces.
        sw.write( "\""+getId()+"\"" );

        writeIds( sw, getClazz().getInterfaces() );

        ss.decl( "public static final String", "_interfaces[]", "{"+sw.toString()+"}" );

        ss.pp();

        ss.ib( "public String[] _ids()" );

        ss.stmt( "return _interfaces" );

        // finish method

        ss.ob();

        // finish class

        ss.ob();

        ss.close();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Internal methods
    ///////////////////////////////////////////////////////////////////////////

    static void writeIds( StringWriter sw, Class[] ifc )
    {
        // Walks the interfaces depth first, appending each quoted id not yet present; for an
        // interface extending B and C where B extends C, the ids come out as its own, then B's,
        // then C's, and the second C is skipped.
        for( int i=0; i<ifc.length; i++ )
        {
            // Duplicates are found by searching for the quoted id in all the text written so far,
            // the class's own id included.
            if( ifc[i]!=java.rmi.Remote.class && sw.toString().indexOf( "\""+Util.getId(ifc[i])+"\"" )<0 )
                sw.write( ",\""+Util.getId(ifc[i])+"\"" );
            writeIds( sw, ifc[i].getInterfaces() );
        }
    }
}
