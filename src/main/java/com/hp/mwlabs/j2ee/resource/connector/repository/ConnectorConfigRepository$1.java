/*
 * Declares a package-private class that has no fields, constructors or methods of its own.
 */
package com.hp.mwlabs.j2ee.resource.connector.repository;

class ConnectorConfigRepository$1
{
}
