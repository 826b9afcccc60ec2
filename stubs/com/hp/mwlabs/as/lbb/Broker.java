/*
 * Stand-in for the load-balancing broker (a host program): not the broker itself. It listens on
 * a port, reads each GIOP request of a caller, sets the request's object key ("Key") and its
 * bytes ("$REQUEST_INPUT_STREAM$") in a request context, and has the protocol adapter pass it to
 * the one configured server and return that server's reply. When the adapter cannot reach the
 * server, the caller gets a GIOP MessageError and the connection is closed.
 *
 * Usage: java com.hp.mwlabs.as.lbb.Broker <port> <server-host>:<server-port> [adapter-class]
 * (adapter by default: com.hp.mwlabs.j2ee.corba.corbaloc.CorbalocToSapphireAdapter)
 */
package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.as.lbb.Application;
import com.hp.mwlabs.as.io.RequestInputStream;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.omg.GIOP.MsgType_1_1;

public class Broker
{
    private static final byte[] MESSAGE_ERROR = { 'G', 'I', 'O', 'P', 1, 0, 0, 6, 0, 0, 0, 0 };

    private ServerSocket m_serverSocket;
    private Application m_application;
    private AbstractAdapter m_adapter;

    public Broker(int port, Application application, AbstractAdapter adapter) throws IOException
    {
        m_serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        m_application = application;
        m_adapter = adapter;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2 || args[1].indexOf(':') < 0) {
            System.err.println("Usage: java " + Broker.class.getName()
                               + " <port> <server-host>:<server-port> [adapter-class]");
            System.exit(2);
        }
        String server = args[1];
        Application application = new Application(server.substring(0, server.lastIndexOf(':')),
                                                  Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)));
        String adapter = args.length > 2 ? args[2] : "com.hp.mwlabs.j2ee.corba.corbaloc.CorbalocToSapphireAdapter";
        Broker broker = new Broker(Integer.parseInt(args[0]), application,
                                   (AbstractAdapter)Class.forName(adapter).getDeclaredConstructor().newInstance());
        System.out.println("Broker for " + broker.m_adapter.getFromProtocol() + " on port " + args[0]
                           + ", server " + application);
        broker.run();
    }

    public int getPort()
    {
        return m_serverSocket.getLocalPort();
    }

    /**
     * Serves callers until the broker is closed.
     */
    public void run()
    {
        while (!m_serverSocket.isClosed()) {
            try {
                final Socket caller = m_serverSocket.accept();
                Thread thread = new Thread(new Runnable() {
                    public void run()
                    {
                        serve(caller);
                    }
                });
                thread.setDaemon(true);
                thread.start();
            }
            catch (IOException e) {
                // closed
            }
        }
    }

    public void close() throws IOException
    {
        m_serverSocket.close();
    }

    private void serve(Socket caller)
    {
        try {
            DataInputStream in = new DataInputStream(caller.getInputStream());
            while (true) {
                byte[] request = new byte[12];
                try {
                    in.readFully(request);
                }
                catch (EOFException e) {
                    return;
                }
                GIOPReader header = new GIOPReader(request);
                header.m_pos = 8;
                byte[] message = new byte[12 + header.readLong()];
                System.arraycopy(request, 0, message, 0, 12);
                in.readFully(message, 12, message.length - 12);
                // Any other message type ends the connection here. Under GIOP a caller may also
                // send CancelRequest, Fragment or CloseConnection messages on the same connection,
                // and this stub does not handle them.
                if (message[7] != MsgType_1_1._Request && message[7] != MsgType_1_1._LocateRequest)
                    return; // neither a Request nor a LocateRequest: the caller is done

                RequestContext rc = new RequestContext();
                rc.setProperty("Key", new String(new GIOPReader(message).readObjectKey()));
                rc.setProperty("$REQUEST_INPUT_STREAM$", new RequestInputStream(message, new HashMap()));
                ResponseContext resc = new ResponseContext(caller.getOutputStream());
                System.out.println("Broker: " + m_adapter.getURIPath(rc) + " to " + m_application);
                if (!m_adapter.processRequest(m_application.newConnection(), rc, resc, false, m_application, 0)) {
                    m_adapter.processFailure(0, m_application, rc, resc);
                    caller.getOutputStream().write(MESSAGE_ERROR);
                    return;
                }
            }
        }
        catch (IOException e) {
            System.err.println("Broker: " + e);
        }
        finally {
            try {
                caller.close();
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * Reads the object key of a GIOP 1.0-1.2 Request or LocateRequest.
     */
    private static class GIOPReader
    {
        private byte[] m_message;
        private int m_pos;
        private boolean m_littleEndian;

        GIOPReader(byte[] message)
        {
            m_message = message;
            m_littleEndian = (message[6] & 1) != 0;
        }

        int readLong()
        {
            m_pos = (m_pos + 3) & ~3;
            int value = 0;
            for (int i = 0; i < 4; i++) {
                int octet = m_message[m_pos++] & 0xff;
                value = m_littleEndian ? value | (octet << (8 * i)) : (value << 8) | octet;
            }
            return value;
        }

        byte[] readOctets()
        {
            byte[] octets = new byte[readLong()];
            System.arraycopy(m_message, m_pos, octets, 0, octets.length);
            m_pos += octets.length;
            return octets;
        }

        byte[] readObjectKey()
        {
            int minor = m_message[5];
            boolean request = m_message[7] == MsgType_1_1._Request;
            m_pos = 12;
            if (request && minor < 2) {
                for (int contexts = readLong(); contexts > 0; contexts--) {
                    readLong();
                    readOctets();
                }
            }
            readLong(); // request id
            if (request)
                m_pos += 4; // response flags and reserved octets
            // The two octets are skipped as if a GIOP 1.2 target address always held an object
            // key. GIOP 1.2 also lets a message name its target by a tagged profile or by a full
            // object reference, and this stub does not tell these forms apart.
            if (minor >= 2)
                m_pos += 2; // target address disposition: the object key
            return readOctets();
        }
    }
}
