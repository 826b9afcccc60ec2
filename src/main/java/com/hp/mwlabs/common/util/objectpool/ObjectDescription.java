package com.hp.mwlabs.common.util.objectpool;

/**
 * Describes one pooled object: the object itself, its name and key, how many owners may hold it
 * at once and its weight against the pool's limits.
 */
public interface ObjectDescription
{
    public Object getObject();
    public Object getName();
    public Object getKey();
    public int getConcurrentLimit();
    public long getWeight();
}
