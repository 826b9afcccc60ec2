/*
 * Carries corbaloc requests into the adapter framework. The main path is processRequest: it reads
 * the request input stream from the request context, marks the connection with the corbaloc
 * protocol, and copies the request headers onto it. It then sends the request and forwards the
 * response. The session-affinity, correlation, QOS and attribute hooks supply null or zero. Only
 * the URI path is built from the request, using its "Key" property.
 */
package com.hp.mwlabs.j2ee.corba.corbaloc;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.as.lbb.Application;
import com.hp.mw.as.lbb.Connection;
import com.hp.mwlabs.as.io.RequestInputStream;
import com.hp.mwlabs.as.lbb.AbstractAdapter;

import java.io.IOException;

public class CorbalocToSapphireAdapter extends AbstractAdapter {

    public String getFromProtocol() {
        return "corbaloc";
    }

    public String getSessionAffinityURL(RequestContext rc) {
        return null;
    }

    public String getCorrelationId(RequestContext rc) {
        return null;
    }

    public int getQOS(RequestContext rc) {
        return 0;
    }

    public boolean processRequest(Connection pc, RequestContext rc,
                                  ResponseContext resc, boolean futureRequest,
                                  Application application, int qos) {
        boolean ok = true;
        // The stream is stored under this property key in the request context, and both header
        // copying and sendRequest read from it.
        RequestInputStream ris =
            (RequestInputStream) rc.getProperty("$REQUEST_INPUT_STREAM$");
        // Set before the headers are copied, so the connection carries the protocol tag alongside
        // the copied headers.
        pc.addHeader("SERVER_PROTOCOL", "corbaloc");
        copyRequestHeaders(ris, pc);
        try {
            int contentLength = getContentLength(rc);
            pc.sendRequest(rc, contentLength, ris);
            forwardResponse(resc, pc, 256);
        } catch (IOException e) {
            ok = false;
        }
        return ok;
    }

    private int getContentLength(RequestContext rc) {
        return 0;
    }

    public void processFailure(int failureMode, Object failureObj,
                               RequestContext rc, ResponseContext resc) {
    }

    /**
     * For a Key property of "NameService" this gives "/NameService". If the property is absent,
     * string concatenation yields "/null".
     */
    public String getURIPath(RequestContext rc) {
        return "/" + rc.getProperty("Key");
    }

    public Object getAttribute(RequestContext rc, java.lang.String key) {
        return null;
    }
    
}
