package com.hp.mwlabs.common.util.objectpool;

/**
 * An object held by an ObjectPool; selectors and managers see the pool's entries through this
 * type.
 */
public interface ObjectPoolEntry extends ObjectDescription
{
}
