// Stand-in for the outside thread context manager, whose host sets properties on the threads it
// runs. This tree's host sets none, so every lookup gives the caller's default.
package com.hp.mw.common.lang;

public class ThreadContextManager
{
    public static Object getContextProperty(String name, Object defaultValue) {
        return defaultValue;
    }
}
