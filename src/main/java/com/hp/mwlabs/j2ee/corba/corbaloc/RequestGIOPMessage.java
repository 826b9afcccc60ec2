/*
 * Models a GIOP Request addressed by object key. It can be parsed from a stream or built with an
 * id, key, operation name and minor version. The read and write paths split on minor version 2
 * because the header field order differs. As a CorbalocRequest, it answers with a forwarding Reply
 * through getForwardReply.
 */
package com.hp.mwlabs.j2ee.corba.corbaloc;

import java.io.IOException;

import org.omg.GIOP.MsgType_1_1;

class RequestGIOPMessage extends GIOPMessage implements CorbalocRequest {
    
    private int m_requestID;
    private byte[] m_objectID;
    private String m_methodName;
    
    /**
     * Always true here, so written requests set the response flag to 1.
     */
    private boolean m_expectReply = true;
    /**
     * Written only in the 1.1 layout, as an empty octet sequence.
     */
    private byte[] m_principal = new byte[0];

    RequestGIOPMessage(GIOPMessageInputStream request) throws IOException {
        super(request);
        // Only minor version 2 takes the 1.2 path. Any other minor version is parsed with the 1.1
        // field order.
        if (getMinorVersion() == 2)
            read_1_2_Message(request);
        else
            read_1_1_Message(request);
    }
    
    RequestGIOPMessage(int requestID, byte[] objectKey, String methodName, int minorVersion) {
        super(MsgType_1_1.Request, minorVersion);
        m_requestID = requestID;
        m_objectID = objectKey;
        m_methodName = methodName;
    }

    public int getRequestID() {
        return m_requestID;
    }

    public byte[] getObjectID() {
        return  m_objectID;
    }
    
    public GIOPMessage getForwardReply(byte[] IOR) {
        return new ReplyGIOPMessage(m_requestID, IOR, getMinorVersion());
    }

    public String toString() {
        return "RequestGIOPMessage[ GIOP 1." + getMinorVersion() 
            + " id=" + m_requestID + " method='" + m_methodName 
            + "' on key=" + new String(getObjectID()) +" ]";
    }

    protected void writeMessageContents(GIOPMessageOutputStream stream) {
        if (getMinorVersion() == 2)
            write_1_2_MessageHeader(stream);
        else
            write_1_1_MessageHeader(stream);
            
    }
    
    /**
     * Reads only up to the object key. The operation name is not read on this path, so
     * m_methodName stays null and toString shows 'null'.
     */
    private void read_1_1_Message(GIOPMessageInputStream source) throws IOException {
        skipServiceContexts(source);
        m_requestID = source.readInt();
        skipReplyAndReserveBytes(source);
        m_objectID = source.readOctets();
    }
    
    private void read_1_2_Message(GIOPMessageInputStream source) throws IOException {
        m_requestID = source.readInt();
        skipReplyAndReserveBytes(source);
        
        // Any disposition other than Key Addr ends parsing with an unchecked RuntimeException, not
        // an IOException.
        short addressingDisposition = source.readShort();
        if (addressingDisposition != 0)
            throw new RuntimeException("addressing disposition is not 'Key Addr'");

        m_objectID = source.readOctets();
        readMethodName(source);
        skipServiceContexts(source);
    }

    /**
     * The 1.1 order is: service contexts, request id, flags, key, operation, then principal.
     */
    private void write_1_1_MessageHeader(GIOPMessageOutputStream stream) {
        writeServiceContexts(stream);
        stream.writeInt(m_requestID);
        writeReplyAndReserveBytes(stream);
        stream.write(m_objectID);
        stream.write(m_methodName);
        stream.write(m_principal);
    }

    /**
     * The 1.2 order is: request id, flags, disposition, key, operation, then service contexts. No
     * principal is written.
     */
    private void write_1_2_MessageHeader(GIOPMessageOutputStream stream) {
        stream.writeInt(m_requestID);
        writeReplyAndReserveBytes(stream);
        // addressing disposition: Key Addr
        stream.writeShort((short) 0);
        stream.write(m_objectID);
        stream.write(m_methodName);
        writeServiceContexts(stream);
    }

    /**
     * The octets carry a terminator byte. For "_is_a" the 6 octets become a 5-character name. An
     * empty sequence would give a negative length and make the String constructor throw.
     */
    private void readMethodName(GIOPMessageInputStream source) throws IOException {
        byte[] octets = source.readOctets();
        // subtract 1 to avoid including the string terminator in the target method
        m_methodName = new String(octets, 0, octets.length - 1);
    }


    /**
     * Each entry is an int id followed by an octet sequence, which is consumed and discarded.
     */
    private void skipServiceContexts(GIOPMessageInputStream source) throws IOException {
        int numToSkip = source.readInt();
        for (int i = 0; i < numToSkip; i++) {
            source.readInt();     // skip contextID
            source.readOctets();  // skip a vector of octets
        }
    }
    
    /**
     * Always an empty list, written as a zero count.
     */
    private void writeServiceContexts(GIOPMessageOutputStream stream) {
        stream.writeInt(0);
    }
    
    /**
     * Assumes a fixed 4-byte block: one flag octet and three reserved bytes.
     */
    private void skipReplyAndReserveBytes(GIOPMessageInputStream source) throws IOException {
        // skip the response flag octet plus the 3 reserved bytes
        source.skip(4L);
    }

    /**
     * The block has the same 4-byte size that skipReplyAndReserveBytes expects when reading.
     */
    private void writeReplyAndReserveBytes(GIOPMessageOutputStream stream) {
        stream.write(m_expectReply ? 1 : 0);
        // write reserved bytes
        stream.write(0);
        stream.write(0);
        stream.write(0);
    }

}
