/*
 * I/O error for a GIOP version that is not handled. The exception keeps the major and minor
 * numbers so callers can inspect the version that was rejected.
 */
package com.hp.mwlabs.j2ee.corba.corbaloc;

import java.io.IOException;

class UnknownGIOPProtocolException extends IOException {

    private int _majorVersion, _minorVersion;
        
    UnknownGIOPProtocolException(int majorVersion, int minorVersion) {
        // For major 1 and minor 3 the message reads "GIOP 1.3 is not supported".
        super("GIOP " + majorVersion + '.' + minorVersion + " is not supported");
        _majorVersion = majorVersion;
        _minorVersion = minorVersion;
    }

    public int getMajorVersion() {
        return _majorVersion;
    }

    public int getMinorVersion() {
        return _minorVersion;
    }

}
