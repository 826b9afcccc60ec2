/*
 * Serves one read-only level of a CosNaming tree whose entries live in a shared NameSpace,
 * addressed by a string prefix such as "" for the root or "ejb/" for a child. Each instance wraps
 * itself in a NamingContextExtPOATie and activates it in its POA under an id built from the
 * namespace name and the prefix. Child contexts are created lazily, when a multi-component name or
 * a context lookup reaches them, and are cached per parent. resolve walks a name one component at
 * a time through these children, while list turns the NameSpace's entries for the prefix into
 * bindings and hands any surplus to a BindingIteratorImpl. Every operation that would change
 * bindings throws NO_PERMISSION.
 */
package com.hp.mwlabs.j2ee.corba.naming;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.util.corba.StringifiedNameParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

import org.omg.CORBA.NO_PERMISSION;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExtOperations;
import org.omg.CosNaming.NamingContextExtPOA;
import org.omg.CosNaming.NamingContextExtPOATie;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;

/**
 *
 * This is class is NamingContext servant which contains only the data required to service
 * a corresponding context.
 *
 */
class NamingContextImpl implements NamingContextExtOperations
{
    private static final String CLASS = NamingContextImpl.class.getName();
    private static Logger m_logger = LogChannelFactory.getChannel().getLogger();
    /**
     * Shared by all instances; it is set through setRootPOA and read back by getRootPOA, and is
     * independent of the per-context m_poa.
     */
    private static POA m_rootPOA;
    private NameSpace m_nameSpace;
    private POA m_poa; // the poa used to create sub contexts. Not necessarily root poa!
    private String m_namePrefix; // prefix of names in this context; empty for the root, otherwise ends in '/'
    /**
     * Tie that forwards CORBA calls to this object; it is created and activated in the
     * constructor, so it is live as soon as the instance exists.
     */
    private NamingContextExtPOA m_servant;
    private HashMap m_contexts = new HashMap(); // nested context name to context map
    
    /**
     * Builds the root context with an empty prefix and returns its activated servant; the
     * NamingContextImpl itself is reachable from here only through the tie.
     */
    static NamingContextExtPOA newNamingContext(POA poa, NameSpace nameSpace)
    throws InvalidName, WrongPolicy
    {
        return (new NamingContextImpl(poa, nameSpace, "")).getServant();
    }
    
    static void setRootPOA(POA rootPOA)
    {
        m_rootPOA = rootPOA;
    }
    
    POA getPOA()
    {
        return m_poa;
    }
    
    POA getRootPOA()
    {
        return m_rootPOA;
    }

    public org.omg.CORBA.Object resolve_str(String stringifiedName)
    throws InvalidName, NotFound, CannotProceed
    {
        return resolve(to_name(stringifiedName));
    }
    
    public NameComponent[] to_name(String stringifiedName)
    throws InvalidName
    {
        StringifiedNameParser snp = new StringifiedNameParser(stringifiedName);

        return snp.getName();
    }
    
    public String to_string(NameComponent[] name)
    {
        return toString(name);
    }
    
    /**
     * Appends the key, percent-escaped by encode, after a '#'; for example address "A" and key "a
     * b" give "A#a%20b".
     */
    public String to_url(String address, String keyString)
    {
        return address + '#' + encode(keyString);
    }
        
    public org.omg.CORBA.Object resolve(NameComponent[] name)
    throws NotFound, CannotProceed, InvalidName
    {
        // An empty name can neither be split nor looked up, so it is rejected before name[0] is
        // touched.
        if (name.length == 0) 
            throw new InvalidName();
        
        m_logger.info("resolving", getBeanName(name));
        
        // Multi-component names are handled one level at a time: the first component must name a
        // child context of this one, which then resolves the remaining components with its own
        // prefix. For example, at the root, [ejb, Foo.home] goes to the "ejb/" child, which looks
        // up "ejb/Foo.home".
        if (name.length > 1) {
            // recurse
            NamingContextImpl nested = getNestedContext(toString(name[0]));

            if (nested == null)
                throw new NotFound(NotFoundReason.missing_node, name);

            return nested.resolve(getRestOfName(name));
        }

        // A single component is looked up first as a registered object under prefix plus component
        // text, and only if that is absent as a child context, whose reference comes from the POA
        // it was activated in.
        try {
            Object result = m_nameSpace.getRegisteredObject(getBeanName(name));
        
            if (result != null) {
                return (org.omg.CORBA.Object)result;
            }
            
            NamingContextImpl context = getNestedContext(toString(name[0]));
            
            if (context != null) {
                return m_poa.servant_to_reference(context.getServant());
            }
        }
        catch(Throwable t) {
            t.printStackTrace();
            throw new CannotProceed(getServant()._this(), name);
        }

        // Reached when neither a registered object nor a child context exists for the name.
        throw new NotFound(NotFoundReason.missing_node, name);
    }
    
