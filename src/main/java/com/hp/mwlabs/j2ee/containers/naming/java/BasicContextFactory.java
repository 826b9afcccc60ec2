package com.hp.mwlabs.j2ee.containers.naming.java;

import com.hp.mwlabs.j2ee.containers.deployment.ComponentDescriptor;


/**
 * Makes the empty java: context of a component; J2EEContextFactory binds its references.
 */
public class BasicContextFactory {
   protected BasicContextFactory() {
   }

   public static JavaContext createContext(ComponentDescriptor compD) {
      return new JavaContext();
   }
}
