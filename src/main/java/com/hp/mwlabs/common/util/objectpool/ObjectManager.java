package com.hp.mwlabs.common.util.objectpool;

/**
 * Creates, checks and destroys the objects of an ObjectPool.
 */
public interface ObjectManager
{
    public ObjectDescription createObject(ObjectRequest request) throws ObjectPoolException;
    /**
     * Returns false when the entry's object may no longer be handed out.
     */
    public boolean checkObject(ObjectPoolEntry entry);
    public void destroyObject(ObjectPoolEntry entry);
}