    public void list(int how_many, BindingListHolder pbindinglist, BindingIteratorHolder pbindingiterator)
    {
        // Entries for this prefix are strings; those ending in '/' are child contexts, as
        // newBinding shows.
        List contents = m_nameSpace.getContextList(m_namePrefix);
        
        pbindinglist.value = newBindingList(contents, 0, how_many);

        // The first how_many entries go straight back, and an iterator is created only when
        // entries remain, starting after them. With 5 entries and how_many 2, the list holds
        // entries 0 and 1 and the iterator starts at 2; with how_many 0, every entry goes through
        // the iterator.
        int startIndex = pbindinglist.value.length;

        if (startIndex >= contents.size())
            pbindingiterator.value = null;
        else
            pbindingiterator.value = BindingIteratorImpl.newIterator(this, contents, startIndex);
    }
    
    /**
     * Copies at most maxSize entries starting at startIndex, and fewer when the list runs out: 5
     * entries, startIndex 3 and maxSize 10 give an array of 2.
     */
    Binding[] newBindingList(List contents, int startIndex, int maxSize)
    {
        Binding[] results = new Binding[Math.min(maxSize, contents.size() - startIndex)];
        
        for (int i = 0; i < results.length; i++) {
            results[i] = newBinding((String)contents.get(startIndex + i));
        }
        
        return results;
    }

    /**
     * A trailing '/' marks a child context and is stripped, so "ejb/" becomes an ncontext binding
     * named "ejb"; any other entry is an nobject binding.
     */
    Binding newBinding(String nodeName)
    {
        if (nodeName.endsWith("/")) {
            return new Binding(newName(nodeName.substring(0, nodeName.length() - 1)), BindingType.ncontext);
        }
        else {
            return new Binding(newName(nodeName), BindingType.nobject);
        }
    }
    
    /**
     * Puts the whole entry text in the id with an empty kind, so an entry "Foo.home" comes back as
     * id "Foo.home" and is not split into id and kind.
     */
    private NameComponent[] newName(String name)
    {
        return new NameComponent[] {new NameComponent(name, "")};
    }
    
    // ******************* not supported operations *************************
    
    public void rebind_context(NameComponent[] n, NamingContext al)
    throws NotFound, CannotProceed, InvalidName
    {
        // Clients cannot change this naming tree: this and each of the other binding, unbinding,
        // context creation and destruction operations in this group throw NO_PERMISSION.
        throw new NO_PERMISSION();
    }
    
    public void bind(NameComponent[] n, org.omg.CORBA.Object obj)
    throws NotFound, CannotProceed, InvalidName, AlreadyBound
    {
        throw new NO_PERMISSION();
    }
    
    public void bind_context(NameComponent[] n, NamingContext nc)
    throws NotFound, CannotProceed, InvalidName, AlreadyBound
    {
        throw new NO_PERMISSION();
    }

    public void unbind(NameComponent[] n)
    throws NotFound, CannotProceed, InvalidName
    {
        throw new NO_PERMISSION();
    }
    
    public void rebind(NameComponent[] n, org.omg.CORBA.Object obj)
    throws NotFound, CannotProceed, InvalidName
    {
        throw new NO_PERMISSION();
    }
    
    public NamingContext new_context()
    {
        throw new NO_PERMISSION();
    }
    
    public void destroy()
    throws NotEmpty
    {
        throw new NO_PERMISSION();
    }
    
    public NamingContext bind_new_context(NameComponent[] n)
    throws NotFound, AlreadyBound, CannotProceed, InvalidName
    {
        throw new NO_PERMISSION();
    }


    public String toString()
    {
        return "NamingContextImpl [" + m_nameSpace.getName() + ':' + m_namePrefix + "]";
    }
    
    // ************** private and utility methods **********************************
    
    private NamingContextImpl(POA poa, NameSpace nameSpace, String namePrefix)
    {
        m_logger.debug("newContext", namePrefix);
        m_nameSpace = nameSpace;
        m_poa = poa;
        
        m_namePrefix = namePrefix;
        
        // The servant has to exist before activation, because the POA is handed it together with
        // the computed id.
        m_servant = new NamingContextExtPOATie(this);
        
        try {
            // The object id is derived from the namespace name and the prefix, so activating a
            // second context for the same prefix in the same POA fails with ObjectAlreadyActive;
            // each checked activation or serialization error surfaces as a RuntimeException.
            poa.activate_object_with_id(new NamingContextObjectID(m_nameSpace.getName(), m_namePrefix).toByteArray(), m_servant);
        }
        catch (IOException e) {
            throw new RuntimeException("Unable to activate: " + e);
        }
        catch (ServantAlreadyActive e) {
            throw new RuntimeException("Unable to activate: " + e);
        }
        catch (ObjectAlreadyActive e) {
            throw new RuntimeException("Unable to activate: " + e);
        }
        catch (WrongPolicy e) {
            throw new RuntimeException("Unable to activate: " + e);
        }
    }
    
