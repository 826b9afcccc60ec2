/*
 * Named source of registered objects and context lists, queried by path.
 */
package com.hp.mwlabs.j2ee.corba.naming;

import java.util.List;

public interface NameSpace {
  public String getName();

  public Object getRegisteredObject(String path);

  public List getContextList(String contextPath);
}
