package com.hp.mw.resource;

import java.io.PrintWriter;

import javax.resource.ResourceException;

/**
 * A factory that creates data sources on demand
 */
public interface DataSourceFactory
{
  /**
   * Sets the underlying ManagedConnectionFactory logger's stream.
   */
  public void setLogWriter( PrintWriter out );

  /**
   * Sets the named property
   */
  public Object setProperty(String name, String value);

  /**
   * Returns a new Data Source instance.
   */
  public Object getDataSource() throws ResourceException;
}
