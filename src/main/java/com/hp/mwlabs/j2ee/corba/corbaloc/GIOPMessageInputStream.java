package com.hp.mwlabs.j2ee.corba.corbaloc;

import com.hp.mwlabs.common.util.corba.CDRConstants;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * CDR input of one whole GIOP message, header included, so that alignment counts from the start
 * of the message. Numbers are read in the byte order that the header's flags octet gives.
 */
class GIOPMessageInputStream extends ByteArrayInputStream implements CDRConstants {

    private static final int FLAGS_OFFSET = 6;

    private byte m_byteOrder;

    GIOPMessageInputStream(byte[] message) {
        super(message);
        m_byteOrder = (byte) (message[FLAGS_OFFSET] & ENDIAN_MASK);
    }

    byte getByteOrder() {
        return m_byteOrder;
    }

    int getNumBytesRemaining() {
        return available();
    }

    int readInt() throws IOException {
        return readNumber(INTEGER_SIZE);
    }

    short readShort() throws IOException {
        return (short) readNumber(SHORT_SIZE);
    }

    /**
     * An octet sequence: its length, then the octets.
     */
    byte[] readOctets() throws IOException {
        int length = readInt();
        if (length < 0 || length > available())
            throw new EOFException("sequence of " + length + " octets exceeds the message");
        byte[] octets = new byte[length];
        read(octets, 0, length);
        return octets;
    }

    private int readNumber(int size) throws IOException {
        // skip the pad bytes up to the next multiple of size
        pos = size * ((pos + size - 1) / size);
        if (available() < size)
            throw new EOFException("message ends before a " + size + "-byte number");
        int value = 0;
        for (int i = 0; i < size; i++) {
            int octet = read();
            if (m_byteOrder == BIG_ENDIAN)
                value = (value << 8) | octet;
            else
                value |= octet << (8 * i);
        }
        return value;
    }

}
