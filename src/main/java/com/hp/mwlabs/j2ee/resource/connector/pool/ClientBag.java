/*
 * Keeps clients only through weak references, so registering a client does not keep it from being
 * garbage collected. Each add wraps the object in an Entry tied to the bag's ReferenceQueue.
 * Collected entries stay in the list, and are counted by size, until updateReferences drains the
 * queue. Every add, remove, clear and change made by updateReferences bumps a counter that open
 * iterators check, so any of these invalidates an iterator. Duplicates are kept, because add
 * appends every non-null object without checking.
 */
package com.hp.mwlabs.j2ee.resource.connector.pool;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class ClientBag extends AbstractSet {

    public static String CLASS = ClientBag.class.getName();
	private Logger m_logger;
	private ReferenceQueue m_queue;
	private ArrayList m_contents;
	private int m_modCount;

	public ClientBag() {
		m_logger = LogChannelFactory.getChannel().getLogger();
		m_queue = new ReferenceQueue();
		m_contents = new ArrayList();
		m_modCount = 0;
	}

	/**
	 * Null is refused with a false return and no change.
	 */
	public synchronized boolean add(Object o) {
		boolean ret = false;
		m_logger.debug("ADDING_CLIENT", o);
		if (o != null) {
			Entry entry = new Entry(o, m_queue);
			m_contents.add(entry);
			ret = true;
			m_logger.debug("ADDED_CLIENT", o);
			m_modCount++;
		}
		return ret;
	}

	public synchronized void clear() {
		m_contents.clear();
		m_modCount++;
	}

	/**
	 * Each Entry compares its referent with the argument, and only the first match is removed. An
	 * entry whose client has already been collected never matches.
	 */
	public synchronized boolean remove(Object o) {
		int i = 0;
		boolean ret = false;
		for (int sz = m_contents.size(); i < sz; i++) {
			Object toDel = m_contents.get(i);
			if (toDel == null || !toDel.equals(o))
				continue;
			m_contents.remove(i);
			ret = true;
			break;
		}

		if (ret)
			m_modCount++;
		return ret;
	}

	public synchronized int size() {
		return m_contents.size();
	}

	public synchronized Iterator iterator() {
		return new ClientBagIterator();
	}

	// Drops the entries whose clients have been garbage collected.
	public synchronized void updateReferences() {
		boolean modified = false;
		for (Reference e = m_queue.poll(); e != null; e = m_queue.poll()) {
			m_logger.debug("REFERENCE_REMOVED", e);
			// ArrayList.remove uses equals, and a queued Entry matches itself through the identity
			// check even though its referent is already cleared.
			modified = m_contents.remove(e);
		}

		if (modified)
			m_modCount++;
	}

    
    /**
     * The referent's hash is cached at construction so it stays stable after the client is
     * collected. A null object would fail on hashCode, so add filters null out first.
     */
    private static class Entry extends WeakReference {

    	private int m_hashCode;

        public Entry(Object o) {
        	super(o);
        	m_hashCode = o.hashCode();
        }

        public Entry(Object o, ReferenceQueue q) {
        	super(o, q);
        	m_hashCode = o.hashCode();
        }

        /**
         * Compares referents rather than references; once its referent is cleared, an entry equals
         * only itself.
         */
        public boolean equals(Object o) {
            boolean ret = false;
            Object ref = get();
            if (o != null)
            	if (o == this)
            		ret = true;
            	else if (o instanceof Entry)
            		ret = ref != null && ref.equals(((Entry)o).get());
            	else
            		ret = ref != null && ref.equals(o);
            return ret;
        }

        public int hashCode() {
        	return m_hashCode;
        }
    }

	/**
	 * Walks the backing list by index; its methods are not synchronized.
	 */
	private class ClientBagIterator implements Iterator {

	    private int iniCount;

	    private int index;

	    public ClientBagIterator() {
	        iniCount = m_modCount;
	        index = 0;
	    }

	    public boolean hasNext() {
	        checkModification();
	        return index < m_contents.size();
	    }

	    public Object next() {
	        checkModification();
	        Reference ref = (Reference) m_contents.get(index++);
	        // Returns null for an entry whose client was collected but not yet removed by
	        // updateReferences.
	        return ref.get();
	    }

	    public void remove() {
	        throw new UnsupportedOperationException();
	    }

	    private void checkModification() {
	        if (m_modCount != iniCount)
	            throw new ConcurrentModificationException();
	        else
	            return;
	    }
    }

}
