/*
 * An object ID that also carries an EJB name, serialized and extracted through HPObjectID.
 */
package com.hp.mwlabs.j2ee.corba;

import com.hp.mwlabs.j2ee.Application;

public class EJBObjectID extends HPObjectID {

  private String m_ejbName;

  public EJBObjectID(Application application, String ejbName) {
    super(application);
    m_ejbName = ejbName;
  }
  
  /**
   * Delegates to the delimiter check, so it returns true for any delimited ID, not only EJB ones.
   */
  public static boolean hasEJBObjectID(byte[] key) {
    return HPObjectID.hasHPObjectID(key);
  }
  
  public String getEjbName() {
    return m_ejbName;
  }
  
  public String getFullName() {
    return getApplication().getApplicationName() + "." + m_ejbName;
  }
}
