/*
 * Turns transactions, javax.transaction status codes and XA flag words into text for log messages.
 * toString appends the status text from statusString(Transaction), which reads the live status and
 * hands it to statusString(int), a lookup in the name table. flagString breaks a flag word into
 * named bits. None of these throw: a null transaction, an unknown status code or a failing
 * getStatus each yields text instead.
 */
package com.hp.mwlabs.j2ee.resource.connector.pool2;

import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * Printable forms of transactions, their status codes and XA flags for the pool's log messages.
 */
public class TxUtil
{
    private static final String[] STATUS_NAMES = {
        "ACTIVE", "MARKED_ROLLBACK", "PREPARED", "COMMITTED", "ROLLEDBACK",
        "UNKNOWN", "NO_TRANSACTION", "PREPARING", "COMMITTING", "ROLLING_BACK"
    };

    private TxUtil() {}

    public static String toString(Transaction tx) {
        if (tx == null)
            return "(no tx)";
        return tx + "[" + statusString(tx) + "]";
    }

    public static String statusString(Transaction tx) {
        if (tx == null)
            return statusString(Status.STATUS_NO_TRANSACTION);
        try {
            return statusString(tx.getStatus());
        } catch (Exception e) {
            return "STATUS_ERROR(" + e + ")";
        }
    }

    public static String statusString(int status) {
        // the javax.transaction.Status codes are 0 to 9, in the order of STATUS_NAMES
        if (status >= 0 && status < STATUS_NAMES.length)
            return STATUS_NAMES[status];
        // A code outside the table, for example 12 or -1, gives "STATUS(12)" or "STATUS(-1)".
        return "STATUS(" + status + ")";
    }

    public static String flagString(int flags) {
        if (flags == XAResource.TMNOFLAGS)
            return "TMNOFLAGS";
        StringBuffer buf = new StringBuffer();
        int[] bits = { XAResource.TMJOIN, XAResource.TMRESUME, XAResource.TMSUCCESS, XAResource.TMFAIL,
                       XAResource.TMSUSPEND, XAResource.TMONEPHASE, XAResource.TMSTARTRSCAN, XAResource.TMENDRSCAN };
        String[] names = { "TMJOIN", "TMRESUME", "TMSUCCESS", "TMFAIL",
                           "TMSUSPEND", "TMONEPHASE", "TMSTARTRSCAN", "TMENDRSCAN" };
        // Each known bit that is set is named in table order, not bit order, and then cleared from
        // flags. Whatever is left after the loop has no name and is printed in hex, so TMJOIN
        // together with bit 0x1 gives "TMJOIN|0x1".
        for (int i = 0; i < bits.length; i++) {
            if ((flags & bits[i]) != 0) {
                // The separator goes in only when a name is already present.
                buf.append(buf.length() > 0 ? "|" : "").append(names[i]);
                flags &= ~bits[i];
            }
        }
        if (flags != 0)
            buf.append(buf.length() > 0 ? "|" : "").append("0x").append(Integer.toHexString(flags));
        return buf.toString();
    }
}
