package com.hp.mw.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * The principal that stands for a subject: its user principal together with the realm it logged
 * in to (null when the login named no realm). Its name is the user's name.
 */
public class PrimaryPrincipal implements Principal, Serializable
{
    private Principal m_principal;

    private RealmPrincipal m_realmPrincipal;

    public PrimaryPrincipal(Principal principal, RealmPrincipal realmPrincipal)
    {
        m_principal = principal;
        m_realmPrincipal = realmPrincipal;
    }

    public Principal getPrincipal()
    {
        return m_principal;
    }

    public String getName()
    {
        return m_principal == null ? null : m_principal.getName();
    }

    public String toString()
    {
        return m_realmPrincipal == null ? getName() : getName() + "@" + m_realmPrincipal.getName();
    }
}
