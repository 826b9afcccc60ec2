/*
 * Unchecked failure to find a POA strategy. The Throwable constructor keeps only the cause's
 * toString text as the message, not the cause itself.
 */
package com.hp.mwlabs.j2ee.corba;

class UnsupportedORBException extends RuntimeException {
  
  public UnsupportedORBException(String reason) {
    super(reason);
  }
  
  public UnsupportedORBException(Throwable reason) {
    super(reason.toString());
  }
}
