/*
 * Single callback for connection state updates, allowed to fail with a ResourceException.
 */
package com.hp.mwlabs.j2ee.resource.connector.adapter;

import javax.resource.ResourceException;

public interface ConnectionStateListener
{
	public void updateConnectionState() throws ResourceException;
}
