package com.hp.mw.resource;

import com.hp.mw.j2ee.resource.connector.framework.JCXConnectionRequestInfo;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 * Static helpers for bean properties, credentials, console prompts and string coercion; the
 * private constructor prevents instances.
 */
public class ResourceUtils
{
    private ResourceUtils() {}

    /**
     * Returns an array of property descriptors for the bean represented
     * by the object passed to the method.
     *
     * @param obj The object on which to call the method.
     *
     * @return An array of PropertyDescriptor Objects for the specified bean.
     */
    public static PropertyDescriptor[] getBeanProps(Object obj) 
    {
        Class c = obj.getClass();
        PropertyDescriptor[] propDescriptors = null;

        // Any introspection failure is swallowed, so the caller gets null rather than an
        // exception.
        try
        {
	    c = obj.getClass();
            BeanInfo beanInfo = Introspector.getBeanInfo(c);
            propDescriptors = beanInfo.getPropertyDescriptors();
        }
        catch (Exception e) {}

        return propDescriptors;
    }

    /**
     * Sets the property value for the given bean.
     *
     * @param bean The Bean that is to be modified with the given property.
     * @param propName the name of the property to be given a new value
     * @param propValue the new value for the property.
     * @exception ResourceException the bean has no such writable property, the value does not
     * convert to the setter's type, or the setter failed.
     */
    public static void setBeanProperty(Object bean, String propName,
				       Object propValue) throws ResourceException
    {
        Method propMethod = null;

        // Every failure, including an unknown property name, reaches the caller as a
        // ResourceException; a String value is first converted to the setter's parameter type.
        try
        {
	    Class c = bean.getClass();
            BeanInfo beanInfo = Introspector.getBeanInfo(c);
            PropertyDescriptor[] propDescriptors =
		beanInfo.getPropertyDescriptors();

            // The first descriptor whose name matches exactly is used; a read-only property has no
            // write method and is handled like an unknown name.
            for (int i=0; i<propDescriptors.length; i++)
            {
		if (propDescriptors[i].getName().equals(propName))
		{
		    propMethod = propDescriptors[i].getWriteMethod();
		    break;
		}
	    }

	    if (propMethod != null)
	      propMethod.invoke(bean, new Object[] {propValue instanceof String
	          ? coerceStringToType((String) propValue, propMethod.getParameterTypes()[0]) : propValue});
	    else
	      throw new IllegalArgumentException("Property name not found on bean !!!");
        }
        catch (Exception e) {
            throw new ResourceException("Cannot set property '" + propName + "': "
                + (e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException() : e));
        }
    }

    /**
     * Request info takes precedence over the subject, and with both null the result is null.
     * Request info must be a JCXConnectionRequestInfo or the cast fails.
     */
    public static PasswordCredential getPasswordCredential(ManagedConnectionFactory mcf, Subject subject, ConnectionRequestInfo cxRequestInfo) throws ResourceException
    {
      PasswordCredential pc = null;

      if (cxRequestInfo != null)
      {
	// Use cxRequestInfo
	JCXConnectionRequestInfo myinfo = (JCXConnectionRequestInfo) cxRequestInfo;

        pc = new PasswordCredential(myinfo.getUser(), myinfo.getPass());
        pc.setManagedConnectionFactory(mcf);
      }
      else if (subject != null)
      {
	// Get PasswordCredential by looking at PrivateCredentials of subject
        Set creds = subject.getPrivateCredentials(PasswordCredential.class);
        // Takes the first private credential bound to this same factory; credentials for other
        // factories are skipped.
        Iterator iter = creds.iterator();
        while (iter.hasNext() && pc == null)
	{
	  PasswordCredential candidate = (PasswordCredential) iter.next();
          if (candidate != null && candidate.getManagedConnectionFactory().equals(mcf))
            pc = candidate;
        }
        // With a subject but no matching credential the caller gets a SecurityException, not null.
        if (pc == null)
          throw new javax.resource.spi.SecurityException ("No PasswordCredential found");
      }
      
      return pc;
    }

   /**
     * Creates a subject containg the resource information.
     */
    public static Subject getResourceSubject( ManagedConnectionFactory factory, String name, String password ) throws javax.resource.spi.SecurityException
    {
      // The subject pairs a ResourcePrincipal with a credential bound to factory, which is the
      // form getPasswordCredential matches on.
      Subject s = new Subject();

      // Check the inputs
      if( factory == null )
      {
        throw new javax.resource.spi.SecurityException(new StringBuffer().append("Invalid ManagedConnectionFactory: ").append(factory).toString());
      }
      if( name == null )
      {
        throw new javax.resource.spi.SecurityException(new StringBuffer().append("Invalid subject name: ").append(name).toString());
      }

      // Create username/password object.
      PasswordCredential pc = new PasswordCredential( name, password.toCharArray() );
      pc.setManagedConnectionFactory( factory );

      // Add principles and credentials.
      s.getPrincipals().add(new ResourcePrincipal( name ));
      s.getPrivateCredentials().add( pc );

      return s;
    }

