/*
 * A realm known only by name; PrimaryPrincipal.toString shows it after an "@", as user@realm.
 */
package com.hp.mw.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * The realm a subject logged in to, known by its name.
 */
public class RealmPrincipal implements Principal, Serializable
{
    private String m_name;

    public RealmPrincipal(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Equal only to another RealmPrincipal of the same name, never to a UserNamePrincipal that
     * shares it.
     */
    public boolean equals(Object o)
    {
        return (o instanceof RealmPrincipal) && m_name.equals(((RealmPrincipal) o).m_name);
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
