/*
 * Stand-in for the load-balancing broker's connection to one server. The socket is opened when
 * the request is sent; the request's bytes go to the server as they are (the headers stay with
 * the broker), and the server's reply is read until the server closes the connection.
 */
package com.hp.mw.as.lbb;

import com.hp.mw.as.RequestContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

public class Connection
{
    private String m_host;
    private int m_port;
    private Map m_headers = new LinkedHashMap();
    private Socket m_socket;

    Connection(String host, int port)
    {
        m_host = host;
        m_port = port;
    }

    public void addHeader(String name, String value)
    {
        m_headers.put(name, value);
    }

    /**
     * Sends the request; a content length of 0 or less sends the whole stream.
     */
    public void sendRequest(RequestContext rc, int contentLength, InputStream request) throws IOException
    {
        m_socket = new Socket(m_host, m_port);
        byte[] buffer = new byte[256];
        int remaining = contentLength > 0 ? contentLength : Integer.MAX_VALUE;
        for (int n; remaining > 0 && (n = request.read(buffer, 0, Math.min(buffer.length, remaining))) > 0; remaining -= n)
            m_socket.getOutputStream().write(buffer, 0, n);
        m_socket.getOutputStream().flush();
        m_socket.shutdownOutput();
    }

    public InputStream getInputStream() throws IOException
    {
        return m_socket.getInputStream();
    }

    public void close() throws IOException
    {
        if (m_socket != null)
            m_socket.close();
    }
}
