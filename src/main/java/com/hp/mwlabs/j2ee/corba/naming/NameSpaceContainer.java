/*
 * Supplies current namespaces and accepts listeners for namespaces created later.
 */
package com.hp.mwlabs.j2ee.corba.naming;

public interface NameSpaceContainer {

  public NameSpace[] getNameSpaces();

  public void addNameSpaceListener(NameSpaceListener listener);

}
