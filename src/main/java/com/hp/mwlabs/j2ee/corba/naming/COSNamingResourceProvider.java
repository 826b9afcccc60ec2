/*
 * Resolves a JNDI Reference to a CORBA object through CosNaming. String addresses on the reference
 * give the corbaloc host, port and application name, which NamingContextLocator turns into a
 * NamingContextExt. The advertised object name is then resolved within that context. A missing
 * host, application or port falls back to localhost, NameService or 2809, while a missing object
 * name raises LocalizedIllegalArgumentException. Checked failures from locating or resolving are
 * rethrown as RuntimeException that keep only their text.
 */
package com.hp.mwlabs.j2ee.corba.naming;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mwlabs.common.util.corba.IORFormatException;
import com.hp.mwlabs.j2ee.naming.ResourceProvider;

import java.io.IOException;

import javax.naming.Context;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.omg.CORBA.ORB;
import org.omg.CORBA.UserException;
import org.omg.CosNaming.NamingContextExt;

/**
 * Resolves a CORBA object name relative to a naming context located by
 * corbaloc host, port and application name.
 *
 * Attributes: object.advertised.name, corbaloc.host.name, corbaloc.port,
 * j2ee.application.name
 */
class COSNamingResourceProvider implements ResourceProvider {
    
    /**
     * Message key given, with the class name, to LocalizedIllegalArgumentException when
     * object.advertised.name is absent.
     */
    private static final int NO_REMOTE_NAME_SPECIFIED = 100;
    private static final String CLASS = COSNamingResourceProvider.class.getName();
    
    private NamingContextLocator m_contexts;
    
    /**
     * 2809 is also the port a corbaloc address implies when it names none.
     */
    private static final int DEFAULT_PORT = 2809;     
    private static final String DEFAULT_APPLICATION = "NameService";
    private static final String DEFAULT_HOST = "localhost";
    
    /**
     * Constructor for COSNamingResourceProvider.
     */
    public COSNamingResourceProvider(ORB orb) {
        // All lookups share this one locator, built on the ORB given here.
        m_contexts = new NamingContextLocator(orb);
    }
    
    public Object getResource(Reference reference,Context ctx) {
        try {
            // The context is located before the remote name is read, so a reference without
            // object.advertised.name still goes through the context lookup first.
            NamingContextExt context = getNamingContext(reference);
            // resolve_str parses the stringified name form, such as a/b.kind, into name components
            // before resolving.
            return context.resolve_str(getRemoteName(reference));
        } catch (java.io.IOException e) {
            // Each wrapper carries only toString() of the original, not its stack trace or cause.
            throw new RuntimeException(e.toString());
        } catch (IORFormatException e) {
            throw new RuntimeException(e.toString());
        } catch (UserException e) {
            throw new RuntimeException(e.toString());
        }  
    }
    
    private NamingContextExt getNamingContext(Reference reference) throws IORFormatException,IOException {
        return m_contexts.getNamingContext(getHostName(reference), getPort(reference), getApplicationName(reference));
    }
    
    private String getRemoteName(Reference reference) {
        String remoteName = getReferenceValue(reference, "object.advertised.name");
        if(remoteName == null )
            throw new LocalizedIllegalArgumentException(CLASS, NO_REMOTE_NAME_SPECIFIED);
        return remoteName;
    }
    
    private String getHostName(Reference reference) {
        String hostName = getReferenceValue(reference, "corbaloc.host.name");
        if(hostName == null)
            hostName = DEFAULT_HOST;
        return hostName;    
    }    
        
    private String getApplicationName(Reference reference) {
        String applicationName = getReferenceValue(reference, "j2ee.application.name");
        if(applicationName == null)
            applicationName = DEFAULT_APPLICATION;
        return applicationName;           
    }    
        
    private int getPort(Reference reference) {
        int port;        
        try {
            // A missing port address yields null, and parseInt rejects null with
            // NumberFormatException, so both an absent port and a non-numeric one such as "abc"
            // end up as 2809.
            port = Integer.parseInt(getReferenceValue(reference, "corbaloc.port"));
        } catch(NumberFormatException e) {
            port = DEFAULT_PORT;
        }
        return port;
    }

    private String getReferenceValue(Reference reference, String address) {
        StringRefAddr stringRefAddr;
        String value = null;
        // A null reference or address type yields null, which each caller treats as missing and
        // then defaults or rejects.
        if(reference != null && address != null) {
            // Reference.get returns the first address of this type, or null. Addresses of these
            // types must be StringRefAddr, or the cast throws ClassCastException.
            stringRefAddr = (StringRefAddr) reference.get(address);
            if(stringRefAddr != null) {
                value = (String) stringRefAddr.getContent();
            }
        }
        return value;

    }

}
