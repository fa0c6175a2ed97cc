/*
 * Adapts a PersistenceManager to QueryExecutor. Each query opens its own session, runs the SQL
 * through that session's SQLQuery with a result type, and closes the session in a finally block.
 */
package net.galnenia.thunwind;

import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.QueryExecutor;

public class PersistenceSQLExecutor implements QueryExecutor {

    private PersistenceManager manager;
    private Class returnType;

    public PersistenceSQLExecutor(PersistenceManager manager, Class returnType) throws Exception {
        // A null manager falls back to the one registered under the empty name. The no-arg and
        // Class-only constructors rely on this, and so does a name lookup that returns null.
        if (manager == null) manager = PersistenceManager.getManager("");
        this.manager = manager;

        this.returnType = returnType;
    }

    public PersistenceSQLExecutor(String managerName, Class returnType) throws Exception {
        this(PersistenceManager.getManager(managerName), returnType);
    }

    public PersistenceSQLExecutor(PersistenceManager manager) throws Exception {
        this(manager, null);
    }

    public PersistenceSQLExecutor(String managerName) throws Exception {
        this(PersistenceManager.getManager(managerName), null);
    }

    public PersistenceSQLExecutor(Class returnType) throws Exception {
        this((PersistenceManager) null, returnType);
    }

    public PersistenceSQLExecutor() throws Exception {
        this((PersistenceManager) null, null);
    }


    @Override
    public List<?> query(String query, Map<String, ?> params) throws Exception {
        return query(query, params, null);
    }


    @Override
    public List<?> query(String query, Map<String, ?> params, Class<?> type) throws Exception {
        Session session = null;
        try {
            session = manager.getSession();
            // The per-call type overrides the constructor's returnType. If both are null, null is
            // passed as the result type.
            return session.getSQLQuery().query(query, type == null ? returnType : type, params);
        } finally {
            if (session != null)
                try {
                    // Close failures are ignored so they cannot replace the query's result or its
                    // exception.
                    session.close();
                } catch (Throwable ex) {}
        }
    }
}
