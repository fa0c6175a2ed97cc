package net.galnenia.thunwind.sql;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.dialect.Dialect;

/**
 * The state of rendering one parsed statement for one call: its arguments, the dialect and, with
 * a session, the temporary tables made for large collection arguments (dropped by clear).
 */
public class SqlMakeContext {
    private Map args;
    private Session session;
    private PersistenceManager manager;
    private Dialect dialect;
    /**
     * This is true unless it is changed within the package.
     */
    private boolean parameterNullable = true;
    /**
     * Parameter name to the temporary table holding its elements.
     */
    private Map<String, String> tempTables;

    public SqlMakeContext(Map args, Session session) {
        this.args = args;
        this.session = session;
        // The session must not be null here. With the other constructor, session and manager stay
        // null.
        this.manager = session.getManager();
        this.dialect = session.getDialect();
    }

    public SqlMakeContext(Map args, Dialect dialect) {
        this.args = args;
        this.dialect = dialect;
    }

    public Object getArg(String name) {
        // A missing map and a null value both count as no argument.
        return args == null ? null : args.get(name);
    }

    /**
     * True when some of the parameter sets has an argument for each of its parameters.
     */
    public boolean hasParameter(List<Set<String>> parameterSets) {
        // An empty list gives false, and an empty set gives true. For example, [{a,b},{c}] with
        // only c given gives true.
        for (Set<String> parameters : parameterSets) {
            boolean all = true;
            for (String parameter : parameters) {
                if (getArg(parameter) == null) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    public Session getSession() {
        return session;
    }

    public PersistenceManager getManager() {
        return manager;
    }

    public Dialect getDialect() {
        return dialect;
    }

    public boolean isParameterNullable() {
        return parameterNullable;
    }

    void setParameterNullable(boolean parameterNullable) {
        this.parameterNullable = parameterNullable;
    }

    String getTempTable(String name) {
        return tempTables == null ? null : tempTables.get(name);
    }

    void addTempTable(String name, String tableName) {
        if (tempTables == null) {
            tempTables = new HashMap<>();
        }
        tempTables.put(name, tableName);
    }

    /**
     * Drops the temporary tables made for this call; all are tried, the first failure is thrown.
     */
    public void clear() throws PersistenceException {
        if (tempTables == null) {
            return;
        }
        PersistenceException failure = null;
        // The loop goes on after a failure, so a drop is tried for every table.
        for (String tableName : tempTables.values()) {
            try {
                dialect.dropTempTable(session, tableName);
            } catch (PersistenceException ex) {
                if (failure == null) {
                    failure = ex;
                }
            }
        }
        // The tables are forgotten before the throw, so a second clear does not drop them again.
        tempTables = null;
        if (failure != null) {
            throw failure;
        }
    }
}
