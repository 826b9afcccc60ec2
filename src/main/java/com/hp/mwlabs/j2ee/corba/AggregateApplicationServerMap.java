/*
 * Combines several ApplicationServerMaps into one and answers each lookup from the first
 * registered map that knows the application.
 */
package com.hp.mwlabs.j2ee.corba;

import java.util.ArrayList;
import java.util.Iterator;

class AggregateApplicationServerMap extends ApplicationServerMap {

  private ArrayList m_maps = new ArrayList ();

  /**
   * Duplicates, judged by equals, are ignored, so each map is asked at most once per lookup.
   */
  void add (ApplicationServerMap map) {
    if (!m_maps.contains (map))
      m_maps.add (map);
  }

   /**
    * Maps are tried in registration order and the first non-null host wins. A null result means no
    * map knows the application, or no maps are registered.
    */
   public String getNameServerHost (String applicationName) {

     for (Iterator i = m_maps.iterator (); i.hasNext ();) {
       ApplicationServerMap map = (ApplicationServerMap) i.next ();
       String host = map.getNameServerHost (applicationName);
       if (host != null)
         return host;
     }

     return null;
   }

   public String getNameServerPort (String applicationName) {

     for (Iterator i = m_maps.iterator (); i.hasNext ();) {
       ApplicationServerMap map = (ApplicationServerMap) i.next ();
       String port = map.getNameServerPort (applicationName);
       if (port != null)
         return port;
     }

     return null;
   }
}
