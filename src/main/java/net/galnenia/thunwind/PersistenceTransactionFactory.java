/*
 * With no manager given, builds transaction managers by name and reports a manager name for an
 * object's class from the global factory. With a fixed manager, it always uses that manager and
 * returns null as the transaction name.
 */
package net.galnenia.thunwind;

import net.galnenia.commons.transaction.TransactionFactory;
import net.galnenia.commons.transaction.TransactionManager;

public class PersistenceTransactionFactory implements TransactionFactory {

    private PersistenceManager manager;

    public PersistenceTransactionFactory() {
    }

    public PersistenceTransactionFactory(PersistenceManager manager) {
        this.manager = manager;
    }

    @Override
    public TransactionManager getTransactionManager(String name) throws Exception {
        return new PersistenceTransactionManager(manager == null ? PersistenceManager.getManager(name) : manager);
    }

    @Override
    public String getTransactionName(Object obj) {
        return manager == null ? PersistenceManager.getFactory().getManagerName(obj.getClass()) : null;
    }
}
