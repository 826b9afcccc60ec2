// Stand-in for the outside service framework: a service failure, with a message from the
// bundle named by the failing class and the cause.
package com.hp.mw.csf;

import com.hp.mw.common.lang.LocalizedException;

public class ServiceException extends LocalizedException
{
    public ServiceException(String bundle, String key, Throwable cause) {
        super(bundle, key, new Object[] { cause }, cause);
    }

    public ServiceException(String bundle, int code, Throwable cause) {
        this(bundle, String.valueOf(code), cause);
    }
}
