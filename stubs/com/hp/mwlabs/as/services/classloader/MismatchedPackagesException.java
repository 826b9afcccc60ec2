// Stand-in for the outside application class loader service: an application's loader that
// cannot be had because its packages do not match.
package com.hp.mwlabs.as.services.classloader;

public class MismatchedPackagesException extends Exception
{
    public MismatchedPackagesException(String message) {
        super(message);
    }
}
