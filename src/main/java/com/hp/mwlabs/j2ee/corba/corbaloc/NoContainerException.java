/*
 * Checked exception that carries no message or cause.
 */
package com.hp.mwlabs.j2ee.corba.corbaloc;

class NoContainerException extends Exception {
 
    NoContainerException() {
    }

}
