/*
 * Stand-in for the load-balancing broker's application: the server that the broker routes a
 * request to.
 */
package com.hp.mw.as.lbb;

public class Application
{
    private String m_host;
    private int m_port;

    public Application(String host, int port)
    {
        m_host = host;
        m_port = port;
    }

    public Connection newConnection()
    {
        return new Connection(m_host, m_port);
    }

    public String toString()
    {
        return m_host + ':' + m_port;
    }
}
