package com.hp.mw.j2ee.resource.connector.framework;

import java.io.PrintWriter;

/**
 * This class contains common attributes and utilities for multiple classes in the resource adapter package,
 * such as a logging service.
 */
public class JCXCommon {
    /**
     * Levels are compared numerically in log(int, String). A message is written when its level is
     * at most the instance level, so a higher setting writes more. ALL (10) is above every other
     * level.
     */
    public final static int LOG_LEVEL_NONE = 0x00;
    public final static int LOG_LEVEL_FLOW = 0x01;
    public final static int LOG_LEVEL_DEBUG = 0x02;
    public final static int LOG_LEVEL_INFO = 0x03;
    public final static int LOG_LEVEL_WARNING = 0x04;
    public final static int LOG_LEVEL_ERROR = 0x05;
    public final static int LOG_LEVEL_ALL = 0x0A;

    private PrintWriter m_writer; // log message writer
    /**
     * Defaults to 0 (NONE), so nothing is written until both a level and a writer have been set.
     */
    private int m_logLevel; // debugging level
    private String m_logKey; // key to identify this instance

    /**
     * Sets the log writer for the adapter.
     * All log messages are written to the writer.  By default none is set
     * and logging is disabled.
     *
     * @param out the target for logs.
     * @see #getLogWriter
     */
    public void setLogWriter(PrintWriter out) {
        m_writer = out;
    }

    /**
     * Gets the log writer.
     *
     * @return the log writer
     * @see #setLogWriter
     */
    public PrintWriter getLogWriter() {
        return m_writer;
    }

    /**
     * Sets the log level for this instance.
     *
     * @param level the log level
     * @see #getLogLevel
     */
    public void setLogLevel(int level) {
        m_logLevel = level;
    }

    /**
     * Gets the log level.
     *
     * @return the current log level
     * @see #setLogLevel
     */
    public int getLogLevel() {
        return m_logLevel;
    }

    /**
     * Utility to write a log message upon entry to a method.
     * @param clazz qualified name of a class
     * @param method name of the method
     */
    protected void enter(String clazz, String method) {
        log(LOG_LEVEL_FLOW, "ENTER: " + clazz + "." + method);
    }

    /**
     * Utility to write a log message upon exit from a method
     * @param clazz qualified name of a class
     * @param method name of the method
     */
    protected void exit(String clazz, String method) {
        log(LOG_LEVEL_FLOW, "EXIT: " + clazz + "." + method);
    }

    /**
     * Utility method to log an object at the default logging level (= DEBUG).
     * @param object The message
     */
    protected void log(String object) {
        log(LOG_LEVEL_DEBUG, object);
    }

    /**
     * A convenience method for writing a log message to the m_writer of
     * this class.
     *
     * @param level the logging level
     * @param log_object message object.
     */
    protected void log(int level, String log_object) {
        // Level 0 messages are never written. Example: with the instance level at INFO (3), FLOW,
        // DEBUG and INFO messages are written, while WARNING and ERROR messages are dropped.
        if (level > LOG_LEVEL_NONE  && level <= m_logLevel && m_writer != null) {
            m_writer.println(log_object);
        }
    }
}
