package com.hp.mwlabs.j2ee.corba.naming;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;

/**
 * The JNDI context of the java: URL scheme that javaURLContextFactory gives: a name such as
 * java:ejb/Calc is resolved as ejb/Calc in the CORBA naming context of the provider URL.
 */
public class COSNamingURLSPIContext extends COSNamingSPIContext {

    private static final String SCHEME = "java:";

    public COSNamingURLSPIContext(Hashtable environment) throws NamingException {
        super(environment);
    }

    protected String getContextName(String name) throws NamingException {
        return name.startsWith(SCHEME) ? name.substring(SCHEME.length()) : name;
    }

    protected Name getContextName(Name name) throws NamingException {
        if (name.isEmpty() || !name.get(0).startsWith(SCHEME))
            return name;
        Name result = (Name) name.clone();
        result.remove(0);
        return result.add(0, name.get(0).substring(SCHEME.length()));
    }

}
