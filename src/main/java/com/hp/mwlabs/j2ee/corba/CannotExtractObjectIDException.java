/*
 * Signals that an object key lacks the start or end delimiter; because it extends IOException,
 * callers catching IOException also catch it.
 */
package com.hp.mwlabs.j2ee.corba;

import java.io.IOException;

class CannotExtractObjectIDException extends IOException {
}
