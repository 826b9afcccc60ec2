package com.hp.mwlabs.j2ee.corba;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.POA;

/**
 * For an ORB that needs no policies of its own: the common policies are used as they are.
 */
public class StandardPoaPolicyCreationStrategy extends PoaPolicyCreationStrategy {

  public Policy[] createPoaPolicies(Policy[] policies, POA rootPoa, ORB orb) {
    return policies;
  }
}
