package com.hp.mwlabs.security.realms;

import com.hp.mw.security.Realm;

import java.security.MessageDigest;
import java.security.Principal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 ** <code>AbstractRealm</code> keeps a realm's options, its name (the option "realmName") and the
 ** optional password digest named by the options "encryption.class" (a MessageDigest class) or
 ** "encryption.algorithm" with "encryption.provider".
 */
public abstract class AbstractRealm implements Realm
{
    /** The option that holds the realm's name. */
    public static final String OP_REALM_NAME = "realmName";

    /** The realm's options. */
    private Map m_options = new HashMap();

    /** The digest used by encrypt, or null to store passwords as they are. */
    private MessageDigest m_digest = null;

    public Object getOption(String key)
    {
        return m_options.get(key);
    }

    public void putOption(String key, String value)
    {
        m_options.put(key, value);
    }

    public String getRealmName()
    {
        return (String) getOption(OP_REALM_NAME);
    }

    /**
     ** Reads the "encryption.*" options. No class and no algorithm means no encryption.
     */
    protected void initializeEncryptor()
    {
        String className = (String) getOption("encryption.class");
        String algorithm = (String) getOption("encryption.algorithm");
        String provider = (String) getOption("encryption.provider");
        try {
            if (className != null) {
                m_digest = (MessageDigest) Class.forName(className).getDeclaredConstructor().newInstance();
            }
            else if (algorithm == null) {
                m_digest = null;
            }
            else if (provider == null) {
                m_digest = MessageDigest.getInstance(algorithm);
            }
            else {
                m_digest = MessageDigest.getInstance(algorithm, provider);
            }
        }
        catch (Exception e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    /**
     ** Returns the digest of the bytes, or the very same array when the realm does not encrypt.
     */
    protected synchronized byte[] encrypt(byte[] bytes)
    {
        return (m_digest == null) ? bytes : m_digest.digest(bytes);
    }

    /**
     ** Returns the role of the set with the given name, or null.
     */
    protected Principal getRoleByName(Set roles, String roleName)
    {
        if (roles != null) {
            for (Iterator it = roles.iterator(); it.hasNext();) {
                Principal role = (Principal) it.next();
                if (role.getName().equals(roleName)) {
                    return role;
                }
            }
        }
        return null;
    }

    /**
     ** Returns the collection's strings as an array; a null collection gives an empty array.
     */
    protected String[] getStringArrayFromCollection(Collection collection)
    {
        return (collection == null) ? new String[0] : (String[]) collection.toArray(new String[collection.size()]);
    }
}
