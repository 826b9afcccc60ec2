/*
 * Picks a POA policy strategy according to the ORB implementation class. The ORB class name comes
 * from setORBClassName or, failing that, the org.omg.CORBA.ORBClass system property. getStrategy
 * looks the name up in STRATEGIES and instantiates the matching class reflectively through its
 * no-arg constructor. Every failure surfaces as the unchecked UnsupportedORBException.
 */
package com.hp.mwlabs.j2ee.corba;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.POA;

public abstract class PoaPolicyCreationStrategy {

  public static final String ORB_CLASS_PROPERTY = "org.omg.CORBA.ORBClass";


  /**
   * Each row pairs an ORB implementation class name with the strategy class to use; matching is by
   * exact string equality.
   */
  private static final String[][] STRATEGIES = {
        { "com.gallerel.corba.art.artimpl.ORBImpl", "com.hp.mwlabs.j2ee.corba.Orbix2000PoaPolicyCreationStrategy" },
        { "com.sun.corba.ee.impl.orb.ORBImpl", "com.hp.mwlabs.j2ee.corba.StandardPoaPolicyCreationStrategy" },
  };


  private static String m_orbClassName;

  public static PoaPolicyCreationStrategy getStrategy() throws UnsupportedORBException{

    try {
      return (PoaPolicyCreationStrategy)Class.forName(getStrategyClassName()).newInstance();
    } catch (InstantiationException e) {
      throw new UnsupportedORBException(e);
    } catch (IllegalAccessException e) {
      throw new UnsupportedORBException(e);
    } catch(ClassNotFoundException e) {
      throw new UnsupportedORBException(e);
    }
  }

  /**
   * Setting the same name again is allowed. Once a name is set, a different one throws, and this
   * includes a name cached from the system property by an earlier lookup.
   */
  public static void setORBClassName(String className) {
    if (m_orbClassName != null && !m_orbClassName.equals(className))
      throw new IllegalStateException("The orb class name has already been specified");
    
    m_orbClassName = className;
  }

  public abstract Policy[] createPoaPolicies(Policy[] policies,POA rootPoa,ORB orb);
  
  private static String getStrategyClassName() throws UnsupportedORBException{
    if (getOrbClassName() == null)
      throw new UnsupportedORBException("No orb class found");

    for(int i = 0; i < STRATEGIES.length; i++) {
      if(STRATEGIES[i][0].equals(getOrbClassName())) {
        return STRATEGIES[i][1];
      }
    }
    throw new UnsupportedORBException("No strategy class found for orb class: " + getOrbClassName());
  }

  private static String getOrbClassName() {
    if (m_orbClassName == null) {
      m_orbClassName = System.getProperty(ORB_CLASS_PROPERTY);
    }
    return m_orbClassName;
  }
}
