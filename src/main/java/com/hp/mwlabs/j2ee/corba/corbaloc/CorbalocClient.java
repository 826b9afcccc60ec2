package com.hp.mwlabs.j2ee.corba.corbaloc;

import java.io.IOException;
import java.net.Socket;

/**
 * Asks a corbaloc responder for the object reference registered under a key, with a GIOP
 * LocateRequest.
 */
public class CorbalocClient {

    private static int s_requestID;

    private String m_hostName;
    private int m_port;

    public CorbalocClient(String hostName, int port) {
        m_hostName = hostName;
        m_port = port;
    }

    /**
     * Returns the IOR as an encapsulation: byte order, three pad bytes, then the IOR.
     */
    public byte[] getIORForKey(byte[] key) throws IOException {
        Socket socket = new Socket(m_hostName, m_port);
        try {
            new LocateRequestGIOPMessage(nextRequestID(), key).write(socket.getOutputStream());
            GIOPMessage reply = GIOPMessage.read(socket.getInputStream());
            if (reply instanceof LocateReplyGIOPMessage
                    && ((LocateReplyGIOPMessage) reply).getIOR() != null) {
                return ((LocateReplyGIOPMessage) reply).getIOR();
            }
            throw new IORNotFoundException(m_hostName, m_port, key);
        } finally {
            socket.close();
        }
    }

    private static synchronized int nextRequestID() {
        return s_requestID++;
    }

}
