/*
 * Looks up the name server host and port for an application. addMap registers implementations into
 * one shared aggregate, and getInstance returns that aggregate so callers can query every
 * registered map through it.
 */
package com.hp.mwlabs.j2ee.corba;

public abstract class ApplicationServerMap {


  private static AggregateApplicationServerMap m_instance = new AggregateApplicationServerMap ();

  public static void addMap (ApplicationServerMap map) {
    m_instance.add (map);
  }

  public static ApplicationServerMap getInstance () {
    return m_instance;
  }

  public abstract String getNameServerHost (String applicationName);

  public abstract String getNameServerPort (String applicationName);
}
