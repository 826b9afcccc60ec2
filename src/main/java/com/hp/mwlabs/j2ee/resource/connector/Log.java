/*
 * Holds one process-wide Log built around a named LogChannel, and hands out Loggers from that
 * channel by resource bundle name.
 */
package com.hp.mwlabs.j2ee.resource.connector;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

public class Log
{
    //****************************************************************************************************
    // Singleton
    //****************************************************************************************************
    private static Log s_theLog = null;
    /**
     * Returns null until setInstance has been called.
     */
    public static Log getInstance() {
        return s_theLog;
    }
    public static void setInstance(Log theLog) {
        s_theLog = theLog;
    }
    /**
     * Builds a new Log on the named channel but does not install it; pass the result to
     * setInstance so that getInstance returns it.
     */
    public static Log createInstance(String name) {
        return new Log(LogChannelFactory.getChannel(name));
    }

    private LogChannel m_channel;

    private Log(LogChannel aChannel) {
        m_channel = aChannel;
    }

    public Logger getLogger(String bundleName) {
        return m_channel.getLogger(bundleName);
    }
}
