// Stand-in for the outside localized IllegalStateException (message from the bundle named by
// a class, see ResourceManager).
package com.hp.mw.common.lang;

import com.hp.mw.common.util.ResourceManager;

public class LocalizedIllegalStateException extends IllegalStateException
{
    public LocalizedIllegalStateException(String bundle, String key, Object... args) {
        super(ResourceManager.formatString(bundle, key, args));
    }
}
