/*
 * Builds an "IDL:<class name>/1.0" id string from an exception instance or from its class.
 */
package com.gallerel.gnippam;

public class ExceptionMangle {

    public static String getExceptionName(Exception thrown) {
        return "IDL:" + thrown.getClass().getName() + "/1.0";
    }

    public static String getExceptionName(Class thrown) {
        return "IDL:" + thrown.getName() + "/1.0";
    }
}
