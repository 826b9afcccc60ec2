package com.hp.mwlabs.common.util;

/**
 * Reads XML Schema lexical values (xsd:boolean, xsd:int). A value that is not of the type throws
 * IllegalArgumentException.
 */
public class SchemaTypeUtil
{
    public static boolean booleanValue(String value)
    {
        String trimmed = (value == null) ? null : value.trim();
        if ("true".equals(trimmed) || "1".equals(trimmed)) {
            return true;
        }
        if ("false".equals(trimmed) || "0".equals(trimmed)) {
            return false;
        }
        throw new IllegalArgumentException(value);
    }

    public static int intValue(String value)
    {
        if (value == null) {
            throw new IllegalArgumentException();
        }
        return Integer.parseInt(value.trim());
    }
}
