/*
 * Stand-in for the load-balancing broker's request stream: the bytes of one request as the
 * caller sent them, with the request's headers.
 */
package com.hp.mwlabs.as.io;

import java.io.ByteArrayInputStream;
import java.util.Map;

public class RequestInputStream extends ByteArrayInputStream
{
    private Map m_headers;

    public RequestInputStream(byte[] request, Map headers)
    {
        super(request);
        m_headers = headers;
    }

    public Map getHeaders()
    {
        return m_headers;
    }
}
