/*
 * Models a GIOP Reply used to forward a client. The stream constructor parses the header and takes
 * the body as an IOR only when the status is a location forward. The other constructor builds a
 * forward reply. writeMessageContents writes the header, then the body. A null IOR turns the body
 * into an OBJECT_NOT_EXIST system exception. The header layout differs between GIOP 1.2 and
 * earlier versions.
 */
package com.hp.mwlabs.j2ee.corba.corbaloc;

import java.io.IOException;

import org.omg.GIOP.MsgType_1_1;

class ReplyGIOPMessage extends GIOPMessage {
    /**
     * The count written for the service-context list, so replies always carry an empty list.
     */
    private static final int NO_SERVICE_CONTEXTS = 0;

    private int m_requestID;
    private byte[] m_ior;

    private int m_status;

    /**
     * Status values other than 3 or 4 leave m_ior null, so getIOR tells callers whether the reply
     * forwards.
     */
    public ReplyGIOPMessage(GIOPMessageInputStream source) throws IOException {
        super(source);
        readHeader(source);
        // 4 = LOCATION_FORWARD_PERM, 3 = LOCATION_FORWARD: the body carries an IOR
        if (m_status == 4 || m_status == 3)
            readBodyAsIOR(source);
    }

    /**
     * A null IOR is allowed. Writing then emits status 2 with an OBJECT_NOT_EXIST body instead of
     * a forward.
     */
    public ReplyGIOPMessage(int requestID, byte[] newIOR, int minorVersion) {
        super(MsgType_1_1.Reply, minorVersion);
        m_requestID = requestID;
        m_ior = newIOR;
    }

    public int getRequestID() {
        return m_requestID;
    }

    public byte[] getIOR() {
        return m_ior;
    }

    protected void writeMessageContents(GIOPMessageOutputStream stream) {
        writeHeader(stream);
        writeBody(stream);
    }

    /**
     * Version 1.2 writes the service contexts after the request id and status. Earlier versions
     * write them first. Only minor version 2 uses the newer layout.
     */
    private void writeHeader(GIOPMessageOutputStream stream) {
        if (getMinorVersion() == 2)
            write_1_2_Header(stream);
        else
            write_1_1_Header(stream);
    }

    private void write_1_1_Header(GIOPMessageOutputStream stream) {
        stream.writeInt(NO_SERVICE_CONTEXTS);
        stream.writeInt(m_requestID);
        // LOCATION_FORWARD
        writeStatus(stream, 3);
    }

    private void write_1_2_Header(GIOPMessageOutputStream stream) {
        stream.writeInt(m_requestID);
        // LOCATION_FORWARD_PERM
        writeStatus(stream, 4);
        // no service contexts
        stream.writeInt(NO_SERVICE_CONTEXTS);
    }

    /**
     * The success status is supplied by the header writer: 3 for versions before 1.2 and 4 for
     * 1.2. A null IOR overrides it with 2.
     */
    private void writeStatus(GIOPMessageOutputStream stream, int successStatus) {
        int status;
        if (m_ior == null)
            status = 2; // SYSTEM_EXCEPTION
        else
            status = successStatus;
        stream.writeInt(status);
    }

    /**
     * Removes the 4-byte byte-order prefix added when the IOR was read, so only the IOR's data
     * goes on the wire.
     */
    private void writeBody(GIOPMessageOutputStream stream) {
        if (m_ior == null)
            writeNotExistException(stream);
        else
            stream.write(m_ior, 4, m_ior.length - 4); // skip byte order in
                                                      // first 4 bytes
    }

    private void writeNotExistException(GIOPMessageOutputStream stream) {
        stream.write("IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0");
        stream.writeInt(0x4f4d0001); // minor code
        stream.writeInt(1); // COMPLETED_NO
    }

    /**
     * Must mirror writeHeader's field order, or the request id and status would be read from the
     * wrong offsets.
     */
    private void readHeader(GIOPMessageInputStream source) throws IOException {
        if (getMinorVersion() == 2)
            read_1_2_Header(source);
        else
            read_1_1_Header(source);
    }

    private void read_1_1_Header(GIOPMessageInputStream source)
            throws IOException {
        readServiceContexts(source);
        m_requestID = source.readInt();
        m_status = source.readInt();
    }

    private void read_1_2_Header(GIOPMessageInputStream source)
            throws IOException {
        m_requestID = source.readInt();
        m_status = source.readInt();
        readServiceContexts(source);
    }

    /**
     * Each context is an int id followed by an octet sequence. A count of 0 skips nothing.
     */
    private void readServiceContexts(GIOPMessageInputStream source)
            throws IOException {
        int numToSkip = source.readInt();
        for (int i = 0; i < numToSkip; i++) {
            source.readInt(); // skip contextID
            source.readOctets(); // skip a vector of octets
        }
    }

    private void readBodyAsIOR(GIOPMessageInputStream source) throws IOException {
        // Same layout as the LocateReply parser. For example, 30 remaining body bytes give a
        // 34-byte array that begins with the byte order and three zeros.
        m_ior = new byte[4 + source.getNumBytesRemaining()];

        // set the byte order
        m_ior[0] = source.getByteOrder();

        // padding
        m_ior[3] = m_ior[2] = m_ior[1] = 0;

        source.read(m_ior, 4, m_ior.length - 4);
    }

}
