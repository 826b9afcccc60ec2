// Stand-in for the outside localized IllegalArgumentException (message from the bundle named
// by a class, see ResourceManager).
package com.hp.mw.common.lang;

import com.hp.mw.common.util.ResourceManager;

public class LocalizedIllegalArgumentException extends IllegalArgumentException
{
    public LocalizedIllegalArgumentException(String bundle, int code) {
        super(ResourceManager.getString(bundle, String.valueOf(code)));
    }
}
