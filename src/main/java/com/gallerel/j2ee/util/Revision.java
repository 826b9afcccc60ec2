/*
 * Returns the text between a string's first and last spaces, such as "1.4" from "$Revision: 1.4
 * $", or "0.0" when that fails.
 */
package com.gallerel.j2ee.util;

public class Revision {

    public static String getVersion(String s) {
	String version = "0.0";
	try {
	    int firstSpace = s.indexOf(' ');
	    int lastSpace = s.lastIndexOf(' ');
	    version = s.substring(firstSpace + 1, lastSpace);
	} catch (Exception ex) {
	}
	return version;
    }
}
