package com.gallerel.gnippam.sample;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Sample remote interface for the code generator and the RMI-IIOP runtime tests.
 */
public interface Calc extends Remote {
    int add(int a, int b) throws RemoteException;
    long add(long a, long b) throws RemoteException;
    String concat(String a, String b) throws RemoteException;
    double[] scale(double[] values, double factor) throws RemoteException;
    boolean in(char c, byte b, short s, float f) throws RemoteException;
    void check(int value) throws CalcException, RemoteException;
}
