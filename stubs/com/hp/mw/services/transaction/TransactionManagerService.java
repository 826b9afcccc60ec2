/*
 * Stand-in for the host's transaction manager service: not the product's own. Acquired as
 * javax.transaction.TransactionManager, it hands every call to the served transaction manager
 * (Narayana, com.arjuna.ats.jta).
 */
package com.hp.mw.services.transaction;

import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class TransactionManagerService implements Service, TransactionManager
{
    private final TransactionManager m_tm = com.arjuna.ats.jta.TransactionManager.transactionManager();

    public void setServiceContext(ServiceContext context)
    {
    }

    public void begin() throws NotSupportedException, SystemException
    {
        m_tm.begin();
    }

    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException
    {
        m_tm.commit();
    }

    public void rollback() throws IllegalStateException, SecurityException, SystemException
    {
        m_tm.rollback();
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException
    {
        m_tm.setRollbackOnly();
    }

    public int getStatus() throws SystemException
    {
        return m_tm.getStatus();
    }

    public Transaction getTransaction() throws SystemException
    {
        return m_tm.getTransaction();
    }

    public void setTransactionTimeout(int seconds) throws SystemException
    {
        m_tm.setTransactionTimeout(seconds);
    }

    public Transaction suspend() throws SystemException
    {
        return m_tm.suspend();
    }

    public void resume(Transaction tx) throws InvalidTransactionException, IllegalStateException, SystemException
    {
        m_tm.resume(tx);
    }
}
