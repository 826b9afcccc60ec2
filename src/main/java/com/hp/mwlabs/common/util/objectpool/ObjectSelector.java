package com.hp.mwlabs.common.util.objectpool;

import java.util.Set;

/**
 * Chooses one of the available entries for a request, or null when none fits.
 */
public interface ObjectSelector
{
    public Object selectObject(Set objectSet, ObjectRequest request) throws ObjectPoolException;
}
