package com.hp.mw.resource.pool2;

import com.hp.mwlabs.j2ee.resource.connector.adapter.ConnectionStateListener;

import javax.resource.ResourceException;
import javax.transaction.Transaction;

/**
 * The entry that carries a resource and manage the connection creation flow.
 */
public interface ConnectionEntry extends ConnectionStateListener {
    /**
     * Get the transaction this ConnectionEntry is associated with.
     * 
     * @return The associated Transaction, or <CODE>null</CODE> if the
     *         ConnectionEntry is not associated with any Transaction.
     */
    Transaction getTransaction();

    /**
     * Associate the ConnectionEntry to a Transaction.
     * 
     * @param txn
     *            The Transaction is to associated.
     */
    void enlist(Transaction txn);

    /**
     * Dissociate the ConnectionEntry to a Transaction.
     * 
     * @param txn
     *            The Transaction is been associated.
     */
    void delist(Transaction txn);

    /**
     * Get the Connection this ConnectionEntry contains.
     * 
     * @return The ConnectionEntry's Connection.
     */
    Object getConnection();

    /**
     * Get the ResourceDefintion this ConnectionEntry is associated with.
     * 
     * @return The ResourceDefinition this ConnectionEntry is associated with.
     */
    ResourceDef getResourceDef();

    /**
     * Get the PoolUser this ConnectionEntry is associated with.
     * 
     * @return The PoolUser this ConnectionEntry is associated with.
     */
    PoolUser getUser();

    /**
     * Clear all resources held by the ConnectionEntry.
     * 
     * @throws ResourceException
     *             When an error happens.
     */
    void clear() throws ResourceException;

    /**
     * Set the ConnectionEntry as a invalid ConnectionEntry.
     */
    void invalidate();

    /**
     * Check if the ConnectionEntry is valid or not.
     * 
     * @return <CODE>true</CODE> if the ConnectionEntry is valid; otherwise
     *         return <CODE>false</CODE>.
     */
    boolean isValid();
}
