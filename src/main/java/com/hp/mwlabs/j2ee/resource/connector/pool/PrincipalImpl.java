package com.hp.mwlabs.j2ee.resource.connector.pool;

import java.security.Principal;

/**
 * A simple generic component of an otherwise opaque
 * credential. Used for pooling.
 */
public class PrincipalImpl implements Principal {
    String m_user;

    public PrincipalImpl  (String user) {
	m_user = user;
    }
    // java.security.Principal
    public String getName () {
	return m_user;
    }
    // java.lang.Object
    public int hashCode () {
	return m_user.hashCode();
    }
    // java.lang.Object
    public boolean equals (Object other) {
	// Equal to any Principal with the same name, not only to another PrincipalImpl. Hash agreement
	// then relies on the other type hashing by name as well.
	if (other instanceof Principal) {
	    if (((Principal)other).getName().equals(m_user)) {
		return true;
	    }
	    return false;
	}
	return false;
    }
    // java.lang.Object
    public String toString () {
	return m_user;
    }
}
