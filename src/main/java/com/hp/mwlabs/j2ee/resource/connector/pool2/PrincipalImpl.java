package com.hp.mwlabs.j2ee.resource.connector.pool2;

import java.security.Principal;

/**
 * A java.security.Principal implementation.
 *
 */
public class PrincipalImpl implements Principal {
    /**
     * The name must be non-null, since hashCode and equals call methods on it.
     */
    String m_user;

    /**
     * Constructor.
     */
    public PrincipalImpl(String user) {
        m_user = user;
    }

    /**
     * Return my username.
     * @return java.lang.String
     */
    public String getName() {
        return m_user;
    }

    /**
     * Return a hash code for my username.
     * @return int
     */
    public int hashCode() {
        return m_user.hashCode();
    }

    /**
     * Determine if "other" represents a Principal equal to me.
     * @return boolean
     */
    public boolean equals(Object other) {
        // Equality is by name against any Principal implementation, not only PrincipalImpl.
        if (! (other instanceof Principal)) {
            return false;
        }
        else if (((Principal)other).getName().equals(m_user)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Return a printable description of the current instance.
     * @return java.lang.String
     */
    public String toString() {
        return m_user;
    }
}
