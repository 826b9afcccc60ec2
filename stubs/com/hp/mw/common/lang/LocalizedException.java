// Stand-in for the outside localized exception: its message is a key (or a numeric code) in
// the resource bundle named by a class, formatted with its parameters (see ResourceManager).
package com.hp.mw.common.lang;

import com.hp.mw.common.util.ResourceManager;

public class LocalizedException extends Exception
{
    private String m_bundle;
    private String m_key;
    private Object[] m_params;

    public LocalizedException(String bundle, int code) {
        this(bundle, String.valueOf(code), new Object[0], null);
    }

    public LocalizedException(String bundle, int code, Object param0) {
        this(bundle, String.valueOf(code), new Object[] { param0 }, null);
    }

    public LocalizedException(String bundle, int code, Object param0, Object param1) {
        this(bundle, String.valueOf(code), new Object[] { param0, param1 }, null);
    }

    protected LocalizedException(String bundle, String key, Object[] params, Throwable cause) {
        super(key, cause);
        m_bundle = bundle;
        m_key = key;
        m_params = params;
    }

    public String getMessage() {
        return getLocalizedMessage();
    }

    public String getLocalizedMessage() {
        return ResourceManager.formatString(m_bundle, m_key, m_params);
    }
}
