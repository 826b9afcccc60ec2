package com.hp.mw.resource;

import javax.naming.Reference;
import javax.resource.ResourceException;

/**
 * A common interface between the tools and associated data sources that
 * handles the creation of data sources based on internal configurations.
 */
public interface ConfiguredResources
{
  /** 
   * Returns true if and only if the ConfiguredResources can successfully
   * create a DataSource based on the given Reference.
   * 
   * @param ref A Reference of a resource.
   * @return "true" if and only if this can successfully create a DataSource
   * based on the given Reference.
   * @exception ResourceException Possible exceptions are: 
   * it was not possible to determine if a DataSource
   * could be created.
   */
  public boolean isReferenceSupported( Reference ref ) throws ResourceException;
}
