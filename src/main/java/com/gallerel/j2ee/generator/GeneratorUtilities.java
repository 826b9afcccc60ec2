package com.gallerel.j2ee.generator;

import com.gallerel.common.i18n.ProductException;
import com.gallerel.j2ee.io.SourceCodeStyler;
import com.gallerel.j2ee.msgs.GnippamMessages;

import java.io.StringWriter;
import java.lang.reflect.Method;

/**
 * Utility class for generator functions.
 */
public class GeneratorUtilities
{
  /**
   * Loads the named class.
   * @exception ProductException if the class cannot be found.
   */
  public static Class findClass (final String className)
    throws ProductException
  {
    try
    {
      return Class.forName (className);
    }
    catch (ClassNotFoundException ex)
    {
      throw new ProductException (GnippamMessages.NO_CLASS_FOR_NAME, className);
    }
  }

  /**
   * Returns an array class name representation of the class. This is the
   * same string that would be used in source code. eg. [[LX;
   * returns X[][]
   */
  public static String toArrayString (Class clazz)
  {
    final StringBuffer res = new StringBuffer();
    // Each array level adds "[]" and the element name is put in front at the end: int[][] gives
    // "int[][]", String[] gives "java.lang.String[]".
    while (clazz.isArray())
    {
      res.append ("[]");
      clazz = clazz.getComponentType();
    }
    res.insert (0,clazz.getName());
    return res.toString();
  }

  public static String toReadableString(Method method) {
     StringBuffer res = new StringBuffer(method.getName());
     res.append("(");
     Class[] params = method.getParameterTypes();
     for(int idx = 0; idx < params.length; idx++) {
         if(idx > 0)
             res.append(",");
         String typeName = toArrayString(params[idx]);
         // Removes the 10-character "java.lang." prefix, so foo(java.lang.String[],int) reads
         // foo(String[],int); names in its subpackages keep the rest, e.g. reflect.Method.
         if(typeName.startsWith("java.lang.")) {
            res.append(typeName.substring(10));
         } else {
            res.append(typeName);
         }
     }
     res.append(")");
     return res.toString();
  }






  /**
   * Prints the generated code to the writer which checks that the expression
   * passed to it is not null. It does this by calling com.gallerel.j2ee.util.Assert.isNotNull()
   */
  public static void codeIsNotNull (SourceCodeStyler writer, String s)
  {
    writer.stmt ("com.gallerel.j2ee.util.Assert.isNotNull("+s+")");
  }

  /**
   * Expands the arguments into the string message. The arguments must be of
   * names %1,%2 etc.
   */
  public static String expandArgs (String string, final Object[] args)
  {
    if (args==null) return string;
    int offset;
    // Counting down replaces %10 before %1, which would otherwise match its first two characters.
    // Only the first occurrence of each placeholder is replaced, and the loop stops at the first
    // missing one, so with three arguments and no %3, %2 and %1 stay too. Example: "%1 of %2" with
    // {"3","5"} gives "3 of 5".
    for(int i=args.length; i>0; i--)
    {
      final String placeholder = "%"+i;
      if ((offset=string.indexOf(placeholder))==-1) break;
      string = string.substring(0,offset) + args[i-1] + string.substring(offset+placeholder.length());
    }
    return string;
  }
  /**
   * Expands the arguments into the string message. The arguments must be of
   * names %1,%2 etc.
   */
  public static String expandArgs (String string, Object arg)
  {
    // A null arg is expanded as the text "null", not skipped.
    return expandArgs (string, new Object[]{arg});
  }

  
  /** Get a method declaration */
  public static String getMethodDeclaration(Method method) {
  	StringWriter parameterWriter = new StringWriter();
   	
	// Example result: public int foo(java.lang.String param_0,int[] param_1) throws
	// java.io.IOException. Generated method bodies refer to the param_j names.
	parameterWriter.write ("public "+GeneratorUtilities.toArrayString(method.getReturnType())+" "+method.getName()+"(");
  	Class[] parameters = method.getParameterTypes();
  	for(int j=0; j<parameters.length; j++)
      {
    	final Class param = parameters[j];
    	parameterWriter.write (GeneratorUtilities.toArrayString(param));
    	parameterWriter.write (' ');
    	parameterWriter.write ("param_"+j);
    	if (j<parameters.length-1) parameterWriter.write (',');
      }
    parameterWriter.write (')');
    Class[] throwables = method.getExceptionTypes();
    if(throwables.length > 0) {
    	parameterWriter.write(" throws ");
     for(int j=0; j<throwables.length; j++)
      {
    	parameterWriter.write (throwables[j].getName());
    	if (j<throwables.length-1)
          {
            parameterWriter.write (',');
          }
      }	
  	}
  	return parameterWriter.toString();
  }
}
