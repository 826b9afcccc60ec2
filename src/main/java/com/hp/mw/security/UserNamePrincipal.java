/*
 * A user known only by name, which drives its equality, hash and text.
 */
package com.hp.mw.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user, known by name.
 */
public class UserNamePrincipal implements Principal, Serializable
{
    private String m_name;

    public UserNamePrincipal(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Matches only another UserNamePrincipal, so a RealmPrincipal of equal name stays a distinct
     * member of a subject's principal set.
     */
    public boolean equals(Object o)
    {
        return (o instanceof UserNamePrincipal) && m_name.equals(((UserNamePrincipal) o).m_name);
    }

    public int hashCode()
    {
        return m_name.hashCode();
    }

    public String toString()
    {
        return m_name;
    }
}
