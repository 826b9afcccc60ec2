/*
 * Models a GIOP LocateRequest that names an object by key. It can be built for sending or parsed
 * from a stream. As a CorbalocRequest, it makes a matching LocateReply through getForwardReply.
 * Reading and writing must follow the same field order, which changes at minor version 2.
 */
package com.hp.mwlabs.j2ee.corba.corbaloc;

import java.io.IOException;

import org.omg.GIOP.MsgType_1_1;

class LocateRequestGIOPMessage extends GIOPMessage implements CorbalocRequest {

    private int m_requestID;
    private byte[] m_objectID;

    /**
     * Defaults to GIOP 1.2, so the addressing-disposition short is written.
     */
    public LocateRequestGIOPMessage(int requestID, byte[] objectID) {
        this(requestID, objectID, 2);
    }

    public LocateRequestGIOPMessage(int requestID, byte[] objectID, int minorVersion) {
        super(MsgType_1_1.LocateRequest, minorVersion);
        m_requestID = requestID;
        m_objectID = objectID;
    }
    
    /**
     * The object key follows the request id; from GIOP 1.2 the addressing disposition comes
     * between them.
     */
    LocateRequestGIOPMessage(GIOPMessageInputStream source) throws IOException {
        super(source);
        m_requestID = source.readInt();
        // The check is for exactly 2, so any higher minor version is read without the disposition
        // field.
        if (getMinorVersion() == 2)
            source.readShort(); // addressing disposition: Key Addr
        m_objectID = source.readOctets();
    }    

    public int getRequestID() {
        return m_requestID;
    }

    public byte[] getObjectID() {
        return m_objectID;
    }
    
    /**
     * The reply reuses this request's id and minor version, so the client can match it and decode
     * it with the same layout. A null IOR produces an unknown-object reply.
     */
    public GIOPMessage getForwardReply(byte[] ior) {
        return new LocateReplyGIOPMessage(getRequestID(), ior, getMinorVersion());
    }

    /**
     * The key is decoded with the platform default charset.
     */
    public String toString() {
        return "LocateRequestGIOPMessage[ GIOP 1." + getMinorVersion() 
            + " id=" + m_requestID + " key=" + new String(getObjectID()) +" ]";
    }

    protected void writeMessageContents(GIOPMessageOutputStream stream) {
        stream.writeInt(m_requestID);
        if (getMinorVersion() == 2)
            stream.writeShort((short) 0); // addressing disposition: Key Addr
        stream.write(m_objectID);
    }

}
