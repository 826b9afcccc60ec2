/*
 * Implements the sample remote interface with results the round-trip test checks. check has three
 * outcomes: a negative value throws the declared checked exception, zero throws an unchecked one
 * that the caller receives wrapped, and a positive value returns normally.
 */
package com.gallerel.gnippam.sample;

/**
 * Implementation of the sample interface, exported in the RMI-IIOP tests.
 */
public class CalcImpl implements Calc {
    public int add(int a, int b) {
        return a + b;
    }

    public long add(long a, long b) {
        return a + b;
    }

    public String concat(String a, String b) {
        return a + b;
    }

    public double[] scale(double[] values, double factor) {
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = values[i] * factor;
        return result;
    }

    public boolean in(char c, byte b, short s, float f) {
        // True only for these exact arguments.
        return c == 'x' && b == 1 && s == 2 && f == 3.5f;
    }

    public void check(int value) throws CalcException {
        if (value < 0)
            throw new CalcException("negative: " + value);
        if (value == 0)
            throw new IllegalStateException("zero");
    }
}
