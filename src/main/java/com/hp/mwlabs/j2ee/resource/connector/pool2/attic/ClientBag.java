package com.hp.mwlabs.j2ee.resource.connector.pool2.attic;

import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.resource.connector.ConnectorLog;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

/** A <CODE>Collection</CODE> that holds weak references to a set of
 * objects. It is synchronized on modification for MT safety.
 */
public class ClientBag extends AbstractSet  {

    public static String CLASS = ClientBag.class.getName();

    //-------------------------------------------------------------------------
    // private member variables
    //-------------------------------------------------------------------------

    // Instantiate a Logger for this class
    private Logger m_logger = ConnectorLog.getLogger(CLASS);


    /**
     * Every Entry is registered on this queue once its referent is collected. Cleared entries stay
     * in m_contents until updateReferences() drains the queue.
     */
    private ReferenceQueue m_queue = new ReferenceQueue();
    private ArrayList m_contents = new ArrayList();
    /**
     * Incremented on every change to m_contents. Iterators compare it with their snapshot to fail
     * fast.
     */
    private int m_modCount = 0;

    //-------------------------------------------------------------------------
    // public member functions
    //-------------------------------------------------------------------------

    /** Add a weak reference to a non-null element to the collection.
     */
    synchronized public boolean add(Object element) {
	boolean ret = false;
	m_logger.debug("ADDING_CLIENT", element);
	if (element != null) {
	    // Null elements never reach here, so the Entry constructor can hash the element safely.
	    Entry entry = new Entry(element, m_queue);
	    m_contents.add(entry);
	    ret = true;
	    m_logger.debug("ADDED_CLIENT", element);
	    ++m_modCount;
	}
	return ret;
    }

    synchronized public void clear() {
	m_contents.clear();
	++m_modCount;
    }

    synchronized public boolean remove(Object element) {
	boolean ret = false;
	
	// Entry.equals accepts either a referent or another Entry, so callers may pass the original
	// object. Only the first matching entry is removed, and a cleared entry matches nothing but
	// itself.
	int sz = m_contents.size();
	for (int i = 0; i < sz; i++) {
	    Object toDel = m_contents.get(i);
	    if (toDel != null && toDel.equals(element)) {
		m_contents.remove(i);
		ret = true;
		break;
	    }
	}

	if (ret) {
	    ++m_modCount;
	}

	return ret;  
    }
    
    synchronized public int size() {
	return m_contents.size();
    }
    
    synchronized public Iterator iterator() {
	return new ClientBagIterator();
    }

    /** Drops the entries whose referents have been garbage collected. */
    synchronized public void updateReferences() {
	Reference e = m_queue.poll();
	boolean modified = false;

	while (e != null) {
	    m_logger.debug("REFERENCE_REMOVED", e);
	    // A queued reference has already been cleared, so its equals matches only itself.
	    // ArrayList.remove therefore drops exactly that entry.
	    modified |= m_contents.remove(e);
	    e = m_queue.poll();
	}

	if (modified) {
	    ++m_modCount;
	}
    }


    //-------------------------------------------------------------------------
    // private iterator instantiate class
    //-------------------------------------------------------------------------

    /** An iterator over the set that fails if the set is modified. */
    private class ClientBagIterator implements Iterator {
	/**
	 * Snapshot of m_modCount taken at creation; any later add, remove, clear or purge makes
	 * hasNext/next throw.
	 */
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
	    // Returns null if the referent was collected after updateReferences last ran, so callers
	    // must expect null elements.
	    return ref.get();
	}
	
	public void remove() {
	    throw new UnsupportedOperationException();
	}

	private void checkModification() {
	    if (m_modCount != iniCount) {
		throw new ConcurrentModificationException();
	    }
	}
    }

    //-------------------------------------------------------------------------
    // private instantiate class
    //-------------------------------------------------------------------------

    /** Weak reference, but has some value so it can be removed from set.
     */
    private static class Entry extends WeakReference {

	//---------------------------------------------------------------------
	// private member variables
	//---------------------------------------------------------------------

	/** Hash value that remains valid even when weak reference is cleared. */
	private int m_hashCode;

	//---------------------------------------------------------------------
	// constructor
	//---------------------------------------------------------------------

	/** Value must be non-null. */
	public Entry(Object value) {
	    super(value);
	    // The hash is computed once here so it stays the same after the referent is cleared. A
	    // null value throws NullPointerException.
	    m_hashCode = value.hashCode();
	}

	public Entry(Object value, ReferenceQueue queue) {
	    super(value, queue);
	    m_hashCode = value.hashCode();
	}

	//---------------------------------------------------------------------
	// public member functions
	//---------------------------------------------------------------------

	public boolean equals(Object obj) {
	    // obj may be an Entry or a plain referent, which lets both remove(element) and
	    // ArrayList.remove(entry) find matches.
	    boolean ret = false;
	    Object ref = this.get();

	    if (obj != null) {
		if (obj == this) {
		    ret = true;
		} else if (obj instanceof Entry) {
		    // Compare referents; a cleared entry only equals itself.
		    ret = (ref != null) && (ref.equals(((Entry) obj).get()));
		} else {
		    ret = (ref != null) && ref.equals(obj);
		}
	    }

	    return ret;
	}

	public int hashCode() {
	    return m_hashCode;
	}

    } // private static class Entry

    //-------------------------------------------------------------------------
    // private class methods
    //-------------------------------------------------------------------------

    private String threadInstance(){
	return new StringBuffer().append(Thread.currentThread().getName()).append("@").append(hashCode()).toString();
    }
}
