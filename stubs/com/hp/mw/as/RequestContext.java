/*
 * Stand-in for the load-balancing broker's request context: the properties of one request that
 * the broker hands to its protocol adapter.
 */
package com.hp.mw.as;

import java.util.HashMap;
import java.util.Map;

public class RequestContext
{
    private Map m_properties = new HashMap();

    public Object getProperty(String name)
    {
        return m_properties.get(name);
    }

    public void setProperty(String name, Object value)
    {
        m_properties.put(name, value);
    }
}
