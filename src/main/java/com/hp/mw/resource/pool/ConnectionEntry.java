package com.hp.mw.resource.pool;

import com.hp.mwlabs.j2ee.resource.connector.adapter.ConnectionStateListener;

import java.util.Iterator;

import javax.resource.ResourceException;
import javax.transaction.Transaction;

/**
 * A pooled connection with the client proxies currently using it, its transaction, owning PoolUser
 * and ResourceDef; it also receives connection state events as a ConnectionStateListener.
 */
public interface ConnectionEntry extends ConnectionStateListener
{
  /**
   * Manage the client proxies using this connection
   */
  public void addClient( Object proxy );
  public boolean removeClient( Object proxy );
  public boolean hasClient( Object proxy );
  public boolean hasClients();
  public Iterator getClients();
  public int getClientCount();

  public Transaction getTransaction();
  public void setTransaction( Transaction xact ) throws ResourceException;
  public void enlist( Transaction xact );
  public void delist( Transaction xact );

  //
  // Return the connection object
  //
  public Object getConnection();

  //
  // Get the ResourceDef for the connection
  //
  public ResourceDef getResourceDef();

  //
  // Get the PoolUser for the connection
  //
  public PoolUser getUser();

  //
  // Destroy the connection
  //
  public void destroy();
}
