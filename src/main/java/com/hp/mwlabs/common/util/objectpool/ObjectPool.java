package com.hp.mwlabs.common.util.objectpool;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A pool of objects that an ObjectManager creates, checks and destroys. acquire hands out an
 * available object chosen by the ObjectSelector, creates one while the pool is under its maximum,
 * or waits for a release until its timeout. Objects that fail the manager's check, on acquire, on
 * release or in the reaper, leave the pool; so do objects held longer than the lost timeout when
 * destroyIfLost is set. The pool keeps at least its minimum number of objects.
 */
public class ObjectPool
{
    public static final String CLASS = ObjectPool.class.getName();

    private String m_name;
    private ObjectManager m_manager;
    private ObjectSelector m_selector;
    private boolean m_checkOnAcquire = false;
    private boolean m_destroyIfLost = false;
    /** milliseconds an object may be held; zero or less means no limit */
    private long m_lostTimeout = -1;
    private boolean m_reaperAsynchronous = false;
    private boolean m_reaperEnabled = false;
    private long m_reaperFrequency = 60000;
    private long m_lastReap = 0;
    /** zero or less means no limit */
    private int m_maximumLimit = 0;
    private int m_minimumLimit = 0;

    private List m_entries = new ArrayList();
    private IdentityHashMap m_entriesByObject = new IdentityHashMap();
    /** objects being created outside the lock, counted against the maximum */
    private int m_creating = 0;
    private boolean m_started = false;
    private Thread m_reaper = null;

    public ObjectPool() {
    }

    public String getName() { return m_name; }
    public void setName(String name) { m_name = name; }
    public void setObjectManager(ObjectManager manager) { m_manager = manager; }
    public void setObjectSelector(ObjectSelector selector) { m_selector = selector; }
    public void setCheckOnAcquire(boolean check) { m_checkOnAcquire = check; }
    public void setDestroyIfLost(boolean destroy) { m_destroyIfLost = destroy; }
    public long getLostTimeout() { return m_lostTimeout; }
    public void setLostTimeout(long millis) { m_lostTimeout = millis; }
    public void setReaperAsynchronous(boolean asynchronous) { m_reaperAsynchronous = asynchronous; }
    public void setReaperEnabled(boolean enabled) { m_reaperEnabled = enabled; }
    public void setReaperFrequency(long millis) { m_reaperFrequency = millis; }
    public int getMaximumLimit() { return m_maximumLimit; }
    public synchronized void setMaximumLimit(int limit) { m_maximumLimit = limit; notifyAll(); }
    public int getMinimumLimit() { return m_minimumLimit; }
    public void setMinimumLimit(int limit) { m_minimumLimit = limit; }

    public synchronized int getPooledCount() {
        return m_entries.size();
    }

    public synchronized int getIdleCount() {
        int idle = 0;
        for (Iterator i = m_entries.iterator(); i.hasNext(); ) {
            if (((Entry) i.next()).m_useCount == 0)
                idle++;
        }
        return idle;
    }

    /**
     * Creates the minimum number of objects and starts the asynchronous reaper.
     */
    public void start() throws ObjectPoolException {
        if (m_manager == null)
            throw new ObjectPoolException(CLASS, "NO_OBJECT_MANAGER", m_name);
        synchronized (this) {
            m_started = true;
            m_lastReap = System.currentTimeMillis();
        }
        // a resource that is down now does not keep the pool from starting
        refill();
        if (m_reaperEnabled && m_reaperAsynchronous) {
            m_reaper = new Reaper();
            m_reaper.start();
        }
    }

    /**
     * Destroys every object, held ones included; waiting acquires fail.
     */
    public void stop() throws ObjectPoolException {
        List doomed;
        synchronized (this) {
            m_started = false;
            doomed = new ArrayList(m_entries);
            m_entries.clear();
            m_entriesByObject.clear();
            notifyAll();
        }
        if (m_reaper != null) {
            m_reaper.interrupt();
            m_reaper = null;
        }
        destroy(doomed);
    }

    /**
     * Returns an object for the request. A negative timeout waits without limit.
     */
    public Object acquire(Object owner, Object intent, Object key, long timeoutMs) throws ObjectPoolException {
        ObjectRequest request = new ObjectRequest(owner, intent, key);
        long deadline = System.currentTimeMillis() + timeoutMs;
        List doomed = new ArrayList();
        if (m_reaperEnabled && !m_reaperAsynchronous && System.currentTimeMillis() - m_lastReap >= m_reaperFrequency)
            reap();
        while (true) {
            // objects are destroyed outside the lock: destroying may call back into the pool
            destroy(doomed);
            doomed.clear();
            synchronized (this) {
                if (!m_started)
                    throw new ObjectPoolException(CLASS, "POOL_NOT_STARTED", m_name);
                Set available = new LinkedHashSet();
                for (Iterator i = m_entries.iterator(); i.hasNext(); ) {
                    Entry entry = (Entry) i.next();
                    if (entry.m_useCount < Math.max(1, entry.getConcurrentLimit()))
                        available.add(entry);
                }
                Entry chosen = null;
                if (m_selector != null)
                    chosen = (Entry) m_selector.selectObject(available, request);
                else if (!available.isEmpty())
                    chosen = (Entry) available.iterator().next();
                if (chosen != null) {
                    if (m_checkOnAcquire && !m_manager.checkObject(chosen)) {
                        remove(chosen, doomed);
                        continue;
                    }
                    return hold(chosen);
                }
                Entry idle = firstIdle(available);
                if (isFull() && idle != null) {
                    // only idle objects that do not fit the request: make room for a new one
                    remove(idle, doomed);
                    continue;
                }
                if (isFull()) {
                    long wait = deadline - System.currentTimeMillis();
                    if (timeoutMs >= 0 && wait <= 0)
                        throw new ObjectPoolException(CLASS, "ACQUIRE_TIMEOUT", m_name + " (" + timeoutMs + " ms)");
                    try {
                        wait(timeoutMs >= 0 ? wait : 0);
                    } catch (InterruptedException ie) {
                        throw new ObjectPoolException(CLASS, "ACQUIRE_INTERRUPTED", ie);
                    }
                    continue;
                }
                m_creating++;
            }
            Entry created = create(request);
            synchronized (this) {
                return hold(created);
            }
        }
    }

