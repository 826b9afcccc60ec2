/*
 * Gives JNDI an initial context by building a new COSNamingSPIContext from the caller's
 * environment table on each call.
 */
package com.hp.mw.j2ee.corba.spi;

import com.hp.mwlabs.j2ee.corba.naming.COSNamingSPIContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class COSNamingContextFactory implements InitialContextFactory {

    public Context getInitialContext(Hashtable environment)
            throws NamingException {
        // No context instance is reused between calls.
        return new COSNamingSPIContext(environment);
    }
}
