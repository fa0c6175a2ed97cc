/*
 * Uses the manager's current session if there is one, otherwise opens a new one. close closes only
 * a session this object opened, so a caller's session stays open. Transactions come from the
 * session, with mode and level taken from the define.
 */
package net.galnenia.thunwind;

import net.galnenia.commons.transaction.BaseTransactionDefine;
import net.galnenia.commons.transaction.Transaction;
import net.galnenia.commons.transaction.TransactionManager;

public class PersistenceTransactionManager implements TransactionManager<BaseTransactionDefine> {

    private Session session;
    private boolean sessionExists;


    public PersistenceTransactionManager(PersistenceManager manager) throws PersistenceException {
        this.session = manager.currentSession();
        sessionExists = session != null;
        if (session == null) this.session = manager.getSession();

    }

    @Override
    public Transaction startTransaction(BaseTransactionDefine define) throws Exception {
        return session.startTransaction(define.getMode(), define.getLevel());
    }

    @Override
    public void close() throws Exception {
        if (!sessionExists) session.close();
    }

    public Session getSession() {
        return session;
    }
}
