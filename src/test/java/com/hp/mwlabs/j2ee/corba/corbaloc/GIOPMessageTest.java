/*
 * Feeds GIOPMessage.read hand-built bytes. A little-endian GIOP 1.2 LocateRequest comes back as a
 * CorbalocRequest with its request id and object key. A wrong version, message type or magic
 * raises the matching exception. A RequestGIOPMessage with a non-ASCII operation name is written
 * and read back, and must keep the whole name.
 */
package com.hp.mwlabs.j2ee.corba.corbaloc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The corbaloc GIOP messages beyond what the served ORB sends (COSNamingServiceTest): a little
 * endian 1.2 LocateRequest with its target address, and headers that are refused.
 */
public class GIOPMessageTest {

    /**
     * The object key expected back: the same five octets as in the message below.
     */
    private static final byte[] KEY = "MyApp".getBytes();

    @Test
    public void littleEndianRequestIsRead() throws IOException {
        byte[] message = {
            'G', 'I', 'O', 'P', 1, 2, 1, 3, 14, 0, 0, 0,   // GIOP 1.2 LocateRequest, little endian
            9, 0, 0, 0,                                     // request id
            0, 0, 0, 0,                                     // Key Addr, 2 pad octets
            5, 0, 0, 0, 'M', 'y', 'A', 'p', 'p', 0 };       // object key (+1 spare octet)
        // The size field in octets 8 to 11 counts only what follows the header. It is little
        // endian, so its low octet comes first, and setting octet 8 is enough for this 30-octet
        // message.
        message[8] = (byte) (message.length - GIOPMessage.HEADER_SIZE);
        CorbalocRequest request = (CorbalocRequest) GIOPMessage.read(new ByteArrayInputStream(message));
        assertEquals(9, request.getRequestID());
        assertArrayEquals(KEY, request.getObjectID());
    }

    @Test
    public void unsupportedVersionOrTypeIsRefused() throws IOException {
        // Big-endian version 1.3 with valid magic; the exception must report minor version 3.
        byte[] header = { 'G', 'I', 'O', 'P', 1, 3, 0, 0, 0, 0, 0, 0 };
        try {
            GIOPMessage.read(new ByteArrayInputStream(header));
            fail("GIOP 1.3 was read");
        } catch (UnknownGIOPProtocolException e) {
            assertEquals(3, e.getMinorVersion());
        }
        // Back to 1.2, so the version check passes, while message type 5 is not accepted.
        header[5] = 2;
        header[7] = 5; // CloseConnection
        try {
            GIOPMessage.read(new ByteArrayInputStream(header));
            fail("a CloseConnection was read as a corbaloc message");
        } catch (UnknownGIOPRequestException e) {
            assertEquals(5, e.getRequestType());
        }
        // Version and type are valid again, so only the broken magic can cause the refusal.
        header[0] = 'X';
        try {
            GIOPMessage.read(new ByteArrayInputStream(header));
            fail("a message without the GIOP magic was read");
        } catch (UnknownGIOPProtocolException e) {
            assertTrue(e.getMessage().startsWith("GIOP"));
        }
    }

    @Test
    public void nonAsciiOperationNameIsWrittenWhole() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The two non-ASCII characters make the encoded name longer in octets than its five
        // characters, and the read-back text must still hold all of them.
        new RequestGIOPMessage(4, KEY, "gr\u00fc\u00dfe", 2).write(out);
        GIOPMessage read = GIOPMessage.read(new ByteArrayInputStream(out.toByteArray()));
        assertTrue(read.toString(), read.toString().contains("method='gr\u00fc\u00dfe'"));
    }

}
