package com.hp.mw.security;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

/**
 * A security realm: it logs users in and is configured by named options.
 */
public interface Realm
{
    void initialize();

    Subject validateLogin(Object context, Callback[] callbacks) throws LoginException;

    Callback[] getRequiredLoginCallbacks(Object context);

    Object initializeContext(Map options);

    void putOption(String key, String value);
}
