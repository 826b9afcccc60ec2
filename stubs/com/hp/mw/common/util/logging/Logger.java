// Stand-in for the outside logging framework's logger over java.util.logging. A key is looked
// up in the resource bundle named by the logging class and formatted with its arguments
// (MessageFormat); a missing bundle or key prints the key with its arguments. A Throwable
// among the arguments is also logged with its stack trace.
package com.hp.mw.common.util.logging;

import com.hp.mw.common.util.ResourceManager;

public class Logger
{
    private LogChannel m_channel;
    private String m_bundle;

    Logger(LogChannel channel, String bundle) {
        m_channel = channel;
        m_bundle = bundle;
    }

    public LogChannel getChannel() {
        return m_channel;
    }

    public void critical(String key, Object... args) {
        log(LogLevel.CRITICAL, key, args);
    }

    public void error(String key, Object... args) {
        log(LogLevel.ERROR, key, args);
    }

    public void warn(String key, Object... args) {
        log(LogLevel.WARNING, key, args);
    }

    public void info(String key, Object... args) {
        log(LogLevel.INFO, key, args);
    }

    public void debug(String key, Object... args) {
        log(LogLevel.DEBUG, key, args);
    }

    public void enter(String cls, String method) {
        m_channel.getJulLogger().entering(cls, method);
    }

    public void log(LogLevel level, Throwable t) {
        java.util.logging.Logger logger = m_channel.getJulLogger();
        if (logger.isLoggable(level.getLevel())) {
            logger.logp(level.getLevel(), m_bundle, null, String.valueOf(t), t);
        }
    }

    public void log(LogLevel level, String key, Object... args) {
        java.util.logging.Logger logger = m_channel.getJulLogger();
        if (args == null) {
            args = new Object[0];
        }
        if (logger.isLoggable(level.getLevel())) {
            Throwable thrown = null;
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Throwable) {
                    thrown = (Throwable) args[i];
                }
            }
            logger.logp(level.getLevel(), m_bundle, null, ResourceManager.formatString(m_bundle, key, args), thrown);
        }
    }
}
