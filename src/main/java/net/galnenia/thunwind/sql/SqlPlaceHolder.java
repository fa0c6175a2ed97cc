package net.galnenia.thunwind.sql;

import java.lang.reflect.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.TableInfo;

/**
 * A parameter: ":name" must have an argument, "?name" may be left out. It is rendered as the same
 * marker, which ParameterizedSql binds; a bare ":" or "?" is numbered from 1.
 */
public class SqlPlaceHolder extends SimpleSqlExpression {
    private String name;
    private boolean required;

    public SqlPlaceHolder(String name, boolean required) {
        this.name = name;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return (required ? ":" : "?") + name;
    }

    @Override
    public Class getType() {
        return null;
    }

    /**
     * True for an optional parameter without argument where parameters may be left out; the
     * condition holding it is then dropped.
     */
    public boolean isArgEmpty(SqlMakeContext context) {
        return !required && context.isParameterNullable() && context.getArg(name) == null;
    }

    @Override
    public String getValueSqlWithNullParameterAwared(SqlMakeContext context) throws PersistenceException {
        // The "#" result is the marker callers compare against to leave out a set item or
        // condition. Any other result is ordinary SQL for the value.
        return isArgEmpty(context) ? "#" : getValueSql(context);
    }

    /**
     * An optional parameter is recorded under the "" key: what refers to it is only needed when
     * it has an argument.
     */
    @Override
    public void initLinkParameters(Map<String, List<Set<String>>> tableToParameter, SqlParseContext context) {
        if (!required && context.isParameterNullable()) {
            // The "" key always holds a one-element list whose set gathers every optional
            // parameter name. The list is fixed, so later names go into the set at get(0) rather
            // than into the list.
            List<Set<String>> parameters = tableToParameter.get("");
            if (parameters == null) {
                tableToParameter.put("", Collections.singletonList(new HashSet<>(Collections.singleton(name))));
            } else {
                parameters.get(0).add(name);
            }
        }
    }

    /**
     * A collection or array of more than 1000 elements (the IN list limit of some databases) is
     * put into a temporary table, once per parameter and call, and read by a subquery.
     */
    @Override
    protected String createSql(SqlMakeContext context) throws PersistenceException {
        Object arg = context.getArg(name);
        Collection collection = null;
        if (arg instanceof Collection) {
            // Exactly 1000 elements still render as a plain marker; 1001 or more go to a temporary
            // table.
            if (((Collection) arg).size() > 1000) {
                collection = (Collection) arg;
            }
        } else if (arg != null && arg.getClass().isArray() && Array.getLength(arg) > 1000) {
            collection = CollectionUtils.getCollection(arg);
        }
        if (collection == null) {
            return toString();
        }
        String tableName = context.getTempTable(name);
        // A temporary table already filled for this parameter in this call is reused, so the data
        // is inserted once.
        if (tableName == null) {
            if (context.getSession() == null) {
                throw new PersistenceException("parameter " + name + " has more than 1000 elements, which needs a session");
            }
            // The cap is 10000: 10001 elements are rejected before any table is created.
            if (collection.size() > 10000) {
                throw new PersistenceException("collection is too large:" + collection.size());
            }
            String insertSql = null;
            PreparedStatement stmt = null;
            try {
                // The collection has more than 1000 elements here, so the loop runs and stmt is
                // set before executeBatch.
                for (Object obj : collection) {
                    if (stmt == null) {
                        // The single column V takes its type from the first element.
                        TableInfo tableInfo = new TableInfo();
                        tableInfo.addColumn(new ColumnInfo("V", obj.getClass(), context.getManager()));
                        tableName = context.getDialect().createTempTable(context.getSession(), tableInfo, true);
                        // Registered right after creation, so a later rendering of the same
                        // parameter in this call finds the table.
                        context.addTempTable(name, tableName);
                        stmt = context.getSession().getConnection().prepareStatement(insertSql = "insert into " + tableName + "(V)values(?)");
                    }
                    context.getDialect().fillStatement(stmt, 1, obj, context.getManager());
                    stmt.addBatch();
                }
                stmt.executeBatch();
                SystemConfig.info("batch insert into " + tableName + ",count:" + collection.size());
            } catch (SQLException ex) {
                throw new PersistenceSQLException("insert data into temporary table failed", insertSql, ex);
            } finally {
                // Closed on success and on failure alike.
                IOUtils.close(stmt);
            }
        }
        // "#" marks parameters in the SQL text, so a '#' in the table name is written as \03.
        return "(select V from " + tableName.replace('#', '\03') + ")";
    }

    /**
     * An optional parameter that may be left out gives no fixed SQL.
     */
    @Override
    protected String createTempSql(SqlParseContext context) {
        // Null means the SQL can only be built per call, once the arguments are known.
        return required || !context.isParameterNullable() ? toString() : null;
    }
}
