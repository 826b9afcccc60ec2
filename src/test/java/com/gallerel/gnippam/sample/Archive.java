package com.gallerel.gnippam.sample;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Sample remote interface whose method declares a subclass exception, an unrelated one, then a
 * superclass of the first.
 */
public interface Archive extends Remote {
    void open(String name) throws FileNotFoundException, CalcException, IOException, RemoteException;
}
