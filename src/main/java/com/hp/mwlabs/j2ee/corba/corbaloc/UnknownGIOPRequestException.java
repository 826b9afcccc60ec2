/*
 * I/O error for a GIOP message type that is not handled. It keeps the numeric type for callers to
 * inspect.
 */
package com.hp.mwlabs.j2ee.corba.corbaloc;

import java.io.IOException;

class UnknownGIOPRequestException extends IOException {

    private int _requestType;

    UnknownGIOPRequestException(int requestType) {
        super("Request type " + requestType + " is not supported");
        _requestType = requestType;
    }

    public int getRequestType() {
        return _requestType;
    }
}
