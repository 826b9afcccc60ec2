package com.gallerel.j2ee.util;

public class Text {

    /**
     * Returns s with its first character in upper case: "long" gives "Long".
     */
    public static String capitalize(String s) {
	if (s.length() == 0)
	    return s;
	return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
