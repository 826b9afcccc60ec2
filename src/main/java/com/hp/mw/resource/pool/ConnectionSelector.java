package com.hp.mw.resource.pool;

import java.util.Set;

/**
 * A strategy for the pool to select an existing connection instead of
 * creating a new one.
 */
public interface ConnectionSelector {
    /**
     * Selects a connection from the collection.  Any implmentation must
     * be thread-safe and fast since it will stop the thread trying to
     * allocate a connection instance.
     *
     * @param connections a set of connection entries from which
     *        a connection handle must be selected.
     * @param user a developer supplied object to be used for selection
     * @return a connection from the set, or null if a new
     *         connection handle should be created.
     */
    public Object selectConnection(Set connections, PoolUser user);
}
