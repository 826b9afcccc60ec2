package com.hp.mw.resource.pool2;

import javax.transaction.Transaction;

/**
 * The manager that manage Transaction used only by the connection pool.
 */
public interface PoolTransactionManager
{

	/**
	 * Associate the ConnectionEntry to a Transaction.
	 * 
	 * @param aEntry The ConnectionEntry to be associated.
	 * @param aTxn The Transaction this ConnectionEntry associated with.
	 */
	void associateTransactionEntry(ConnectionEntry aEntry, Transaction aTxn);
	/**
	 * Dissociate the ConnectionEntry from a Transaction.
	 * 
	 * @param aEntry The ConnectionEntry to be associated.
	 * @param aTxn The Transaction this ConnectionEntry associated with.
	 */
	void dissociateTransactionEntry(ConnectionEntry aEntry, Transaction aTxn);
	/**
	 * Get the ConnectionEntry that associated with the Transaction from the
	 * ConnectionPool.
	 * 
	 * @param aTxn The Transaction a ConnectionEntry associated with.
	 * @return The ConnectionEntry associated with the Transaction.
	 */
	ConnectionEntry getTransactionEntry(Transaction aTxn, PoolUser aUser);
}
