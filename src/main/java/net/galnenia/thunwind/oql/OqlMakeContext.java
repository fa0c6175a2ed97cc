package net.galnenia.thunwind.oql;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.QueryResult;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.RealSession;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.util.Field;

/**
 * State of turning one parsed OQL into SQL for one call: the arguments (plus those added while
 * building), the temporary tables made for large parameters, and paging and full-text details.
 */
public class OqlMakeContext {
    private final Map args;
    private final PersistenceManager manager;
    private final RealSession session;
    private Map<String, Object> addedArgs;
    private Map<Object, String> tempTables;
    private boolean parameterNullable = true;
    private boolean limitByFullText;
    private List<Field> fields;
    private OqlFullTextSearchExpression fullTextSearchExpression;
    private QueryResult<String> fullTextKeys;
    private int pageSize;
    private int pageNo;

    public OqlMakeContext(Map args, PersistenceManager manager, RealSession session) {
        this.args = args;
        this.manager = manager;
        this.session = session;
    }

    public Object getArg(String name) {
        // Added arguments win over the caller's of the same name; containsKey lets an added null
        // still take precedence.
        if (addedArgs != null && addedArgs.containsKey(name)) {
            return addedArgs.get(name);
        }
        return args == null ? null : args.get(name);
    }

    /**
     * The arguments to bind the built SQL with, including those added by addArg.
     */
    public Map getArgs1() {
        if (addedArgs == null) {
            // With nothing added, the caller's map itself is returned; otherwise a new map,
            // leaving the caller's map unchanged.
            return args == null ? new HashMap<>() : args;
        }
        Map<Object, Object> map = new HashMap<>();
        if (args != null) {
            map.putAll(args);
        }
        map.putAll(addedArgs);
        return map;
    }

    /**
     * Adds a value to bind and returns the parameter name to write into the SQL.
     */
    public String addArg(Object value) {
        if (addedArgs == null) {
            addedArgs = new HashMap<>();
        }
        // Names run arg$1, arg$2, … in order of adding, and stay unique until clear.
        String name = "arg$" + (addedArgs.size() + 1);
        addedArgs.put(name, value);
        return name;
    }

    public boolean isParameterNullable() {
        return parameterNullable;
    }

    void setParameterNullable(boolean parameterNullable) {
        this.parameterNullable = parameterNullable;
    }

    public String getTempTable(String parameterName) {
        return tempTables == null ? null : tempTables.get(parameterName);
    }

    public void addTempTable(String parameterName, String tableName) {
        addTempTable0(parameterName, tableName);
    }

    public void addTempTable(OqlPlaceHolderTable table, String tableName) {
        addTempTable0(table, tableName);
    }

    /**
     * Keys are either parameter names or placeholder tables, sharing one map.
     */
    private void addTempTable0(Object key, String tableName) {
        if (tempTables == null) {
            // Insertion order is kept, so clear drops tables in the order they were made.
            tempTables = new LinkedHashMap<>();
        }
        tempTables.put(key, tableName);
    }

    public RealSession getSession() {
        return session;
    }

    public PersistenceManager getManager() {
        return manager;
    }

    public Dialect getDialect() {
        return manager.getDialect();
    }

    /**
     * True when the parameter list is null or empty, or when every parameter of one of its sets
     * has a value.
     */
    public boolean hasParameter(List<Set<String>> parameterList) {
        // Example: sets {a,b} and {c} with b null and c set give true through {c}; an argument
        // whose value is null counts as missing.
        if (parameterList == null || parameterList.isEmpty()) {
            return true;
        }
        for (Set<String> parameters : parameterList) {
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

    public boolean isLimitByFullText() {
        return limitByFullText;
    }

    public void setLimitByFullText(boolean limitByFullText) {
        this.limitByFullText = limitByFullText;
    }

    /**
     * The select fields of the SQL last built.
     */
    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    /**
     * Set when the full-text index answers the page or the count of this call.
     */
    public void setFullTextSearchExpression(OqlFullTextSearchExpression fullTextSearchExpression) {
        this.fullTextSearchExpression = fullTextSearchExpression;
    }

    OqlFullTextSearchExpression getFullTextSearchExpression() {
        return fullTextSearchExpression;
    }

    QueryResult<String> getFullTextKeys() {
        return fullTextKeys;
    }

    void setFullTextKeys(QueryResult<String> fullTextKeys) {
        this.fullTextKeys = fullTextKeys;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    int getPageSize() {
        return pageSize;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    int getPageNo() {
        return pageNo;
    }

    /**
     * Drops the temporary tables made for this call and forgets the added arguments.
     */
    public void clear() throws PersistenceException {
        // Added argument names restart at arg$1 after this.
        addedArgs = null;
        if (tempTables != null) {
            Map<Object, String> tables = tempTables;
            // The map is released before dropping, so a failure does not leave the tables to be
            // dropped again.
            tempTables = null;
            PersistenceException ex = null;
            for (String table : tables.values()) {
                try {
                    // Every table is tried; the first failure is thrown after all have been tried.
                    getDialect().dropTempTable(session, table);
                } catch (PersistenceException e) {
                    if (ex == null) {
                        ex = e;
                    }
                }
            }
            if (ex != null) {
                throw ex;
            }
        }
    }
}