    /** 
     * Displays a prompt and returns true if the user enters "y" or returns
     * false otherwise (defaults to "n").
     * @param prompt a String containing the prompt to be displayed.
     * @return true if the user enters y.
     */
    public static boolean getYesNo(String prompt)
    {
	boolean ret = false;
	BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
	String input = null;

	try {
	    System.out.print(prompt);
	    System.out.flush();
	    input = reader.readLine();
	    // Matching ignores case and checks only the first letter, so "Yes" and "y" both give true;
	    // end of input or a read error gives false.
	    if (input != null && input.toLowerCase().startsWith("y")) {
		ret = true;
	    }
	}
	catch (IOException ioe) {
	}

	return ret;
    }

    /** 
     * Displays a prompt and returns the user's response or the 
     * default value.
     * @param prompt a String containing the prompt to be 
     *	     displayed.
     * @param defaultValue A String representing the default
     *	     value if the user enter's no input.
     *
     * @return A String containing the user's input, or the
     * specified default value if the user enters no value.
     */
    public static String prompt( String prompt, String defaultValue )
    {
	BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
	String input = null;

	try {
	    // Shows the default in brackets, e.g. prompt "Port" with default "8080" prints "Port[ 8080
	    // ] ".
	    System.out.print(new StringBuffer().append(prompt).
			     append("[ ").append(defaultValue).
			     append(" ] ").toString());
	    System.out.flush();
	    input = reader.readLine();
	    // An empty line or end of input yields the default; a read error leaves input null, so
	    // null is returned.
	    if( (input == null) || (input.equals("")) ) {
		input = defaultValue;
	    }
	}
	catch (IOException ioe) {
	}

	return input;
    }

    /**
     * Determines the file name for the specified base name, looked up
     * as a resource through the class loader.
     *
     * @param baseName the file's base name, optionally including 
     *                 a resource path.
     *
     * @return the file name, or null if no such resource is found.
     *
     * @exception Exception returned under the following conditions:       
     *
     * {code}
     * - Bad or missing argument
     * {code}
     *
     */
    public static String getURLFileName(String baseName) throws Exception
    {
	URL url;

	// Null and empty names are rejected before any lookup.
	if ((baseName == null) || baseName.length() == 0) {
	    throw new IllegalArgumentException("Bad or missing argument");
	}
	// Resolved through the class loader of ResourceUtils, so only resources visible to that loader
	// are found.
	url = ResourceUtils.class.getClassLoader().getResource(baseName);
	if( url == null )
	{
		return null;
	}
	// getFile returns the URL's path plus any query part, still URL-encoded.
	return url.getFile();
    }

    /**
     * Coerces a String representation of an object to its appropriate
     * type as specified by the parameters.
     *
     *  @param stringVal the string representation of the object in question.
     *  @param paramType the type to coerce the value to.
     *
     *  @return the object.
     *
     *  @exception ResourceException Various possible exceptions.
     */

    public static Object coerceStringToType( String stringVal, Class paramType )
    throws ResourceException
    {
      Object value = stringVal;
      
      // A null string is returned as null whatever the target type.
      if( stringVal == null )
      {
        // Do nothing.
      }
      else
      {
        try
        {
          // Boolean parsing never throws: only "true" in any case gives true, so "yes" gives
          // false.
          if( paramType == boolean.class )
          {
            value = new Boolean( stringVal );
          }
          else if( paramType == byte.class )
          {
            // Malformed or out-of-range numbers, e.g. "300" for byte, throw NumberFormatException,
            // which is turned into a ResourceException below.
            value = new Byte( stringVal );
          }
          else if( paramType == char.class )
          {
            // For char only the first character is kept; an empty string is returned unchanged as
            // a String.
            if( stringVal.length() > 0 )
            {
              value = new Character( stringVal.charAt(0) );
            }
          }
          else if( paramType == double.class )
          {
            value = new Double( stringVal );
          }
          else if( paramType == float.class )
          {
            value = new Float( stringVal );
          }
          else if( paramType == int.class )
          {
            value = new Integer( stringVal );
          }
          else if( paramType == long.class )
          {
            value = new Long( stringVal );
          }
          else if( paramType == short.class )
          {
            value = new Short( stringVal );
          }
          else if( paramType == String.class )
          {
            // Do nothing.
          }
          else
          {
            // Wrapper types such as Integer.class land here, since the checks above match only
            // primitive types.
            try
            {
              // Use the type's constructor taking a single String argument.
              Constructor cons = paramType.getConstructor( new Class[] {String.class} );
              value = cons.newInstance( new Object[] {stringVal} );
            }
            catch( NoSuchMethodException nsme )
            {
              throw new ResourceException( new StringBuffer().append("Cannot convert to argument '").append(stringVal).append("' to type '").append( paramType).append("', no conversion rule.").toString() );
            }
            catch( SecurityException se )
            {
              throw new ResourceException( new StringBuffer().append("Cannot convert to argument '").append(stringVal).append("' to type '").append( paramType).append("', security exception: ").append(se.toString()).append(".").toString() );
            }
            catch( InvocationTargetException ite )
            {
              throw new ResourceException( new StringBuffer().append("Cannot convert to argument '").append(stringVal).append("' to type '").append( paramType).append("', exception invoking constructor: ").append(ite.toString()).append(".").toString() );
            }
          }
        }
        catch( Exception e )
        {
          // Any other failure, including parse errors, becomes a ResourceException naming the
          // value and the target type.
          throw new ResourceException( new StringBuffer().append("Cannot convert to argument '").append(stringVal).append("' to type '").append( paramType).append("', caught exception : ").append(e.toString()).toString() );
        }
      }
      return value;
    }
}
