/*
 * Acts as a JNDI object factory that returns a new COSNamingURLSPIContext built from the
 * environment table on each call.
 */
package com.hp.mw.j2ee.corba.spi.java;

import com.hp.mwlabs.j2ee.corba.naming.COSNamingURLSPIContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

public class javaURLContextFactory implements ObjectFactory {
    public Object getObjectInstance(Object obj, Name name, Context nameCtx,
                                    Hashtable environment) throws Exception {
        // The obj, name and nameCtx arguments are ignored.
        return new COSNamingURLSPIContext(environment);
    }
}
