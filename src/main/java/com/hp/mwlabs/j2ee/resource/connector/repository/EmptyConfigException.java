/*
 * ConnectorConfigException subtype with the same no-argument and message constructors.
 */
package com.hp.mwlabs.j2ee.resource.connector.repository;

public class EmptyConfigException extends ConnectorConfigException {

    public EmptyConfigException () { super(); }

    public EmptyConfigException (String message) { super(message); }
}
