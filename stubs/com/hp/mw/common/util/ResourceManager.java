// Stand-in for the outside resource manager: messages come from the resource bundle named by
// a class (or bundle) name and are formatted with MessageFormat ({0}, {1}, ...). A missing
// bundle or key gives the key followed by its arguments.
package com.hp.mw.common.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceManager
{
    public static String getString(String bundle, String key) {
        return formatString(bundle, key);
    }

    public static String formatString(String bundle, String key, Object... args) {
        return formatString(Locale.getDefault(), bundle, key, args);
    }

    static String formatString(Locale locale, String bundle, String key, Object... args) {
        if (args == null) {
            args = new Object[0];
        }
        String pattern = findString(locale, bundle, key);
        if (pattern != null) {
            return MessageFormat.format(pattern, args);
        }
        StringBuffer buf = new StringBuffer(String.valueOf(key));
        for (int i = 0; i < args.length; i++) {
            buf.append(i == 0 ? ": " : ", ").append(args[i]);
        }
        return buf.toString();
    }

    private static String findString(Locale locale, String bundle, String key) {
        if (bundle == null || key == null) {
            return null;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ResourceManager.class.getClassLoader();
        }
        try {
            return ResourceBundle.getBundle(bundle, locale, loader).getString(key);
        }
        catch (MissingResourceException e) {
            return null;
        }
    }
}
