package com.hp.mw.resource.pool;

import java.util.HashSet;
import java.util.Set;

import javax.resource.spi.ConnectionRequestInfo;
import javax.security.auth.Subject;

/**
 * An opaque holder for objects from within
 * an implementation that can be used by the pool to determine if two users
 * of the pool represent the same logical unit.
 * The primary goal is to determine if a connection in the pool
 * can be allocated to a new client, or if a new connection must
 * be created.  For example, if a pool holds connections to a
 * database for the purpose of getting labels and is using
 * application-supplied userids and passwords (from connection
 * request info) as the authentication schema in a container
 * then it might be critical for labels to be owned by a single
 * user.  In this case, the equals(Object) method for the user
 * must return true only if the users match.
 * Another strategy would be to also hold a principal or subject
 * serving as the current user. In this case a regular equals()
 * check would be sufficient.
 *
 * An implementation should use whatever strategy deemed appropriate
 * to enable the necessary information to be matched.
 *
 * For container managed connection pools created by J2EE-compliant
 * containers, subject matters only if ResourceDef's for the managed
 * connection factory and connection manager allow to determine that
 * subject is in use.
 */
public class PoolUser {
    //
    // The user's subject (hopefully they are logged in!)
    //
    public final Subject m_subject;
    /**
     * Both fields may be null; equals treats a null field on either side as no match.
     */
    public final ConnectionRequestInfo m_cri;

    /**
     * constructor. The subject will provide information about
     * who the client is (if known).
     * @param userInfo the information use for user authentication.
     * @param privateInfo the connection request info of the user.
     */
    public PoolUser(Subject userInfo, ConnectionRequestInfo privateInfo) {
        m_subject = userInfo;
        m_cri = privateInfo;
    }

    /**
     * equality check. If a user equals another user, with respects to the
     * implementation.
     *
     * A pool invokes this method to determine if a connection is
     * reusable because its current owner is the same as the new one,
     * or if a new connection must be created.
     *
     * For consistency, equals should be symmetric:
     *
     *  u1.equals(u2) == u2.equals(u1)
     *
     * but this is not strictly required (but highly recommended)
     */
    public boolean equals(Object aUser) {
        // Equal when both request infos are non-null and equal, or failing that when both subjects
        // are non-null and share at least one principal.
        boolean ret = false;

        if (aUser instanceof PoolUser) {
            PoolUser anotherUser = (PoolUser) aUser;
            ConnectionRequestInfo info = anotherUser.m_cri;
            Subject subj = anotherUser.m_subject;

            if (info != null && m_cri != null && info.equals(m_cri)) {
                ret = true;
            }

            if (!ret && subj != null && m_subject != null) {
                //
                // subject in use: equal if common set of principals are not empty.
                //

                Set principals = new HashSet(subj.getPrincipals());

                // removeAll returns true only if something was removed, that is, if at least one
                // principal is common to both subjects.
                if (principals.removeAll(m_subject.getPrincipals())) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * hash code for this object, the same for all users.
     */
    public int hashCode() {
        // equals joins users on equal request infos whatever their subjects, and on a shared
        // principal whatever their request infos, so two equal users may have neither the
        // subject nor the request info alike: all users hash alike.
        return 0;
    }

    /**
     * returns a string representation for this information.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("PoolUser[subj=");
        buf.append(m_subject);
        buf.append(", cri=");
        buf.append(m_cri);
        buf.append("]");

        return buf.toString();
    }
}
