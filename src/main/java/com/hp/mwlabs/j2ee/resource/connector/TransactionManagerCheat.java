/*
 * One process-wide TransactionManager slot: the getter returns null until the setter runs, and
 * each set replaces the value for all callers.
 */
package com.hp.mwlabs.j2ee.resource.connector;

import javax.transaction.TransactionManager;

/**
 * Static holder for the TransactionManager.
 */
public class TransactionManagerCheat
{
    public static void setTransactionManager(TransactionManager tm) {
        s_tm = tm;
    }

    public static TransactionManager getTransactionManager() {
        return s_tm;
    }

    static TransactionManager s_tm;
}
