/*
 * Stand-in for the load-balancing broker's protocol adapter base: the broker asks an adapter for
 * its protocol and a request's URI path, and has it pass the request to a server.
 */
package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.as.lbb.Application;
import com.hp.mw.as.lbb.Connection;
import com.hp.mwlabs.as.io.RequestInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractAdapter
{
    public abstract String getFromProtocol();

    public abstract String getURIPath(RequestContext rc);

    public abstract boolean processRequest(Connection pc, RequestContext rc, ResponseContext resc,
                                           boolean futureRequest, Application application, int qos);

    public abstract void processFailure(int failureMode, Object failureObj, RequestContext rc,
                                        ResponseContext resc);

    protected void copyRequestHeaders(RequestInputStream ris, Connection pc)
    {
        for (Iterator i = ris.getHeaders().entrySet().iterator(); i.hasNext();) {
            Map.Entry header = (Map.Entry)i.next();
            pc.addHeader((String)header.getKey(), (String)header.getValue());
        }
    }

    /**
     * Copies the server's reply to the caller, bufferSize bytes at a time, until the server
     * closes the connection.
     */
    protected void forwardResponse(ResponseContext resc, Connection pc, int bufferSize) throws IOException
    {
        try {
            InputStream in = pc.getInputStream();
            OutputStream out = resc.getOutputStream();
            byte[] buffer = new byte[bufferSize];
            for (int n; (n = in.read(buffer)) > 0;)
                out.write(buffer, 0, n);
            out.flush();
        }
        finally {
            pc.close();
        }
    }
}
