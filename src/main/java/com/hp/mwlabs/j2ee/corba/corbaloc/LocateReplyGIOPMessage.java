/*
 * Models a GIOP LocateReply. One constructor builds the reply for sending, holding a forwarding
 * IOR or none. The other parses a reply from a message stream. writeMessageContents turns the held
 * IOR into the locate status and body.
 */
package com.hp.mwlabs.j2ee.corba.corbaloc;

import java.io.IOException;

import org.omg.GIOP.MsgType_1_1;

class LocateReplyGIOPMessage extends GIOPMessage {
    private int m_requestID;
    private byte[] m_ior;

    public LocateReplyGIOPMessage(int requestID, byte[] newIOR, int minorVersion) {
        super(MsgType_1_1.LocateReply, minorVersion);
        m_requestID = requestID;
        m_ior = newIOR;
    }
    
    /**
     * With no IOR, writing emits status 0, meaning the object is unknown, and no body.
     */
    public LocateReplyGIOPMessage(int requestID, int minorVersion) {
        this(requestID, null, minorVersion);
    }

    /**
     * Reads the request id, then the status. The IOR is captured only for the two forwarding
     * statuses, so for any other status getIOR returns null.
     */
    LocateReplyGIOPMessage(GIOPMessageInputStream source) throws IOException {
        super(source);
        m_requestID = source.readInt();
        
        int status = source.readInt();
        // 3 = OBJECT_FORWARD_PERM, 2 = OBJECT_FORWARD: the body carries an IOR
        if (status == 3 || status == 2) {
            
            // The rest of the body is prefixed with the byte-order octet and three zero pad bytes,
            // making an encapsulation. For example, 20 remaining bytes give a 24-byte array.
            // Writing strips these same 4 bytes back off.
            m_ior = new byte[4 + source.getNumBytesRemaining()];
            
            // set the byte order
            m_ior[0] = source.getByteOrder();
            
            // padding
            m_ior[3] = m_ior[2] = m_ior[1] = 0;
            
            source.read(m_ior, 4, m_ior.length - 4);
        }
    }

    public int getRequestID() {
        return m_requestID;
    }
    
    public byte[] getIOR() {
        return m_ior;
    }

    /**
     * The status depends on both the IOR and the minor version. A null IOR gives 0. GIOP 1.2 gives
     * 3. GIOP 1.0 and 1.1 give 2.
     */
    protected void writeMessageContents(GIOPMessageOutputStream out) {
        out.writeInt(m_requestID);        
        
        // 0 = UNKNOWN_OBJECT, 3 = OBJECT_FORWARD_PERM (GIOP 1.2+), 2 = OBJECT_FORWARD
        int locateStatus;
        if (m_ior == null)
            locateStatus = 0;
        else if (getMinorVersion() >= 2)
            locateStatus = 3;
        else
            locateStatus = 2;
        out.writeInt(locateStatus);

        if (m_ior != null) {
            // skip the byte order in the first 4 bytes
            out.write(m_ior, 4, m_ior.length - 4);
        }
    }
    
}
