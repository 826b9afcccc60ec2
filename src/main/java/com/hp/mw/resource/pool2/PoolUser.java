package com.hp.mw.resource.pool2;

import java.util.HashSet;
import java.util.Set;

import javax.resource.spi.ConnectionRequestInfo;
import javax.security.auth.Subject;

/**
 * Class PoolUser denotes the user identification to a resource. The
 * identification can be composed of a Subject and a ConnectionRequestInfo. If
 * both of these two fields is empty, the user is supposed an anonymous user.
 * <p>
 * Both ConnectionFactory and LocalTransction use this information as their
 * parameter.
 * </p>
 */
public class PoolUser
{
	/** The Subject of the PoolUser */
	public final Subject				m_subject;

	/** The ConnectionRequestInfo of the PoolUser. */
	public final ConnectionRequestInfo	m_cri;

	/**
	 * Construct a new PoolUser by the specified Subject and
	 * ConnectionRequestInfo. At least one of the two parameters should <b>NOT</b>
	 * be <code>null</code>. Otherwise the new instance represents an
	 * anonymous user.
	 * 
	 * @param aSubject
	 *                the Subject of the user.
	 * @param aCri
	 *                the ConnectionRequestInfo of the user.
	 */
	public PoolUser(Subject aSubject, ConnectionRequestInfo aCri)
	{
		m_subject = aSubject;
		m_cri = aCri;
	}

	/**
	 * Compare this object with another to see if the two represents the same
	 * user.
	 */
	public boolean equals(Object aUser)
	{
		boolean ret = false;
		if (aUser instanceof PoolUser)
		{
			
			PoolUser anotherUser = (PoolUser) aUser;
			ConnectionRequestInfo info = anotherUser.m_cri;
			Subject subj = anotherUser.m_subject;
			// Matching request infos are enough, and the subjects are then not compared.
			if (info != null && m_cri != null)
			{
				if (info.equals(m_cri))
					ret = true;
			}
			// Two anonymous users are the same user.
			if (info == null && m_cri == null && subj == null && m_subject == null)
				ret = true;
			// Only reached when the infos did not match. A null on either side skips the check.
			if (!ret && subj != null && m_subject != null)
			{
				// Users match when their subjects share at least one principal
				Set principals = new HashSet(subj.getPrincipals());
				// removeAll returns true only if some principal was removed, that is, the sets
				// overlap. The copy leaves the other subject's set unchanged.
				if (principals.removeAll(m_subject.getPrincipals()))
					ret = true;
			}
		}
		return ret;
	}

	/**
	 * Calculate a hash value for this instance.
	 */
	public int hashCode()
	{
		// equals joins users on equal request infos whatever their subjects, and on a shared
		// principal whatever their request infos, so two equal users may have neither the
		// subject nor the request info alike: all users hash alike.
		return 0;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		// Prints the subject's principals rather than the whole Subject.
		buf.append("PoolUser[subj=").append(m_subject == null ? "(null)" : "" + m_subject.getPrincipals()).append(
				", cri=").append(m_cri).append("]");
		return buf.toString();
	}
}
