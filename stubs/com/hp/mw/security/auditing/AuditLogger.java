// Stand-in for the outside auditing API: audit messages go to a log channel, their keys looked
// up in the bundle named by the audited class (see the logging stand-in).
package com.hp.mw.security.auditing;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogLevel;
import com.hp.mw.common.util.logging.Logger;

public class AuditLogger
{
    private Logger m_logger;

    public AuditLogger(LogChannel channel, String cls) {
        m_logger = channel.getLogger(cls);
    }

    public void log(LogLevel level, String key, Object... args) {
        m_logger.log(level, key, args);
    }
}
