/*
 * Defines a CORBA user exception with no members, built from the repository id its helper
 * supplies.
 */
package com.hp.mwlabs.j2ee.corba.interceptors.requestcontext.CurrentPackage;

import org.omg.CORBA.UserException;

public final class NoContext extends UserException
{

    public NoContext ()
    {
        super(NoContextHelper.id());
    }

} // class NoContext
