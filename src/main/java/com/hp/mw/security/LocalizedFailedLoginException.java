package com.hp.mw.security;

import com.hp.mw.common.util.ResourceManager;

import javax.security.auth.login.FailedLoginException;

/**
 * A failed login whose message is the entry of its code in the resource bundle named by a class,
 * formatted with the parameters.
 */
public class LocalizedFailedLoginException extends FailedLoginException
{
    public LocalizedFailedLoginException(String bundle, int code)
    {
        super(ResourceManager.formatString(bundle, String.valueOf(code)));
    }

    public LocalizedFailedLoginException(String bundle, int code, Object param0)
    {
        super(ResourceManager.formatString(bundle, String.valueOf(code), param0));
    }

    public LocalizedFailedLoginException(String bundle, int code, Object param0, Object param1)
    {
        super(ResourceManager.formatString(bundle, String.valueOf(code), param0, param1));
    }
}
