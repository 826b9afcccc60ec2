/*
 * Serves as the InvocationHandler for a proxy around a client connection handle, keeping the
 * pooled connection entry enlisted in whatever transaction is current when the application calls
 * the handle. invoke first runs manageTransactionAssociation. That method compares the transaction
 * manager's current transaction with m_tx, delists the entry from the old transaction if it is
 * active, and enlists it in the new one if it is active. invoke then forwards the call
 * reflectively to the real handle. setTransaction lets the owner preset m_tx.
 */
package com.hp.mwlabs.j2ee.resource.connector.pool;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.resource.pool.ConnectionEntry;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import javax.resource.ResourceException;
import javax.resource.spi.ApplicationServerInternalException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class HandleProxy implements InvocationHandler {
    public  static String CLASS = HandleProxy.class.getName();

    private Logger m_logger = LogChannelFactory.getChannel().getLogger();
    private Object m_handle = null;
    /**
     * The transaction seen on the last call, or set through setTransaction; it is null before
     * either happens.
     */
    private Transaction m_tx = null;
    /**
     * When this is null, association is skipped and every call goes straight to the handle.
     */
    private TransactionManager m_transactionManager = null;
    private ConnectionEntry m_connEntry;

    public HandleProxy(Object handle, ConnectionEntry entry, TransactionManager transactionManager){
        final String METHOD = "<init>";
        m_logger.debug("ENTER", CLASS, METHOD);
        m_handle = handle;
        m_connEntry = entry;
        m_transactionManager = transactionManager;
    }

    public Object invoke(Object proxy, Method proxyMethod, Object[] args) 
        throws Throwable{
        final String METHOD = "invoke";
        m_logger.debug("ENTER", CLASS, METHOD);
        m_logger.debug("PROXY_METHOD", proxyMethod);
        Object ret = null;

        // The association is fixed before the call so the handle's work runs in the caller's
        // transaction. Exceptions thrown by the handle arrive wrapped in
        // InvocationTargetException and are passed on unwrapped.
        manageTransactionAssociation();
        try {
            ret = proxyMethod.invoke(m_handle, args);
        } catch (java.lang.reflect.InvocationTargetException ite) {
            throw ite.getTargetException();
        }

        return ret;

    }

    private void manageConnectionSharing(){
        final String METHOD = "manageConnectionSharing";
        m_logger.debug("ENTER", CLASS, METHOD);
    }

    private void manageTransactionAssociation()
        throws ResourceException {
        final String METHOD = "manageTransactionAssociation";
        m_logger.debug("ENTER", CLASS, METHOD);
        Transaction tx = null;

        if (m_transactionManager != null){
            try {
                tx = m_transactionManager.getTransaction();
            }
            catch (SystemException se){
                String message = "HandleProxy.manageTransactionAssociation: Error getting current transaction - check transaction manager configuration!";
                m_logger.error("ERROR_GETTING_CURRENT_TX");
                ResourceException re = new ApplicationServerInternalException(message);
                re.setLinkedException(se);
                throw re;
            }

            // Compared by reference: repeated calls in the same transaction do nothing, so the
            // entry is enlisted once per transaction. Trace: in the first call under an active T,
            // m_tx is null, so there is no delist, T is enlisted, and m_tx becomes T. In a later
            // call outside any transaction, tx is null, so T is delisted if it is still active,
            // and m_tx becomes null.
            if (tx != m_tx){
                m_logger.debug("TX_CHANGE_RECOGNIZED", tx, m_tx);

                if (isActive(m_tx)){
                    m_logger.debug("DELISTING_OLD_TX");
                    m_connEntry.delist(m_tx);
                }

                if (isActive(tx)){
                    m_logger.debug("ENLISTING_NEW_TX");
                    m_connEntry.enlist(tx);
                }

                // m_tx is updated even when neither transaction was active, so an inactive current
                // transaction is not checked again on later calls within it.
                m_tx = tx;
            }
        }
        else {
            m_logger.debug("SKIPPING_TX_MANAGEMENT");
        }
    }

    private boolean isActive(Transaction tx){
        final String METHOD = "isActive";
        m_logger.debug("ENTER", CLASS, METHOD);
        boolean txActive = false;
        
        if (tx != null){
            try {
                // Only STATUS_ACTIVE counts. STATUS_MARKED_ROLLBACK or STATUS_PREPARED give false,
                // and a failing getStatus is logged and also treated as inactive.
                txActive = tx.getStatus() == Status.STATUS_ACTIVE ? true : false;
            }
            catch (Exception e){
                m_logger.debug("EXCEPTION_GETTING_TX_STATUS", e);
            }
        }

        return txActive;
    }

    /**
     * If set to the caller's current transaction, the next invoke sees no change and does not
     * enlist the entry again.
     */
    protected void setTransaction(Transaction tx){
        final String METHOD = "setTransaction";
        m_logger.debug("ENTER", CLASS, METHOD);
        m_tx = tx;
    }


}
