package com.hp.mw.security;

import java.util.Iterator;

import javax.security.auth.Subject;

/**
 * Helpers on subjects.
 */
public class SecurityUtils
{
    /**
     * Returns the subject's primary principal, or null when the subject is null or has none.
     */
    public static PrimaryPrincipal getPrimaryPrincipal(Subject subject)
    {
        if (subject != null) {
            Iterator it = subject.getPrincipals(PrimaryPrincipal.class).iterator();
            if (it.hasNext()) {
                return (PrimaryPrincipal) it.next();
            }
        }
        return null;
    }
}
