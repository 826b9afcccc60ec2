package com.gallerel.gnippam.sample;

/**
 * Application exception declared by the sample interface.
 */
public class CalcException extends Exception {
    public CalcException(String message) {
        super(message);
    }
}
