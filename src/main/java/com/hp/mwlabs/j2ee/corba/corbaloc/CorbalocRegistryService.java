package com.hp.mwlabs.j2ee.corba.corbaloc;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.common.util.corba.IOREditor;
import com.hp.mwlabs.common.util.corba.IORFormatException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The corbaloc responder: listens on its configured port and answers each GIOP Request or
 * LocateRequest with a forward to the IOR registered under the request's object key, or with
 * the not-found reply for an unknown key. Configuration: {@code <port>} (2809 by default) and
 * {@code <host>}, the address to listen on (all by default).
 */
public class CorbalocRegistryService implements CorbalocRegistry, Service, Animatable {

    private static Logger m_logger = LogChannelFactory.getChannel().getLogger();
    private static final String CLASS = CorbalocRegistryService.class.getName();
    static final int DEFAULT_PORT = 2809;

    private ServiceContext m_context;
    private Map m_iors = Collections.synchronizedMap(new HashMap());
    private String m_host;
    private int m_port = DEFAULT_PORT;
    private ServerSocket m_serverSocket;

    public void setServiceContext(ServiceContext context) {
        m_context = context;
    }

    public void initializeService() throws ServiceException {
        try {
            Element config = m_context.cloneConfiguration().getDocument().getDocumentElement();
            String port = DomUtils.getTextFromTagName(config, "port");
            if (port != null)
                m_port = Integer.parseInt(port);
            m_host = DomUtils.getTextFromTagName(config, "host");
        } catch (Exception e) {
            throw new ServiceException(CLASS, 1, e);
        }
    }

    public void startService() throws ServiceException {
        try {
            m_serverSocket = new ServerSocket(m_port, 50,
                    m_host == null ? null : InetAddress.getByName(m_host));
        } catch (IOException e) {
            throw new ServiceException(CLASS, 2, e);
        }
        m_logger.info("listening", Integer.valueOf(m_serverSocket.getLocalPort()));
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "corbaloc:" + m_serverSocket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stopService() {
        try {
            if (m_serverSocket != null)
                m_serverSocket.close();
        } catch (IOException e) {
        }
    }

    public void destroyService() {
    }

    /**
     * The IOR is kept as the encapsulation that the forward replies carry.
     */
    public void register(String key, String ior) throws IOException {
        try {
            m_iors.put(key, new IOREditor(ior).getEncapsulation());
        } catch (IORFormatException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Accepts connections until the socket closes; each is served on its own thread.
     */
    private void accept() {
        while (!m_serverSocket.isClosed()) {
            try {
                final Socket socket = m_serverSocket.accept();
                Thread handler = new Thread() {
                    public void run() {
                        serve(socket);
                    }
                };
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                // the socket was closed by stopService
            }
        }
    }

    /**
     * Answers the messages of one connection until the client closes it. A message that is
     * neither a Request nor a LocateRequest gets a MessageError and ends the connection.
     */
    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (true) {
                GIOPMessage message;
                try {
                    message = GIOPMessage.read(in);
                } catch (EOFException e) {
                    return;
                } catch (UnknownGIOPRequestException e) {
                    message = null;
                } catch (UnknownGIOPProtocolException e) {
                    message = null;
                }
                if (!(message instanceof CorbalocRequest)) {
                    new MessageErrorGIOPMessage().write(out);
                    return;
                }
                CorbalocRequest request = (CorbalocRequest) message;
                m_logger.debug("request", message);
                byte[] key = request.getObjectID();
                request.getForwardReply((byte[]) m_iors.get(new String(key))).write(out);
            }
        } catch (IOException e) {
            m_logger.debug("connectionError", e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

}
