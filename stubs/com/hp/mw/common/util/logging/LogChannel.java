// Stand-in for the outside logging framework's channel over java.util.logging. Messages are
// keys looked up in the resource bundle named by the logging class (see Logger).
package com.hp.mw.common.util.logging;

import java.util.logging.Level;

public class LogChannel
{
    private static final StackWalker s_walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private java.util.logging.Logger m_logger;

    LogChannel(String name) {
        m_logger = java.util.logging.Logger.getLogger(name);
    }

    /** A logger whose bundle is named by the calling class. */
    public Logger getLogger() {
        return new Logger(this, s_walker.getCallerClass().getName());
    }

    /** A logger whose bundle is the given class or bundle name. */
    public Logger getLogger(String bundle) {
        return new Logger(this, bundle);
    }

    /** The most verbose level this channel lets through. */
    public LogLevel getLevel() {
        java.util.logging.Logger logger = m_logger;
        while (logger.getLevel() == null && logger.getParent() != null) {
            logger = logger.getParent();
        }
        Level level = logger.getLevel() != null ? logger.getLevel() : Level.INFO;
        for (int i = 0; i < LogLevel.ORDERED.length; i++) {
            if (LogLevel.ORDERED[i].getLevel().intValue() >= level.intValue()) {
                return LogLevel.ORDERED[i];
            }
        }
        return LogLevel.CRITICAL;
    }

    public void error(String cls, String key, Object... args) {
        getLogger(cls).log(LogLevel.ERROR, key, args);
    }

    public void log(LogLevel level, String cls, int code, Object... args) {
        getLogger(cls).log(level, String.valueOf(code), args);
    }

    java.util.logging.Logger getJulLogger() {
        return m_logger;
    }
}