    private synchronized NamingContextImpl getNestedContext(String contextName)
    {
        // Existence is checked against the namespace on every call, so a cached child whose
        // "name/" entry is gone is treated as missing. The check and the creation run under this
        // context's lock, so two ORB threads never construct (and activate) the same child.
        if (!m_nameSpace.getContextList(m_namePrefix).contains(new StringBuffer().append(contextName).append("/").toString()))
            return null;
        
        // Children are cached by component text and get the parent prefix plus name plus '/', so
        // root child "ejb" has prefix "ejb/" and its child "beans" has "ejb/beans/".
        if (!m_contexts.containsKey(contextName)) {
            m_contexts.put(contextName, new NamingContextImpl(m_poa, m_nameSpace, m_namePrefix + contextName + "/"));
        }

        return (NamingContextImpl)m_contexts.get(contextName);
    }

    /**
     * Full NameSpace key for a name relative to this context; for example prefix "ejb/" and
     * [Foo.home] give "ejb/Foo.home".
     */
    private String getBeanName(NameComponent[] name)
    {
        return m_namePrefix + toString(name);
    }
    
    /**
     * Drops the first component; both callers pass only names with more than one component, so the
     * result is never empty.
     */
    private NameComponent[] getRestOfName(NameComponent[] name)
    {
        NameComponent[] result = new NameComponent[name.length - 1];
        
        System.arraycopy(name, 1, result, 0, result.length);
        
        return result;
    }
    
    /**
     * Joins components with '/', each written as id, or as id.kind when kind is non-empty:
     * [{a,""},{b,"c"}] gives "a/b.c". The name must have at least one component.
     */
    private String toString(NameComponent[] name)
    {
        if (name.length > 1) {
            return toString(name[0]) + '/' + toString(getRestOfName(name));
        }
        
        return toString(name[0]);
    }
    
    private String toString(NameComponent component)
    {
        if (component.kind.length() == 0) {
            return component.id;
        }

        return component.id + '.' + component.kind;
    }
    
    private NamingContextExtPOA getServant()
    {
        return m_servant;
    }
    
    /**
     * Byte values that encode writes unescaped: ASCII letters, digits and the punctuation set
     * below; any other byte becomes a %xx escape.
     */
    private static BitSet s_dontEncode = new BitSet(256);
    
    static {
        for (int i = 'a'; i <= 'z'; i++) {
            s_dontEncode.set(i);
        }
        
        for (int i = 'A'; i <= 'Z'; i++) {
            s_dontEncode.set(i);
        }
        
        for (int i = '0'; i <= '9'; i++) {
            s_dontEncode.set(i);
        }
        
        s_dontEncode.set(';');
        s_dontEncode.set('/');
        s_dontEncode.set(':');
        s_dontEncode.set('?');
        s_dontEncode.set('@');
        s_dontEncode.set('&');
        s_dontEncode.set('*');
        s_dontEncode.set('=');
        s_dontEncode.set('+');
        s_dontEncode.set('$');
        s_dontEncode.set(',');
        s_dontEncode.set('-');
        s_dontEncode.set('_');
        s_dontEncode.set('.');
        s_dontEncode.set('!');
        s_dontEncode.set('~');
        s_dontEncode.set('*');
        s_dontEncode.set('\'');
        s_dontEncode.set('(');
        s_dontEncode.set(')');

    }
    
    /**
     * Escapes the ISO-8859-1 bytes of the string, falling back to the platform default charset if
     * that encoding is unavailable, as lowercase hex. Values below 16 get a leading zero so each
     * escape is three characters: byte 10 gives "%0a" and a space gives "%20".
     */
    private String encode(String source)
    {
        byte[] rawBytes = null;
        
        try {
            rawBytes = source.getBytes("8859_1");
        }
        catch (UnsupportedEncodingException e) {
            rawBytes = source.getBytes();
        }
        
        StringBuffer result = new StringBuffer();
        
        for (int i = 0; i < rawBytes.length; i++) {
            // Masking turns the signed byte into the range 0-255, so bytes above 127 index the
            // BitSet correctly and format as two hex digits.
            int candidate = rawBytes[i] & 0xff;
            
            if (s_dontEncode.get(candidate)) {
                result.append((char)candidate);
            }
            else if (candidate < 16) {
                result.append("%0").append(Integer.toHexString(candidate));
            }
            else {
                result.append('%').append(Integer.toHexString(candidate));
            }
        }

        return result.toString();
    }
}
