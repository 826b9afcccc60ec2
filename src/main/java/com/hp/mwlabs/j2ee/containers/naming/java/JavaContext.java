/*
 * Keeps the bindings in a Hashtable keyed by each name's string form. Name overloads delegate to
 * the String ones through toString, and lookupLink is the same as lookup. Every bind, rename, list
 * and subcontext operation throws OperationNotSupportedException. A separate environment table,
 * changed through addToEnvironment and removeFromEnvironment, is passed to object factories.
 */
package com.hp.mwlabs.j2ee.containers.naming.java;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;


/**
 * The java: context of one component. Its container binds the entries with privateBind; the
 * component only looks them up. A bound Reference is turned into its object on each lookup.
 */
public class JavaContext implements Context {
   /**
    * Lookup does no parsing, so a name must match the bound string exactly; for example
    * java:comp/env/ejb/Calc does not match env/ejb/Calc.
    */
   private Hashtable m_bindings = new Hashtable();
   /**
    * Starts empty and is passed to NamingManager on each Reference lookup.
    */
   private Hashtable m_environment = new Hashtable();

   /**
    * Hashtable.put throws NullPointerException for a null name or object; binding the same name
    * again replaces the earlier object.
    */
   public void privateBind(String name,Object obj) {
      m_bindings.put(name,obj);
   }

   public void privateBind(Name name,Object obj) {
      privateBind(name.toString(),obj);
   }

   /**
    * Each call makes a new parser that returns a CompositeName. lookup uses it to hand the parsed
    * name to NamingManager.
    */
   public NameParser createNameParser() {
      return new NameParser() {
         public Name parse(String name) throws NamingException {
            return new CompositeName(name);
         }
      };
   }

   public Object lookup(String name) throws NamingException {
      Object obj = m_bindings.get(name);
      // Null values cannot be stored, so null here means only that the name was never bound.
      if(obj == null) {
         throw new NameNotFoundException(name);
      }
      if(!(obj instanceof Reference)) {
         return obj;
      }
      Object result = null;
      try {
         // The Reference is resolved again on every lookup, receiving the parsed name, this
         // context and the environment.
         result = NamingManager.getObjectInstance(obj,createNameParser().parse(name),this,m_environment);
      } catch (NamingException e) {
         // A NamingException passes through unchanged; any other exception is wrapped, with the
         // name as message and the original as root cause.
         throw e;
      } catch (Exception e) {
         NamingException ne = new NamingException(name);
         ne.setRootCause(e);
         throw ne;
      }
      // A null result from the resolution is reported as not found, naming the entry in the
      // message.
      if(result == null) {
         throw new NameNotFoundException("No resource for " + name);
      }
      return result;
   }

   public Object lookup(Name name) throws NamingException {
      return lookup(name.toString());
   }

   public Object lookupLink(String name) throws NamingException {
      return lookup(name);
   }

   public Object lookupLink(Name name) throws NamingException {
      return lookup(name);
   }

   public NameParser getNameParser(String name) {
      return createNameParser();
   }

   public NameParser getNameParser(Name name) {
      return createNameParser();
   }

   /**
    * The prefix is cloned so the caller's Name is left unchanged; for example, prefix a/b and name
    * c give a/b/c.
    */
   public Name composeName(Name name,Name prefix) throws NamingException {
      return ((Name)prefix.clone()).addAll(name);
   }

   public String composeName(String name,String prefix) throws NamingException {
      return composeName(new CompositeName(name),new CompositeName(prefix)).toString();
   }

   public Object addToEnvironment(String propName,Object propVal) {
      return m_environment.put(propName,propVal);
   }

   public Object removeFromEnvironment(String propName) {
      return m_environment.remove(propName);
   }

   /**
    * Returns a clone, so changing the returned table leaves this context's environment as it was.
    */
   public Hashtable getEnvironment() {
      return (Hashtable)m_environment.clone();
   }

   /**
    * Does nothing: the bindings stay usable after close.
    */
   public void close() {
   }

   /**
    * Always java:, whatever is bound.
    */
   public String getNameInNamespace() {
      return "java:";
   }

   // The component's context is read-only: only its container binds, through privateBind.
   public void bind(Name name,Object obj) throws NamingException {
      throw new OperationNotSupportedException();
   }

   public void bind(String name,Object obj) throws NamingException {
      throw new OperationNotSupportedException();
   }

   public void rebind(Name name,Object obj) throws NamingException {
      throw new OperationNotSupportedException();
   }

   public void rebind(String name,Object obj) throws NamingException {
      throw new OperationNotSupportedException();
   }

   public void unbind(Name name) throws NamingException {
      throw new OperationNotSupportedException();
   }

   public void unbind(String name) throws NamingException {
      throw new OperationNotSupportedException();
   }

   public void rename(Name oldName,Name newName) throws NamingException {
      throw new OperationNotSupportedException();
   }

   public void rename(String oldName,String newName) throws NamingException {
      throw new OperationNotSupportedException();
   }

   public NamingEnumeration list(Name name) throws NamingException {
      throw new OperationNotSupportedException();
   }

   public NamingEnumeration list(String name) throws NamingException {
      throw new OperationNotSupportedException();
   }

   public NamingEnumeration listBindings(Name name) throws NamingException {
      throw new OperationNotSupportedException();
   }

   public NamingEnumeration listBindings(String name) throws NamingException {
      throw new OperationNotSupportedException();
   }

   public void destroySubcontext(Name name) throws NamingException {
      throw new OperationNotSupportedException();
   }

   public void destroySubcontext(String name) throws NamingException {
      throw new OperationNotSupportedException();
   }

   public Context createSubcontext(Name name) throws NamingException {
      throw new OperationNotSupportedException();
   }

   public Context createSubcontext(String name) throws NamingException {
      throw new OperationNotSupportedException();
   }
}
