/*
 * Writes the Java source of a CORBA tie class for the class returned by getClazz(), emitting it
 * line by line through the shared SourceCodeStyler. The generated class extends the class produced
 * by the "servant" generator and implements javax.rmi.CORBA.Tie. It keeps the target as a plain
 * Object and forwards each remote method to it by reflection. generate() validates the class,
 * writes the package, then the fixed members, then one forwarding method per public method, and
 * finally closes the class block and the styler.
 */
package com.gallerel.gnippam.streams;

import com.gallerel.common.i18n.ProductException;
import com.gallerel.gnippam.CodeGenerator;
import com.gallerel.j2ee.generator.GeneratorUtilities;
import com.gallerel.j2ee.io.SourceCodeStyler;
import com.gallerel.j2ee.util.Revision;
import com.gallerel.j2ee.util.Text;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;

public class Tie extends CodeGenerator
{
  public String getRevision()
  {
    return Revision.getVersion("$Revision: 1.11 $");
  }


  public String getClassName ()
    throws ProductException
  {
    return createClassName ("_", "_Tie");
  }


  public void generate()
    throws
      IOException,
      ProductException
  {
    validate (getClazz());
    final SourceCodeStyler styler = getSourceCodeStyler();

    doPackage();

    // The generated code calls super._default_POA(), _this(), _poa() and _orb() without declaring
    // them, so these must come from the servant superclass named here.
    styler.ib ("public class "+getClassName()+ " extends "+getCodeGeneratorManager().getCodeGenerator("servant").getFullyQualifiedClassName()+" implements  javax.rmi.CORBA.Tie");
    styler.pp();
    styler.decl ("java.lang.Object", "delegate");
    styler.decl ("org.omg.PortableServer.POA", "poa");
    styler.decl ("org.omg.CORBA.ORB", "orb");
    styler.pp();
    styler.ib ("public "+getClassName()+"()");
    styler.ob();
    styler.pp();
    styler.ib ("public "+getClassName()+"(java.lang.Object delegate)");
    styler.assign ("this.delegate", "delegate");
    styler.ob();
    styler.pp();
    styler.ib ("public "+getClassName()+"(java.lang.Object delegate,org.omg.PortableServer.POA poa)");
    styler.assign ("this.delegate", "delegate");
    styler.assign ("this.poa", "poa");
    styler.ob();
    styler.pp();
    styler.ib ("public void _delegate(java.lang.Object delegate)");
    styler.assign ("this.delegate", "delegate");
    styler.ob();
    styler.pp();
    styler.ib ("public java.lang.Object _delegate()");
    styler.stmt ("return this.delegate");
    styler.ob();
    styler.pp();
    styler.ib ("public void _poa(org.omg.PortableServer.POA poa)");
    styler.assign ("this.poa", "poa");
    styler.ob();
    styler.pp();
    styler.ib ("public org.omg.PortableServer.POA _default_POA()");
    // A POA passed to the constructor or to _poa(POA) takes precedence; with none set, the
    // inherited default is returned.
    styler.ifb ("poa==null");
    styler.stmt ("return super._default_POA()");
    styler.elseb();
    styler.stmt ("return poa");
    styler.ob();
    styler.ob();
    styler.ib ("public org.omg.CORBA.Object thisObject()");
    // The catch block is empty, so if servant_to_reference fails for any reason the method falls
    // through to returning _this().
    styler.tryb ();
    styler.stmt ("return _poa().servant_to_reference(this)");
    styler.catchb ("Exception ex");
    styler.ob();
    styler.stmt ("return (org.omg.CORBA.Object)_this()");
    styler.ob();

    styler.pp();
    styler.ib ("public void deactivate()");
    styler.ob();
    styler.pp();
    styler.ib ("public org.omg.CORBA.ORB orb()");
    styler.stmt ("return _orb()");
    styler.ob();
    styler.pp();
    styler.ib ("public void orb(org.omg.CORBA.ORB the_orb)");
    // The ORB must be an org.omg.CORBA_2_3.ORB, otherwise the generated cast throws
    // ClassCastException.
    styler.stmt ("((org.omg.CORBA_2_3.ORB)the_orb).set_delegate(this)");
    styler.ob();
    styler.pp();
    styler.ib ("public void setTarget(java.rmi.Remote obj)");
    styler.stmt ("_delegate(obj)");
    styler.ob();
    styler.pp();
    styler.ib ("public java.rmi.Remote getTarget()");
    styler.stmt ("return (java.rmi.Remote)_delegate()");
    styler.ob();
    styler.pp();

    // getMethods returns public methods only, inherited ones included, so each of them gets a
    // forwarding method in the tie.
    final Method[] methods = getClazz().getMethods();
    for(int i=0; i< methods.length; i++)
    {
      final Method method = methods[i];
      final Class[] parameters = method.getParameterTypes();

      styler.pp();
      StringWriter parameterWriter = new StringWriter();

      styler.ib (GeneratorUtilities.getMethodDeclaration(method));

      // Builds the parameter type list in source form; for (int, String[]) this yields
      // {int.class,java.lang.String[].class}.
      for(int j=0; j<parameters.length; j++)
      {
        parameterWriter.write (GeneratorUtilities.toArrayString(parameters[j])+".class");
        if (j<parameters.length-1) parameterWriter.write (',');
      }
      styler.decl ("Class[]","parameters","{"+parameterWriter.toString()+"}");

      styler.tryb();
      // The method is looked up on the delegate's runtime class by name and exact parameter types,
      // so the delegate must have a public method with the same signature.
      styler.decl ("java.lang.reflect.Method","method", "delegate.getClass().getMethod(\""+method.getName()+"\",parameters)");
      parameterWriter = new StringWriter();
      // Arguments are named param_0, param_1 and so on, matching getMethodDeclaration. Primitives
      // are wrapped for Method.invoke: int becomes new Integer(param_0), char becomes new
      // Character(param_0), and long becomes new Long(param_0) through capitalization.
      for(int j=0; j<parameters.length; j++)
      {
        final Class param = parameters[j];
        if (param.isPrimitive())
        {
          parameterWriter.write ("new ");
          if (param.getName().equals("int"))
          {
            parameterWriter.write("Integer");
          }
          else
          {
           if (param.getName().equals("char"))
           {
             parameterWriter.write("Character");
           }
           else
           {
             parameterWriter.write(Text.capitalize(param.getName()));
           }
         }
         parameterWriter.write ("(param_"+j+")");
        }
        else
        {
          parameterWriter.write ("param_"+j);
        }
        if (j<parameters.length-1) parameterWriter.write (',');
      }
      styler.decl ("Object[]", "params", "{"+parameterWriter.toString()+"}");
      // For void methods the invoke result is ignored.
      if (method.getReturnType().getName().equals("void"))
      {
        styler.stmt ("method.invoke(delegate,params)");
      }
      else if (method.getReturnType().isPrimitive())
      {
        String valueExpr = null;
        if (method.getReturnType().getName().equals("int"))
        {
          valueExpr = "Integer";
        }
        else if (method.getReturnType().getName().equals("char"))
        {
          valueExpr = "Character";
        }
        else if (method.getReturnType().isArray())
        {
          if (method.getReturnType().getName().equals("int"))
          {
            valueExpr = "Integer";
          }
          else if (method.getReturnType().getName().equals("char"))
          {
            valueExpr = "Character";
          }
          else
          {
            valueExpr = Text.capitalize(method.getReturnType().getName());
          }
          Class c = method.getReturnType();
          while (c.isArray())
          {
            valueExpr += "[]";
            c = c.getComponentType();
          }
        }
        else
        {
          valueExpr = Text.capitalize(method.getReturnType().getName());
        }
        // Class.toString of a primitive is its bare name, so a long return type yields return
        // ((Long)method.invoke(delegate,params)).longValue().
        styler.stmt ("return (("+valueExpr+")method.invoke(delegate,params))."+method.getReturnType()+"Value()");
      }
      else
      {
        // Reference and array results are cast to their source-form type, for example
        // (java.lang.String[]).
        styler.stmt ("return ("+GeneratorUtilities.toArrayString(method.getReturnType())+")method.invoke(delegate,params)");
      }
      styler.catchb ("java.lang.reflect.InvocationTargetException invocation");
      {
        // Declared exceptions that are not RemoteExceptions are rethrown unchanged
        final Class[] exceptions = method.getExceptionTypes();
        for(int j=0; j<exceptions.length; j++)
        {
          // RemoteException subtypes are skipped here because the statement after the loop
          // rethrows them.
          if (!java.rmi.RemoteException.class.isAssignableFrom (exceptions[j]))
          {
            styler.ifb ("invocation.getTargetException() instanceof "+exceptions[j].getName());
            styler.stmt ("throw ("+exceptions[j].getName()+")invocation.getTargetException()");
            styler.ob();
          }
        }
      }
      // Anything not rethrown above leaves the generated method as a RemoteException, either the
      // original one or a new one wrapping the target exception with an empty message.
      styler.stmt ("if(invocation.getTargetException() instanceof java.rmi.RemoteException) throw (java.rmi.RemoteException)invocation.getTargetException(); else throw new java.rmi.RemoteException(\"\",invocation.getTargetException())");

      // This catch must be written before the one for Exception, since a narrower catch placed
      // after a broader one does not compile in the generated source.
      styler.catchb ("RuntimeException rt");
      {
        styler.stmt ("throw new java.rmi.RemoteException(\"\",rt)");
      }

      // This catch covers reflective failures such as NoSuchMethodException or
      // IllegalAccessException. Those are wrapped in a RemoteException, while a RemoteException is
      // rethrown unchanged.
      styler.catchb ("Exception thrown");
      styler.stmt ("if(thrown instanceof java.rmi.RemoteException) throw (java.rmi.RemoteException)thrown; else throw new java.rmi.RemoteException(\"\",thrown)");
      styler.ob();

      styler.ob(); // End of method
    }


    styler.ob();  //End of class
    // Closing the styler ends the output, so no further styler calls can follow.
    styler.close();
  }
}
