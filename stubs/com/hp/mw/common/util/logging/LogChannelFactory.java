// Stand-in for the outside logging framework's channel factory: a channel is a named
// java.util.logging logger.
package com.hp.mw.common.util.logging;

import java.util.HashMap;
import java.util.Map;

public class LogChannelFactory
{
    private static final String DEFAULT_CHANNEL = "mw";
    private static final Map s_channels = new HashMap();

    public static LogChannel getChannel() {
        return getChannel(DEFAULT_CHANNEL);
    }

    public static synchronized LogChannel getChannel(String name) {
        LogChannel channel = (LogChannel) s_channels.get(name);
        if (channel == null) {
            channel = new LogChannel(name);
            s_channels.put(name, channel);
        }
        return channel;
    }
}
