package com.hp.mwlabs.common.util.objectpool;

import com.hp.mw.common.util.ResourceManager;

/**
 * A pool failure; the message is the key of the given class's bundle, formatted with the detail.
 */
public class ObjectPoolException extends Exception
{
    public ObjectPoolException(String cls, String key, Throwable cause) {
        super(ResourceManager.formatString(cls, key, cause), cause);
    }

    public ObjectPoolException(String cls, String key, String detail) {
        super(ResourceManager.formatString(cls, key, detail));
    }
}
