package com.hp.mwlabs.j2ee.corba.corbaloc;

/**
 * A GIOP message that asks for an object by key: a Request or a LocateRequest.
 */
interface CorbalocRequest {

    int getRequestID();

    byte[] getObjectID();

    /**
     * The reply that forwards the client to the encapsulated IOR, or, for a null IOR, tells it
     * that the key names no object.
     */
    GIOPMessage getForwardReply(byte[] ior);

}
