package com.hp.mwlabs.j2ee.corba.corbaloc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.omg.GIOP.MsgType_1_1;

/**
 * A GIOP 1.0, 1.1 or 1.2 message. Its 12-byte header holds the magic "GIOP", the version, the
 * flags (bit 0: little endian), the message type and the size of the rest; each subclass writes
 * and reads the rest.
 */
abstract class GIOPMessage {

    static final int HEADER_SIZE = 12;
    private static final byte[] MAGIC = { 'G', 'I', 'O', 'P' };
    private static final int MAJOR_VERSION = 1;
    private static final int MAX_MINOR_VERSION = 2;
    private static final int SIZE_OFFSET = 8;

    private MsgType_1_1 m_type;
    private int m_minorVersion;

    GIOPMessage(MsgType_1_1 type) {
        this(type, 0);
    }

    GIOPMessage(MsgType_1_1 type, int minorVersion) {
        m_type = type;
        m_minorVersion = minorVersion;
    }

    /**
     * Reads the header of a message that read() has checked.
     */
    GIOPMessage(GIOPMessageInputStream source) throws IOException {
        source.skip(MAGIC.length + 1); // magic and major version
        m_minorVersion = source.read();
        source.read(); // flags: the stream keeps the byte order
        m_type = MsgType_1_1.from_int(source.read());
        source.readInt(); // message size
    }

    int getMinorVersion() {
        return m_minorVersion;
    }

    protected abstract void writeMessageContents(GIOPMessageOutputStream stream);

    /**
     * Writes the whole message, big endian, with the size of the contents in its header.
     */
    void write(OutputStream out) throws IOException {
        GIOPMessageOutputStream stream = new GIOPMessageOutputStream();
        stream.write(MAGIC, 0, MAGIC.length);
        stream.write(MAJOR_VERSION);
        stream.write(m_minorVersion);
        stream.write(GIOPMessageOutputStream.BIG_ENDIAN);
        stream.write(m_type.value());
        stream.writeInt(0); // size, set below
        writeMessageContents(stream);
        byte[] message = stream.toByteArray();
        int size = message.length - HEADER_SIZE;
        for (int i = 0; i < 4; i++)
            message[SIZE_OFFSET + i] = (byte) (size >> (24 - 8 * i));
        out.write(message);
        out.flush();
    }

    /**
     * Reads one message: a Request, Reply, LocateRequest or LocateReply.
     */
    static GIOPMessage read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[HEADER_SIZE];
        data.readFully(header);
        for (int i = 0; i < MAGIC.length; i++) {
            if (header[i] != MAGIC[i])
                throw new UnknownGIOPProtocolException(header[4], header[5]);
        }
        if (header[4] != MAJOR_VERSION || header[5] < 0 || header[5] > MAX_MINOR_VERSION)
            throw new UnknownGIOPProtocolException(header[4], header[5]);

        GIOPMessageInputStream headerStream = new GIOPMessageInputStream(header);
        headerStream.skip(SIZE_OFFSET);
        byte[] message = new byte[HEADER_SIZE + headerStream.readInt()];
        System.arraycopy(header, 0, message, 0, HEADER_SIZE);
        data.readFully(message, HEADER_SIZE, message.length - HEADER_SIZE);

        GIOPMessageInputStream source = new GIOPMessageInputStream(message);
        switch (header[7]) {
        case MsgType_1_1._Request:
            return new RequestGIOPMessage(source);
        case MsgType_1_1._Reply:
            return new ReplyGIOPMessage(source);
        case MsgType_1_1._LocateRequest:
            return new LocateRequestGIOPMessage(source);
        case MsgType_1_1._LocateReply:
            return new LocateReplyGIOPMessage(source);
        default:
            throw new UnknownGIOPRequestException(header[7]);
        }
    }

}
