// Stand-in for the outside logging framework's level type: each level has a one-letter code
// and maps onto a java.util.logging level.
package com.hp.mw.common.util.logging;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class LogLevel
{
    private static final Map s_byCode = new HashMap();

    static final LogLevel CRITICAL = new LogLevel("C", "CRITICAL", Level.SEVERE);
    static final LogLevel ERROR = new LogLevel("E", "ERROR", Level.SEVERE);
    static final LogLevel WARNING = new LogLevel("W", "WARNING", Level.WARNING);
    static final LogLevel STATUS = new LogLevel("S", "STATUS", Level.INFO);
    static final LogLevel INFO = new LogLevel("I", "INFO", Level.INFO);
    static final LogLevel DEBUG = new LogLevel("D", "DEBUG", Level.FINE);
    static final LogLevel FLOW = new LogLevel("F", "FLOW", Level.FINER);

    /** From the most to the least verbose. */
    static final LogLevel[] ORDERED = { FLOW, DEBUG, INFO, WARNING, ERROR };

    private String m_code;
    private String m_name;
    private Level m_level;

    private LogLevel(String code, String name, Level level) {
        m_code = code;
        m_name = name;
        m_level = level;
        s_byCode.put(code, this);
    }

    /** The level with this code, or null for an unknown code. */
    public static LogLevel getByCode(String code) {
        return (LogLevel) s_byCode.get(code);
    }

    /** True when a message at level passes a channel set to channelLevel. */
    public static boolean isEnabled(LogLevel level, LogLevel channelLevel) {
        return level.m_level.intValue() >= channelLevel.m_level.intValue();
    }

    Level getLevel() {
        return m_level;
    }

    public String toString() {
        return m_name;
    }
}
