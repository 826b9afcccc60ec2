// Stand-in for the outside logging framework's level constants.
package com.hp.mw.common.util.logging;

public interface LogConstants
{
    LogLevel LOG_LEVEL_CRITICAL = LogLevel.CRITICAL;
    LogLevel LOG_LEVEL_ERROR = LogLevel.ERROR;
    LogLevel LOG_LEVEL_WARNING = LogLevel.WARNING;
    LogLevel LOG_LEVEL_INFO = LogLevel.INFO;
    LogLevel LOG_LEVEL_DEBUG = LogLevel.DEBUG;
    LogLevel LOG_LEVEL_FLOW = LogLevel.FLOW;
}
