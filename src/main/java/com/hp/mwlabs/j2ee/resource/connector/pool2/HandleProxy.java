/*
 * Invocation handler that wraps a client connection handle and keeps its connection entry enlisted
 * in the calling thread's current transaction. On each call whose method name doesn't match a
 * java.lang.Object method, invoke asks the TransactionManager for the thread's transaction. If it
 * differs from the last one seen, the entry is delisted from the old transaction and enlisted in
 * the new one; a transaction is only touched when its status is active. The call is then forwarded
 * to the handle. The last-seen transaction in m_tx is shared between invoke and setTransaction.
 * With no transaction manager, calls pass straight through.
 */
package com.hp.mwlabs.j2ee.resource.connector.pool2;

import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.resource.pool2.ConnectionEntry;
import com.hp.mwlabs.j2ee.resource.connector.ConnectorLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import javax.resource.ResourceException;
import javax.resource.spi.ApplicationServerInternalException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Proxy class.
 */
public class HandleProxy implements InvocationHandler {
    public static String CLASS = HandleProxy.class.getName();
    private Logger m_logger = ConnectorLog.getLogger(CLASS);
    private Object m_handle = null;
    /**
     * Transaction this entry was last associated with through this proxy, or null; it is compared
     * by reference, not with equals.
     */
    private Transaction m_tx = null;
    private TransactionManager m_transactionManager = null;
    private ConnectionEntry m_connEntry;
    /**
     * Public methods of java.lang.Object, whose names ignoreMethod matches against.
     */
    private Method[] m_objectMethods;

    /**
     * @param handle
     * @param entry
     * @param transactionManager
     */
    public HandleProxy(Object handle, ConnectionEntry entry, TransactionManager transactionManager) {
        final String METHOD = "<init>";
        m_logger.debug("ENTER", CLASS, METHOD);
        m_handle = handle;
        m_connEntry = entry;
        m_transactionManager = transactionManager;
        try {
            m_objectMethods = Object.class.getMethods();
        } catch (Exception e) {
            m_logger.error("ERROR", e);
        }
    }

    /**
     * Method invoke
     * 
     * @param proxy
     * @param proxyMethod
     * @param args
     * @return Object
     * @throws Throwable
     */
    public Object invoke(
        Object proxy,
        Method proxyMethod,
        Object[] args)
        throws
        Throwable {
        final String METHOD = "invoke";
        m_logger.debug("ENTER", CLASS, METHOD);
        m_logger.debug("PROXY_METHOD", proxyMethod.getName());
        Object ret = null;
        // Calls such as toString, hashCode or equals skip the transaction lookup, so they never
        // cause enlistment or delistment.
        if (!ignoreMethod(proxyMethod)) {
            this.manageTransactionAssociation();
        }
        try {
            ret = proxyMethod.invoke(m_handle, args);
        } catch (java.lang.reflect.InvocationTargetException ite) {
            // Rethrows the handle's own exception rather than the reflective wrapper, so callers
            // see the same exception as with an unproxied handle.
            throw ite.getTargetException();
        }
        return ret;
    }

    /**
     * Method ignoreMethod
     * 
     * @param method
     * @return boolean
     */
    private boolean ignoreMethod(Method method) {
        boolean ret = false;
        try {
            String methodName = method.getName();
            // Methods named like a java.lang.Object method are ignored.
            for (int i = 0; i < m_objectMethods.length; i++) {
                // Matching is by name only, so a handle method that overloads an Object name with
                // other parameters, such as wait, is also skipped.
                if (methodName.equals(m_objectMethods[i].getName())) {
                    ret = true;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Method manageConnectionSharing
     */
    private void manageConnectionSharing() {
        final String METHOD = "manageConnectionSharing";
        m_logger.debug("ENTER", CLASS, METHOD);
    }

    /**
     * Method manageTransactionAssociation
     * 
     * @throws ResourceException
     */
    private void manageTransactionAssociation() throws ResourceException {
        final String METHOD = "manageTransactionAssociation";
        m_logger.debug("ENTER", CLASS, METHOD);
        Transaction tx = null;
        if (m_transactionManager != null) {
            // If transaction on resource doesn't equal tx on thread then, de-list from old tx and
            // enlist to tx of thread
            try {
                tx = m_transactionManager.getTransaction();
            } catch (SystemException se) {
                String message =
                    "HandleProxy.manageTransactionAssociation: "
                        + "Error getting current transaction - check transaction"
                        + " manager configuration!";
                m_logger.error("ERROR_GETTING_CURRENT_TX");
                ResourceException re = new ApplicationServerInternalException(message);
                re.setLinkedException(se);
                throw re;
            }
            // Example: with m_tx set to an active T1 and no transaction on the thread, T1 is
            // delisted, nothing is enlisted and m_tx becomes null. A later call with still no
            // transaction then does nothing.
            if (tx != m_tx) {
                m_logger.debug("TX_CHANGE_RECOGNIZED", tx, m_tx);
                // De-list old tx.
                if (isActive(m_tx)) {
                    m_logger.debug("DELISTING_OLD_TX");
                    m_connEntry.delist(m_tx);
                }
                // Enlist new tx.
                if (isActive(tx)) {
                    m_logger.debug("ENLISTING_NEW_TX");
                    m_connEntry.enlist(tx);
                }
                // Updated even when neither transaction was active, so the same transaction is not
                // checked again until the thread's transaction changes.
                m_tx = tx;
            }
        } else {
            m_logger.debug("SKIPPING_TX_MANAGEMENT");
        }

    }

    /**
     * Method isActive
     * 
     * @param tx
     * @return boolean
     */
    private boolean isActive(Transaction tx) {
        final String METHOD = "isActive";
        m_logger.debug("ENTER", CLASS, METHOD);
        boolean txActive = false;
        if (tx != null) {
            try {
                // Only STATUS_ACTIVE counts. A transaction marked for rollback, or one whose
                // status lookup throws, is treated as inactive and is neither delisted nor
                // enlisted.
                txActive = (tx.getStatus() == Status.STATUS_ACTIVE);
            } catch (Exception e) {
                m_logger.debug("EXCEPTION_GETTING_TX_STATUS", e);
            }
        }
        return txActive;
    }

    /**
     * Method setTransaction
     * 
     * @param tx
     */
    protected void setTransaction(Transaction tx) {
        final String METHOD = "setTransaction";
        m_logger.debug("ENTER", CLASS, METHOD);
        // Sets the last-seen transaction without enlisting or delisting. The next invoke compares
        // the thread's transaction against this value.
        this.m_tx = tx;
    }
}
