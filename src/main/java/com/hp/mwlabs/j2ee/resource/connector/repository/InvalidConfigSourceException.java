/*
 * ConnectorConfigException subtype offering the same no-argument and message constructors.
 */
package com.hp.mwlabs.j2ee.resource.connector.repository;

public class InvalidConfigSourceException extends ConnectorConfigException {

    public InvalidConfigSourceException () { super(); }

    public InvalidConfigSourceException (String message) { super(message); }
}
