/*
 * A Principal for a role whose equality, hash code and text all come from the name alone, so two
 * roles with equal names count as one in a set.
 */
package com.hp.mwlabs.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A role, known by its name.
 */
public class BasicRole implements Principal, Serializable
{
    private String m_name;

    public BasicRole(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public boolean equals(Object o)
    {
        return (o instanceof BasicRole) && m_name.equals(((BasicRole) o).m_name);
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
