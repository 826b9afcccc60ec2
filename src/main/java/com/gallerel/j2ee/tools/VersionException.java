/*
 * Checked exception type that adds no fields or methods to Exception.
 */
package com.gallerel.j2ee.tools;

public class VersionException extends Exception {
}
