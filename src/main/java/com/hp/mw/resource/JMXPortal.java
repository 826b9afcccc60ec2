package com.hp.mw.resource;

/**
 * Registers objects for management; removal takes the same domain and name used when adding.
 */
public interface JMXPortal
{
  /**
   * Adds a managed object.
   * @param domain Managed object domain.
   * @param name Managed object name.
   * @param managedObject Managed object.
   */
  public void addManagedObject(String domain, String name, Object managedObject);

  /**
   * Removes a managed object.
   * @param domain Managed object domain.
   * @param name Managed object name.
   */
  public void removeManagedObject(String domain, String name);
}
