package com.gallerel.gnippam.streams;

import com.gallerel.common.i18n.ProductException;
import com.gallerel.gnippam.CodeGenerator;
import com.gallerel.gnippam.NameMapper;
import com.gallerel.gnippam.TypeAssistant;
import com.gallerel.j2ee.generator.GeneratorUtilities;
import com.gallerel.j2ee.io.SourceCodeStyler;
import com.gallerel.j2ee.util.Revision;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Generates the <tt>Servant</tt> class for <tt>java.rmi.Remote</tt>
 * classes or interfaces.
 * <p>
 * For a given interface
 * <tt>com.acme.Hello</tt> the
 * following will be generated :
 * </p>
 * <pre>
 *
 * public abstract class com.acme._Hello_Servant
 * implements org.omg.CORBA.portable.InvokeHandler,com.acme.Hello
 * {
 *     public org.omg.CORBA.portable.OutputStream _invoke(
 *         String operation, org.omg.CORBA.portable.InputStream is, org.omg.CORBA.portable.ResponseHandler handler)
 *     {
 *         java.lang.reflect.Method method = (java.lang.reflect.Method)methods.get(operation);
 *
 *         if( method == null ) throw new org.omg.CORBA.BAD_OPERATION("no such method : "+operation);
 *
 *         try {
 *             return (org.omg.CORBA.portable.OutputStream)method.invoke(this,new Object[] {is,handler});
 *         } catch( java.lang.reflect.InvocationTargetException target ) {
 *             throw target.getTargetException() instanceof org.omg.CORBA.SystemException
 *                 ? (org.omg.CORBA.SystemException)target.getTargetException()
 *                 : new org.omg.CORBA.portable.UnknownException(target.getTargetException());
 *         } catch( IllegalAccessException illegalAccessException ) {
 *             throw new org.omg.CORBA.BAD_OPERATION();
 *         }
 *     }
 *
 *     public org.omg.CORBA.portable.OutputStream com.acme.Hello_hello(org.omg.CORBA.portable.InputStream is, org.omg.CORBA.portable.ResponseHandler handler)
 *     {
 *         final String param0 = (java.lang.String)is.read_string();
 *         final String r = hello( param0 );
 *         final org.omg.CORBA.portable.OutputStream os = handler.createReply();
 *         os.write_string( r );
 *         return os;
 *     }
 *
 *     public org.omg.CORBA.portable.OutputStream getStubCodebase(
 *         org.omg.CORBA.portable.InputStream is, org.omg.CORBA.portable.ResponseHandler handler)
 *     {
 *         return com.gallerel.gnippam.Util.getStubCodebase( getClass(), is, handler );
 *     }
 *
 *     // Table of methods
 *     static java.util.Map methods = new java.util.HashMap();
 *     static Class[] parameters = {org.omg.CORBA.portable.InputStream.class,org.omg.CORBA.portable.ResponseHandler.class};
 *     static
 *     {
 *         try {
 *             methods.put( "_hello", com.acme._Hello_Servant.class.getDeclaredMethod( "_hello", parameters ) );
 *
 *         } catch( NoSuchMethodException nsme ) {
 *             // should never happen
 *             throw new org.omg.CORBA.BAD_OPERATION( nsme.toString() );
 *         }
 *     }
 *
 *     public org.omg.CORBA.Object _this()
 *     {
 *         return (org.omg.CORBA.Object)javax.rmi.PortableRemoteObject.narrow(_this_object(), com.acme.Hello.class);
 *     }
 *
 *     public org.omg.CORBA.Object _this(org.omg.CORBA.ORB orb) {
 *         return (org.omg.CORBA.Object)javax.rmi.PortableRemoteObject.narrow(_this_object(orb), com.acme.Hello.class);
 *     }
 * }
 * // This is not the real code since there are methods
 * // from java.lang.Object such as toString() and equals()
 * </pre>
 *
 *
 * @see java.rmi.Remote
 *
 */
