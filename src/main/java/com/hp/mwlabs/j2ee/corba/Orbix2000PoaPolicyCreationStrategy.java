/*
 * Extends a given set of POA policies with two ORB-specific policies: a direct persistence mode
 * and a well-known addressing scope named by a string.
 */
package com.hp.mwlabs.j2ee.corba;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.gallerel.corba.IT_PortableServer.PersistenceModePolicyValue;
import com.gallerel.corba.IT_PortableServer.PersistenceModePolicyValueHelper;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.PortableServer.POA;

public class Orbix2000PoaPolicyCreationStrategy extends PoaPolicyCreationStrategy {

  private static Logger m_logger = LogChannelFactory.getChannel("POA-Creation").getLogger();

  /**
   * Returns a new array two entries longer; three input policies give five, with the added ones at
   * indices 3 and 4. If either creation throws PolicyError, the error is logged and the original
   * array is returned unchanged, with no extra policy added.
   */
  public Policy[] createPoaPolicies(Policy[] policies, POA rootPoa, ORB orb) {

    Any persistent_mode_policy_value = orb.create_any();
    Any well_known_addressing_policy_value = orb.create_any();

    PersistenceModePolicyValueHelper.insert(persistent_mode_policy_value,
                                            PersistenceModePolicyValue.DIRECT_PERSISTENCE);
    well_known_addressing_policy_value.insert_string("HpasConfigScope");

    int originalLength = policies.length;
    Policy[] newPolicies = new Policy[originalLength + 2];
    for(int i = 0; i < originalLength; i++) {
      newPolicies[i] = policies[i];
    }
    try {
      // Orbix-specific policy type ids: persistence mode, then well-known addressing
      newPolicies[originalLength] = orb.create_policy(1230266192, persistent_mode_policy_value);
      newPolicies[originalLength + 1] =
        orb.create_policy(1230266178, well_known_addressing_policy_value);
      return newPolicies;
    } catch (PolicyError pee) {
      m_logger.error("policyError", pee);
      return policies;
    }
  }
}
