// Stand-in for the outside localizable message: a bundle, a key and an argument, formatted
// on demand for a locale (see ResourceManager).
package com.hp.mw.common.util;

import java.util.Locale;

public class ResourceMessage
{
    private String m_bundle;
    private String m_key;
    private Object m_arg;

    public ResourceMessage(String bundle, String key, Object arg) {
        m_bundle = bundle;
        m_key = key;
        m_arg = arg;
    }

    public String toString(Locale locale) {
        return ResourceManager.formatString(locale, m_bundle, m_key, m_arg);
    }
}
