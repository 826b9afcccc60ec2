// Stand-in for the outside thread context manager: a property map for each thread.
package com.hp.mw.common.lang;

import java.util.HashMap;
import java.util.Map;

public class ThreadContextManager
{
    private static final ThreadLocal s_properties = ThreadLocal.withInitial(HashMap::new);

    public static Object getContextProperty(String name, Object defaultValue) {
        Map properties = (Map) s_properties.get();
        return properties.containsKey(name) ? properties.get(name) : defaultValue;
    }

    public static void setContextProperty(String name, Object value) {
        ((Map) s_properties.get()).put(name, value);
    }
}
