/*
 * Copies every element of a given Enumeration into a Vector so the sequence can be serialized,
 * then enumerates that Vector through a transient cursor created on first use, so a deserialized
 * copy starts again from its first element.
 */
package com.gallerel.gnippam;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class SerializableEnumeration implements Enumeration, Serializable {
    Vector elements = new Vector();
    transient Enumeration enumeration;

    /**
     * Drains e completely, leaving it exhausted for the caller.
     */
    public SerializableEnumeration(Enumeration e) {
        while(e.hasMoreElements()) {
            elements.add(e.nextElement());
        }
    }

    public boolean hasMoreElements() {
        // The cursor is null until the first call here or in nextElement, and again after
        // deserialization.
        if (enumeration == null) {
            enumeration = elements.elements();
        }
        return enumeration.hasMoreElements();
    }
    public Object nextElement() {
        if (enumeration == null) {
            enumeration = elements.elements();
        }
        return enumeration.nextElement();
    }
}