    /**
     * Takes back an object that acquire handed out; one that fails the manager's check is
     * destroyed.
     */
    public void release(Object object) throws ObjectPoolException {
        List doomed = new ArrayList();
        synchronized (this) {
            Entry entry = (Entry) m_entriesByObject.get(object);
            if (entry == null || entry.m_useCount == 0)
                throw new ObjectPoolException(CLASS, "NOT_ACQUIRED", m_name + ": " + object);
            entry.m_useCount--;
            if (!m_manager.checkObject(entry))
                remove(entry, doomed);
            notifyAll();
        }
        destroy(doomed);
        refill();
    }

    /**
     * Removes objects that fail the manager's check and, with destroyIfLost, objects held longer
     * than the lost timeout (without it they count as released), then refills to the minimum.
     */
    public void reap() {
        List doomed = new ArrayList();
        synchronized (this) {
            if (!m_started)
                return;
            long now = System.currentTimeMillis();
            m_lastReap = now;
            for (Iterator i = new ArrayList(m_entries).iterator(); i.hasNext(); ) {
                Entry entry = (Entry) i.next();
                if (!m_manager.checkObject(entry)) {
                    remove(entry, doomed);
                } else if (entry.m_useCount > 0 && m_lostTimeout > 0 && now - entry.m_acquired > m_lostTimeout) {
                    if (m_destroyIfLost)
                        remove(entry, doomed);
                    else
                        entry.m_useCount = 0;
                }
            }
            notifyAll();
        }
        destroy(doomed);
        refill();
    }

    private void refill() {
        try {
            fill();
        } catch (ObjectPoolException ope) {
            // the next release or reap tries again
        }
    }

    private Entry firstIdle(Set entries) {
        for (Iterator i = entries.iterator(); i.hasNext(); ) {
            Entry entry = (Entry) i.next();
            if (entry.m_useCount == 0)
                return entry;
        }
        return null;
    }

    private boolean isFull() {
        return m_maximumLimit > 0 && m_entries.size() + m_creating >= m_maximumLimit;
    }

    private Object hold(Entry entry) {
        entry.m_useCount++;
        entry.m_acquired = System.currentTimeMillis();
        return entry.getObject();
    }

    private void remove(Entry entry, List doomed) {
        m_entries.remove(entry);
        m_entriesByObject.remove(entry.getObject());
        doomed.add(entry);
    }

    private void destroy(List doomed) {
        for (Iterator i = doomed.iterator(); i.hasNext(); ) {
            try {
                m_manager.destroyObject((Entry) i.next());
            } catch (Throwable t) {
                // the object is gone from the pool either way
            }
        }
    }

    /**
     * Creates one object for a slot already counted in m_creating, and adds it to the pool.
     */
    private Entry create(ObjectRequest request) throws ObjectPoolException {
        Entry entry = null;
        try {
            entry = new Entry(m_manager.createObject(request));
        } finally {
            synchronized (this) {
                m_creating--;
                if (entry != null) {
                    m_entries.add(entry);
                    m_entriesByObject.put(entry.getObject(), entry);
                }
                notifyAll();
            }
        }
        return entry;
    }

    private void fill() throws ObjectPoolException {
        while (true) {
            synchronized (this) {
                if (!m_started || m_entries.size() + m_creating >= m_minimumLimit || isFull())
                    return;
                m_creating++;
            }
            create(new ObjectRequest(null, null, null));
        }
    }

    public String toString() {
        return "ObjectPool(" + m_name + ")";
    }

    private static class Entry implements ObjectPoolEntry {
        private final ObjectDescription m_description;
        private int m_useCount = 0;
        private long m_acquired = 0;

        Entry(ObjectDescription description) {
            if (description == null)
                throw new IllegalArgumentException("null object description");
            m_description = description;
        }

        public Object getObject() { return m_description.getObject(); }
        public Object getName() { return m_description.getName(); }
        public Object getKey() { return m_description.getKey(); }
        public int getConcurrentLimit() { return m_description.getConcurrentLimit(); }
        public long getWeight() { return m_description.getWeight(); }
    }

    private class Reaper extends Thread {
        Reaper() {
            super("reaper." + m_name);
            setDaemon(true);
        }

        public void run() {
            while (!isInterrupted()) {
                try {
                    sleep(m_reaperFrequency);
                } catch (InterruptedException ie) {
                    return;
                }
                reap();
            }
        }
    }
}
