/*
 * Lets application code set outgoing local data and read local or received data; getters raise
 * NoContext when none is stored.
 */
package com.hp.mwlabs.j2ee.corba.interceptors.requestcontext;

import com.hp.mwlabs.j2ee.corba.interceptors.requestcontext.CurrentPackage.NoContext;

public interface Current
        extends org.omg.CORBA.Current
{
    public abstract String getLocalData() throws NoContext;

    public abstract void setLocalData(String data);

    public abstract String getReceivedData() throws NoContext;
}
