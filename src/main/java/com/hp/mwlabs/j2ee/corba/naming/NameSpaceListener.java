/*
 * Callback run when a namespace is created; it may throw any exception.
 */
package com.hp.mwlabs.j2ee.corba.naming;

public interface NameSpaceListener {

  public void nameSpaceCreated(NameSpace namespace) throws Exception;

}
