// Stand-in for the outside localized IOException (message from the bundle named by a class,
// see ResourceManager).
package com.hp.mw.common.io;

import com.hp.mw.common.util.ResourceManager;

import java.io.IOException;

public class LocalizedIOException extends IOException
{
    public LocalizedIOException(String bundle, String key, Object... args) {
        super(ResourceManager.formatString(bundle, key, args));
    }
}
