package com.hp.mwlabs.j2ee.containers.example;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;

/**
 * The example's remote object: an EJB home exported over RMI-IIOP.
 */
public interface CalcHome extends EJBHome
{
    public int add(int a, int b) throws RemoteException;
}
