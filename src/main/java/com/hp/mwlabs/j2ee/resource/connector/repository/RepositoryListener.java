package com.hp.mwlabs.j2ee.resource.connector.repository;

/**
 * Listener interface for ConnectorConfig repository activity
 *
 */

public interface RepositoryListener {
    
    /**
     * Receives each configuration added to the repository; configurationRemoved covers removals.
     */
    public void configurationAdded (ConnectorConfig config);
    public void configurationRemoved (ConnectorConfig config);
}
