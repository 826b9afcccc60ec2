// Stand-in for the outside auditing API: the constants of audit logging.
package com.hp.mw.security.auditing;

public interface AuditLogConstants
{
}
