package com.hp.mw.security;

import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

/**
 * A security realm: it logs users in, knows their roles and is configured by named options.
 */
public interface Realm
{
    void initialize();

    void refresh();

    void destroy();

    Subject validateLogin(Object context, Callback[] callbacks) throws LoginException;

    void logout(Object context, Subject subject);

    Callback[] getRequiredLoginCallbacks(Object context);

    Object initializeContext(Map options);

    void putOption(String key, String value);

    boolean isUserInRole(Subject subject, String roleName);

    boolean isUserInRoles(Subject subject, String[] roles);

    Set getAllRoles(Subject subject);

    void setDelegateRealm(Realm delegate);

    Subject getSubjectForRole(String roleName);

    String[] getAllAvailableOptionNames();
}
