/*
 * Forwards every JNDI Context operation to one delegate context that CNCtxFactory builds from the
 * environment when the object is constructed. Each operation that takes a name first passes it
 * through getContextName, which returns it unchanged here and which subclasses override to rewrite
 * names before the CORBA naming service sees them. composeName, the environment calls, close and
 * getNameInNamespace bypass that mapping and pass straight through. There is one String and one
 * Name overload of each operation, and each overload goes through the getContextName overload of
 * the same type.
 */
package com.hp.mwlabs.j2ee.corba.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.glassfish.jndi.cosnaming.CNCtxFactory;

/**
 * The JNDI context over CORBA naming that COSNamingContextFactory gives. The served ORB's JNDI
 * CosNaming provider does the work: the provider URL (java.naming.provider.url) names the root
 * naming context, for example corbaloc:iiop:1.2@localhost:2809/MyApp, and java.naming.corba.orb
 * may hand in the ORB to use.
 */
public class COSNamingSPIContext implements Context {

    /**
     * The delegate that does all the naming work and holds the environment; it is assigned only in
     * the constructor.
     */
    private Context m_context;

    public COSNamingSPIContext(Hashtable environment) throws NamingException {
        // A NamingException from the factory propagates out of the constructor, so no instance
        // exists without a delegate.
        m_context = new CNCtxFactory().getInitialContext(environment);
    }

    /**
     * The name that the CORBA naming context resolves: here the name as given.
     */
    protected String getContextName(String name) throws NamingException {
        return name;
    }

    /**
     * The Name counterpart of the String hook; a subclass must override both, because String calls
     * and Name calls reach different overloads. COSNamingURLSPIContext, for example, turns
     * java:ejb/Calc into ejb/Calc in both forms.
     */
    protected Name getContextName(Name name) throws NamingException {
        return name;
    }

    public Object lookup(Name name) throws NamingException {
        return m_context.lookup(getContextName(name));
    }

    public Object lookup(String name) throws NamingException {
        return m_context.lookup(getContextName(name));
    }

    public void bind(Name name, Object obj) throws NamingException {
        m_context.bind(getContextName(name), obj);
    }

    public void bind(String name, Object obj) throws NamingException {
        m_context.bind(getContextName(name), obj);
    }

    public void rebind(Name name, Object obj) throws NamingException {
        m_context.rebind(getContextName(name), obj);
    }

    public void rebind(String name, Object obj) throws NamingException {
        m_context.rebind(getContextName(name), obj);
    }

    public void unbind(Name name) throws NamingException {
        m_context.unbind(getContextName(name));
    }

    public void unbind(String name) throws NamingException {
        m_context.unbind(getContextName(name));
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        // Each name is mapped on its own, so both the old and the new name lose any prefix a
        // subclass strips.
        m_context.rename(getContextName(oldName), getContextName(newName));
    }

    public void rename(String oldName, String newName) throws NamingException {
        m_context.rename(getContextName(oldName), getContextName(newName));
    }

    public NamingEnumeration list(Name name) throws NamingException {
        return m_context.list(getContextName(name));
    }

    public NamingEnumeration list(String name) throws NamingException {
        return m_context.list(getContextName(name));
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        return m_context.listBindings(getContextName(name));
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        return m_context.listBindings(getContextName(name));
    }

    public void destroySubcontext(Name name) throws NamingException {
        m_context.destroySubcontext(getContextName(name));
    }

    public void destroySubcontext(String name) throws NamingException {
        m_context.destroySubcontext(getContextName(name));
    }

    public Context createSubcontext(Name name) throws NamingException {
        return m_context.createSubcontext(getContextName(name));
    }

    public Context createSubcontext(String name) throws NamingException {
        return m_context.createSubcontext(getContextName(name));
    }

    public Object lookupLink(Name name) throws NamingException {
        return m_context.lookupLink(getContextName(name));
    }

    public Object lookupLink(String name) throws NamingException {
        return m_context.lookupLink(getContextName(name));
    }

    public NameParser getNameParser(Name name) throws NamingException {
        // The name is mapped here too, so a subclass's prefix does not reach the parser lookup.
        return m_context.getNameParser(getContextName(name));
    }

    public NameParser getNameParser(String name) throws NamingException {
        return m_context.getNameParser(getContextName(name));
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        // Neither argument goes through getContextName, so names are composed exactly as given,
        // prefix included.
        return m_context.composeName(name, prefix);
    }

    public String composeName(String name, String prefix) throws NamingException {
        return m_context.composeName(name, prefix);
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // Environment changes go to the delegate, and getEnvironment returns the delegate's table,
        // so both always reflect the same settings.
        return m_context.addToEnvironment(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        return m_context.removeFromEnvironment(propName);
    }

    public Hashtable getEnvironment() throws NamingException {
        return m_context.getEnvironment();
    }

    public void close() throws NamingException {
        // Closes the delegate; later calls on this object get whatever the closed delegate does.
        m_context.close();
    }

    public String getNameInNamespace() throws NamingException {
        return m_context.getNameInNamespace();
    }
}
