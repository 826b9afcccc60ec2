/*
 * Generates Java source for a helper class with a private id() that returns the repository id and
 * a static narrow that converts a CORBA object reference to the remote interface. narrow tries
 * cheap local checks first and only then queries the object itself. In that last step it builds an
 * instance of the class produced by the generator registered as "stub", so that generator must be
 * available from the same manager.
 */
package com.gallerel.gnippam.streams;

import com.gallerel.common.i18n.ProductException;
import com.gallerel.gnippam.CodeGenerator;
import com.gallerel.j2ee.io.SourceCodeStyler;
import com.gallerel.j2ee.util.Revision;

import java.io.IOException;

/**
 * Generates a <emph>narrow()</emph> method to cast a <tt>org.omg.CORBA.Object</tt> to the server's
 * interface.
 *
 */
public class Helper
extends CodeGenerator
{
    ///////////////////////////////////////////////////////////////////////////


    public String getRevision( )
    {
        return Revision.getVersion( "$Revision: 1.2 $" );
    }

    /**
     * Returns unqualified class name for helper.
     */
    public String getClassName( )
    throws ProductException
    {
        return createClassName( "", "Helper" );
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

        ss.ib( "public class " + getClassName() );

        ss.pp();
        
        ss.ib( "private static String id()" );
        ss.stmt( "return \"" + getId() + "\"" );
        ss.ob();

        ss.pp();

        ss.ib( "public static " + getClazz().getName() + " narrow(org.omg.CORBA.Object obj) throws org.omg.CORBA.BAD_PARAM" );

        ss.ifb( "obj==null" );
        ss.stmt( "return null" );
        ss.ob();

        ss.ifb( "obj instanceof " + getCodeGeneratorManager().getCodeGenerator( "stub" ).getFullyQualifiedClassName() );
        ss.stmt( "return (" + getCodeGeneratorManager().getCodeGenerator( "stub" ).getFullyQualifiedClassName() + ")obj" );
        ss.ob();

        // This branch tests the runtime class with isAssignableFrom, so a local implementation of
        // the interface that is not a stub is simply cast.
        ss.ifb( getClazz().getName()+".class.isAssignableFrom(obj.getClass())" );
        ss.stmt( "return ("+getClazz().getName()+")obj" );
        ss.ob();

        ss.ifb( "obj instanceof org.omg.CORBA.portable.ObjectImpl" );

        ss.decl( "org.omg.CORBA.portable.ObjectImpl", "oi", "(org.omg.CORBA.portable.ObjectImpl)obj" );

        ss.decl( "String[]", "ids", "oi._ids()" );

        ss.ib( "for(int i=0;i<ids.length;i++)" );
        ss.ob();

        ss.ob();

        // _is_a is given the repository id from id(); on success a new stub takes over obj's
        // delegate, so both refer to the same remote object.
        ss.ifb( "obj._is_a(id())" );
        ss.decl( getCodeGeneratorManager().getCodeGenerator( "stub" ).getFullyQualifiedClassName(), "ref", "new " + getCodeGeneratorManager().getCodeGenerator( "stub" ).getFullyQualifiedClassName() + "()" );
        ss.stmt( "ref._set_delegate(((org.omg.CORBA.portable.ObjectImpl)obj)._get_delegate())" );
        ss.stmt( "return ref" );
        ss.ob();

        // Reached only when no check above returned, so a reference of any other type raises
        // BAD_PARAM.
        ss.stmt( "throw new org.omg.CORBA.BAD_PARAM()" );
        
        ss.ob();

        ss.ob();

        ss.close();
    }
}
