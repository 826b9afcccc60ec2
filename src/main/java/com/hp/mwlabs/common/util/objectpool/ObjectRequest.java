package com.hp.mwlabs.common.util.objectpool;

/**
 * One acquire call: who asks, with which intent, for which key.
 */
public class ObjectRequest
{
    private Object m_owner;
    private Object m_intent;
    private Object m_key;

    public ObjectRequest(Object owner, Object intent, Object key) {
        m_owner = owner;
        m_intent = intent;
        m_key = key;
    }

    public Object getOwner() {
        return m_owner;
    }

    public Object getIntent() {
        return m_intent;
    }

    public Object getKey() {
        return m_key;
    }
}