public class Servant
extends CodeGenerator
{
    ///////////////////////////////////////////////////////////////////////////

    public String getRevision( )
    {
        return Revision.getVersion( "$Revision: 1.14.2.2 $" );
    }

    /**
     * Returns unqualified class name for servant.
     */
    public String getClassName( )
    throws ProductException
    {
        return createClassName( "_", "_Servant" );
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

        // The generated servant is abstract. The per-method wrappers below call the interface's
        // business methods, which a subclass supplies.
        ss.ib( "public abstract class " + getClassName()
                + " extends org.omg.PortableServer.Servant implements org.omg.CORBA.portable.InvokeHandler,"
                + getClazz().getName() );

        ss.pp();

        ss.ib( "public String[] _all_interfaces(org.omg.PortableServer.POA poa,byte[] objectId)" );
        // Ids come from the stub's _interfaces array, so servant and stub report the same list.
        ss.stmt( "return " + getCodeGeneratorManager().getCodeGenerator("stub").getFullyQualifiedClassName() + "._interfaces" );
        ss.ob();

        ss.pp();

        ss.ib( "public org.omg.CORBA.portable.OutputStream _invoke(String operation,org.omg.CORBA.portable.InputStream is,org.omg.CORBA.portable.ResponseHandler handler)" );

        // The operation name is the key in the static methods table. The Stub sends NameMapper
        // names, which match the keys registered below.
        ss.decl( "java.lang.reflect.Method", "method", "(java.lang.reflect.Method)methods.get(operation)" );

        ss.ifb( "method == null" );
        ss.stmt( "throw new org.omg.CORBA.BAD_OPERATION(\"no such method : \"+operation)" );
        ss.ob();

        ss.tryb();
        // Every wrapper takes exactly (is, handler). This matches the parameters array used to
        // look it up in the static block.
        ss.stmt( "return (org.omg.CORBA.portable.OutputStream)method.invoke(this,new Object[] {is,handler})");
        ss.catchb( "java.lang.reflect.InvocationTargetException target" );
        // System exceptions pass on; any other one goes to the client wrapped in UnknownException.
        ss.stmt( "throw target.getTargetException() instanceof org.omg.CORBA.SystemException ? (org.omg.CORBA.SystemException)target.getTargetException() : new org.omg.CORBA.portable.UnknownException(target.getTargetException())" );
        ss.catchb( "java.lang.IllegalAccessException access" );
        ss.stmt( "throw new org.omg.CORBA.BAD_OPERATION()" );
        ss.ob();

        ss.ob();

        // The same getMethods() array drives both the wrappers here and the table entries in the
        // static block, so names and entries stay in step.
        final Method[] methods = getClazz().getMethods();

        for( int i=0; i<methods.length; i++ )
        {
            final Method method = methods[ i ];

            ss.pp();

            // The wrapper name must equal the table key and the getDeclaredMethod name below; all
            // three come from NameMapper.getMethodName.
            ss.ib( "public org.omg.CORBA.portable.OutputStream "
                    + NameMapper.getMethodName( getClazz(), method )
                    + "(org.omg.CORBA.portable.InputStream is,org.omg.CORBA.portable.ResponseHandler handler)" );

            StringWriter arguments = new StringWriter();

            // parameters

            final Class[] parameters = method.getParameterTypes();

            for( int j=0; j<parameters.length; j++ )
            {
                final Class parameter = parameters[j];

                // Three decoding cases in parameter order: primitives by typed read_,
                // java.rmi.Remote types by read_Object then narrow, and everything else as a
                // value. The Stub writes them with the same three cases in the same order.
                if( TypeAssistant.isPrimitive(parameter) ) {
                    ss.decl( GeneratorUtilities.toArrayString(parameter),"param_"+j,"is.read_"+TypeAssistant.get(parameter)+"()" );
                    
                } else if( java.rmi.Remote.class.isAssignableFrom(parameter) ) { 
                    ss.decl( GeneratorUtilities.toArrayString(parameter),
                                "param_"+j,
                                "("+GeneratorUtilities.toArrayString(parameter)+")javax.rmi.PortableRemoteObject.narrow(is.read_Object(),"+GeneratorUtilities.toArrayString(parameter)+".class)" );
                    
                } else {
                    ss.decl( GeneratorUtilities.toArrayString(parameter),
                                "param_"+j,
                                "("+GeneratorUtilities.toArrayString(parameter)+")com.gallerel.gnippam.ValueHandler.readValue(is)" );
                }
                
                // This builds the call's argument list. For example, two parameters give
                // "param_0,param_1".
                arguments.write( "param_"+j );

                if( j<(parameters.length-1) )
                    arguments.write(',');
            }

            ss.decl( "org.omg.CORBA.portable.OutputStream", "os" );

            // If the server method throws exceptions, surround the
            // call to the server method with a try/catch. Put the
            // results in the reply stream, or put the exception in
            // the except stream.

            final Class[] exceptions = method.getExceptionTypes();

            // A try is emitted only when exceptions are declared. With none declared there is
            // nothing to catch, and javac rejects catching a checked exception the call cannot
            // throw.
            if( exceptions.length>0 )
                ss.tryb();

            final String invocation = method.getName()+ "(" + arguments.toString() + ")";
            
            // Class.getName() of void.class is "void".
            if( method.getReturnType().getName().equals( "void" ) ) {
                ss.stmt( invocation );
                // The reply stream is created only after the call returns. A declared exception
                // then gets an exception reply instead of a half-built normal one.
                ss.assign( "os", "handler.createReply()" );
                
            } else {
                ss.decl( GeneratorUtilities.toArrayString(method.getReturnType()), "r", invocation );

                ss.assign( "os", "handler.createReply()" );

                if( TypeAssistant.isPrimitive(method.getReturnType()) ) {
                    ss.stmt( "os.write_"+TypeAssistant.get(method.getReturnType())+"(r)" );
                    
                } else if( java.rmi.Remote.class.isAssignableFrom(method.getReturnType()) ) {
                    ss.stmt( "javax.rmi.CORBA.Util.writeRemoteObject(os,r)" );
                    
                } else {
                    // Non-primitive, non-remote results must be Serializable at runtime, or the
                    // generated cast throws ClassCastException.
                    ss.stmt( "com.gallerel.gnippam.ValueHandler.writeValue(os,(java.io.Serializable)r)" );
                }
            }

            ss.stmt( "return os" );

            // Arrange catch blocks of exceptions from the most specific
            // to the most general, to avoid compiler problems.

            if( exceptions.length>0 ) {
                // Subclass catches must precede superclass catches, because javac rejects a catch
                // already covered by an earlier one. For example, IOException declared before
                // FileNotFoundException is emitted after it.
                Arrays.sort( exceptions, new ExceptionComparator() );

                for( int j=0; j<exceptions.length; j++ ) {
                    final Class exception = exceptions[j];

                    ss.catchb( exception.getName()+" ex"+j );

                    // Each declared exception is turned into an exception reply carrying the
                    // exception value.
                    ss.assign( "os", "handler.createExceptionReply()" );

                    ss.stmt( "com.gallerel.gnippam.ValueHandler.writeException(os,ex"+j+")");

                    ss.stmt( "return os" );
                }

                ss.ob();
            }

            ss.ob();
        }

        ss.ib( "public org.omg.CORBA.portable.OutputStream getStubCodebase(org.omg.CORBA.portable.InputStream is,org.omg.CORBA.portable.ResponseHandler handler)" );
        ss.stmt( "return com.gallerel.gnippam.Util.getStubCodebase(getClass(), is, handler)" );
        ss.ob();

        //
        // Determine the methods before we start and then store
        // references to them in a static block. This avoids going
        // through the reflection API every time we need a method for
        // _invoke.
        //

        ss.pp();

        // The table is filled once when the class loads, so _invoke does a map lookup instead of a
        // reflection search per call.
        ss.decl( "static java.util.Map", "methods", "new java.util.HashMap()" );

        ss.pp();

        ss.staticb();
        ss.decl( "Class[]", "parameters", "{org.omg.CORBA.portable.InputStream.class, org.omg.CORBA.portable.ResponseHandler.class}" );

        ss.pp();

        if( methods.length>0 ) {
            ss.tryb();

            for( int i=0; i<methods.length; i++ ) {
                final Method method = methods[ i ];

                // Key and looked-up name are the same mapped name. getDeclaredMethod finds the
                // public wrapper declared on this generated class.
                ss.stmt( "methods.put(\""+NameMapper.getMethodName(getClazz(),method)+"\","+getClassName()+".class.getDeclaredMethod(\""+NameMapper.getMethodName(getClazz(),method)+"\",parameters))" );
            }

            // getStubCodebase is dispatched through the table like any other operation.
            ss.stmt( "methods.put(\"getStubCodebase\","+getClassName()+".class.getDeclaredMethod(\"getStubCodebase\",parameters))" );

            // A missing wrapper becomes BAD_OPERATION thrown during class initialisation, which
            // the JVM reports as ExceptionInInitializerError.
            ss.catchb( "java.lang.NoSuchMethodException nosuch" );
            ss.stmt( "throw new org.omg.CORBA.BAD_OPERATION(nosuch.toString())" );
            ss.ob();
        }

        ss.ob();

        // _this() methods.

        ss.pp();
        ss.ib( "public org.omg.CORBA.Object _this()" );
        // Both _this variants narrow the servant's object reference to the remote interface type.
        ss.stmt( "return (org.omg.CORBA.Object)javax.rmi.PortableRemoteObject.narrow(_this_object(),"+getClazz().getName()+".class)" );
        ss.ob();

        ss.pp();
        ss.ib( "public org.omg.CORBA.Object _this(org.omg.CORBA.ORB orb)" );
        ss.stmt( "return (org.omg.CORBA.Object)javax.rmi.PortableRemoteObject.narrow(_this_object(orb),"+getClazz().getName()+".class)" );
        ss.ob();

        ss.pp();
        ss.ob();

        ss.close();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Internal classes
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Comparator for arranging exceptions from *most*-specific to
     * *most*-general.
     */
    protected class ExceptionComparator
    implements Comparator {
        /**
         * Returns 1 when c1 is a superclass of c2, sorting the more general type after the more
         * specific one. Equal classes compare as 0; any other pair compares by the number of
         * superclasses, more first, which puts every subclass before its superclasses.
         */
        public int compare( Object o1, Object o2 ) {
            Class c1 = (Class)o1;
            Class c2 = (Class)o2;

            if( c1.equals(c2) ) {
                return 0;

            } else {

                if( c1.isAssignableFrom(c2) )
                    return 1;

                return depth(c2) - depth(c1);
            }
        }

        private int depth( Class c ) {
            int depth = 0;
            while( (c = c.getSuperclass()) != null )
                depth++;
            return depth;
        }
    }
}
