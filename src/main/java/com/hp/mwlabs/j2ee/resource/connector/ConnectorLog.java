/*
 * Hands out loggers for the connector code from a replaceable static channel, falling back to the
 * factory's default channel while none is set. setChannel only replaces the channel when none is
 * set yet or when clearing it with null, and it logs each change on the base channel.
 */
package com.hp.mwlabs.j2ee.resource.connector;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

public class ConnectorLog
{
  public static final boolean DEBUG = true;
  public static final String CLASS = ConnectorLog.class.getName();
  public static final String CONNECTOR_DEFAULT_CHANNEL = "kernel.j2ee-partition.connector";
  public static final String CONNECTOR_DEFAULT_BUNDLE = "com.hp.mwlabs.j2ee.resource.connector";
  private static LogChannel m_channel = null;
  private static LogChannel m_baseChannel = LogChannelFactory.getChannel();

  public static void setChannel(LogChannel channel)
  {
    if ((m_channel == null) || (channel == null)) {
      m_baseChannel.getLogger().info("SETTING_CHANNEL", channel);
      ConnectorLog.m_channel = channel;
    }
  }

  public static Logger getLogger()
  {
    return getLogger(CONNECTOR_DEFAULT_CHANNEL, CONNECTOR_DEFAULT_BUNDLE);
  }

  public static Logger getLogger(String bundle)
  {
    return getLogger(CONNECTOR_DEFAULT_CHANNEL, bundle);
  }

  /**
   * The channel argument is not used; only the bundle picks the logger.
   */
  public static Logger getLogger(String channel, String bundle)
  {
    LogChannel lc = m_channel;
    if (lc == null) {
      lc = m_baseChannel;
    }
    return lc.getLogger(bundle);
  }
}
