package com.gallerel.gnippam.sample;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote super-interface of the sample interface; no stub is generated for it.
 */
public interface Adder extends Remote {
    int add(int a, int b) throws RemoteException;
}
