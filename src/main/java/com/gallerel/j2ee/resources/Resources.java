package com.gallerel.j2ee.resources;

/**
 * There is nothing that needs to be called in this class.
 * It is here to give access to some resource files,
 * which are looked up relative to this class.
 * 
 * This class must remain in this package.
 *
 */

public class Resources {
}
