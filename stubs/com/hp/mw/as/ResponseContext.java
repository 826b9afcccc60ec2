/*
 * Stand-in for the load-balancing broker's response context: where the reply to the caller goes.
 */
package com.hp.mw.as;

import java.io.OutputStream;

public class ResponseContext
{
    private OutputStream m_out;

    public ResponseContext(OutputStream out)
    {
        m_out = out;
    }

    public OutputStream getOutputStream()
    {
        return m_out;
    }
}
