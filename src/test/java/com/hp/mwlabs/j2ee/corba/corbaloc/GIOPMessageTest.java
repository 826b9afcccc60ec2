package com.hp.mwlabs.j2ee.corba.corbaloc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The corbaloc GIOP messages: requests of each version parsed as the responder reads them, the
 * forward and not-found replies read back as the client reads them, byte order and bad headers.
 */
public class GIOPMessageTest {

    private static final byte[] KEY = "MyApp".getBytes();
    // an encapsulation: byte order, three pad bytes, then the IOR's octets
    private static final byte[] IOR = { 0, 0, 0, 0, 0, 0, 0, 1, 'x', 0, 0, 0, 0, 0, 0, 0 };

    private static GIOPMessage roundTrip(GIOPMessage message) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.write(out);
        return GIOPMessage.read(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void requestsOfEachVersionGiveTheirKeyAndAForwardReply() throws IOException {
        for (int minor = 0; minor <= 2; minor++) {
            CorbalocRequest request = (CorbalocRequest) roundTrip(
                    new RequestGIOPMessage(7, KEY, "_is_a", minor));
            assertEquals(7, request.getRequestID());
            assertArrayEquals(KEY, request.getObjectID());

            ReplyGIOPMessage reply = (ReplyGIOPMessage) roundTrip(request.getForwardReply(IOR));
            assertEquals(minor, reply.getMinorVersion());
            assertEquals(7, reply.getRequestID());
            assertArrayEquals(IOR, reply.getIOR());
        }
    }

    @Test
    public void unknownKeyGivesNoIOR() throws IOException {
        CorbalocRequest request = (CorbalocRequest) roundTrip(new RequestGIOPMessage(1, KEY, "get", 2));
        assertNull(((ReplyGIOPMessage) roundTrip(request.getForwardReply(null))).getIOR());

        CorbalocRequest locate = (CorbalocRequest) roundTrip(new LocateRequestGIOPMessage(2, KEY, 0));
        assertNull(((LocateReplyGIOPMessage) roundTrip(locate.getForwardReply(null))).getIOR());
    }

    @Test
    public void locateReplyCarriesTheIOR() throws IOException {
        CorbalocRequest locate = (CorbalocRequest) roundTrip(new LocateRequestGIOPMessage(3, KEY));
        assertArrayEquals(KEY, locate.getObjectID());
        LocateReplyGIOPMessage reply = (LocateReplyGIOPMessage) roundTrip(locate.getForwardReply(IOR));
        assertEquals(3, reply.getRequestID());
        assertArrayEquals(IOR, reply.getIOR());
    }

    @Test
    public void littleEndianRequestIsRead() throws IOException {
        byte[] message = {
            'G', 'I', 'O', 'P', 1, 0, 1, 3, 14, 0, 0, 0,   // GIOP 1.0 LocateRequest, little endian
            9, 0, 0, 0,                                     // request id
            5, 0, 0, 0, 'M', 'y', 'A', 'p', 'p', 0 };       // object key (+1 spare octet)
        message[8] = (byte) (message.length - GIOPMessage.HEADER_SIZE);
        CorbalocRequest request = (CorbalocRequest) GIOPMessage.read(new ByteArrayInputStream(message));
        assertEquals(9, request.getRequestID());
        assertArrayEquals(KEY, request.getObjectID());
    }

    @Test
    public void unsupportedVersionOrTypeIsRefused() throws IOException {
        byte[] header = { 'G', 'I', 'O', 'P', 1, 3, 0, 0, 0, 0, 0, 0 };
        try {
            GIOPMessage.read(new ByteArrayInputStream(header));
            fail("GIOP 1.3 was read");
        } catch (UnknownGIOPProtocolException e) {
            assertEquals(3, e.getMinorVersion());
        }
        header[5] = 2;
        header[7] = 5; // CloseConnection
        try {
            GIOPMessage.read(new ByteArrayInputStream(header));
            fail("a CloseConnection was read as a corbaloc message");
        } catch (UnknownGIOPRequestException e) {
            assertEquals(5, e.getRequestType());
        }
        header[0] = 'X';
        try {
            GIOPMessage.read(new ByteArrayInputStream(header));
            fail("a message without the GIOP magic was read");
        } catch (UnknownGIOPProtocolException e) {
            assertTrue(e.getMessage().startsWith("GIOP"));
        }
    }

}
