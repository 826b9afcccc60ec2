/*
 * Localized I/O error raised when no object reference is found for an object key at a given host
 * and port.
 */
package com.hp.mwlabs.j2ee.corba.corbaloc;

import com.hp.mw.common.io.LocalizedIOException;

class IORNotFoundException extends LocalizedIOException {

    IORNotFoundException(String hostname, int port, byte[] object_key) {
        // The key bytes are turned into text with the platform default charset.
        super(IORNotFoundException.class.getName(), 
                "noSuchKey", hostname, new Integer(port), new String(object_key));
    }

}
