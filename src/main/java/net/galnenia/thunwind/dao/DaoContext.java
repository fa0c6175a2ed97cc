package net.galnenia.thunwind.dao;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;

/**
 * The state of one DAO object: its manager (by name, found on first use) and the page and SQL
 * settings of its Operation methods. Entities with DAO methods get one per call.
 */
public class DaoContext {

    private final String managerName;
    private PersistenceManager manager;
    /**
     * These fields are package-private because DaoMethod reads and sets them.
     */
    int pageSize;
    /**
     * Pages are numbered from 1.
     */
    int pageNo = 1;
    int pageCount;
    int totalCount;
    /**
     * Null leaves the SQL form to the method or the manager.
     */
    Boolean nativeSql;

    public DaoContext(String managerName) {
        this.managerName = managerName;
    }

    public DaoContext(PersistenceManager manager) {
        this.managerName = manager.getName();
        this.manager = manager;
    }

    PersistenceManager getManager() throws PersistenceException {
        if (manager == null) {
            try {
                manager = PersistenceManager.getManager(managerName);
            } catch (Exception ex) {
                PersistenceManager.handleException(ex);
            }
            // If handleException returns instead of throwing, manager is still null and this
            // reports it.
            if (manager == null) {
                throw new PersistenceException("cannot find persistence manager " + managerName);
            }
        }
        return manager;
    }
}
