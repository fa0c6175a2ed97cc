/*
 * Adapts the HSQL dialect to H2 by inheriting its type names, keyword quoting and most function
 * mappings, then replacing the parts H2 writes differently. Those parts are value queries,
 * LIMIT/OFFSET paging, FOR UPDATE locking, formatdatetime, COMMENT ON statements and local or
 * global temporary tables. Sequences are created the first time one is asked for, and the
 * date-arithmetic functions are added on top of the inherited ones. The HsqlDialect constructor
 * calls initFunctions, which dispatches to the override here, so all function mappings exist
 * before this constructor's body runs.
 */
package net.galnenia.thunwind.dialect;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.SQLQuery;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.TableInfo;
import net.galnenia.thunwind.util.SelectSqlStruct;

/**
 * H2集成内存数据库方言类
 */
public class H2Dialect extends HsqlDialect {
    /**
     * Runs after the HsqlDialect constructor has already set sysdate to "now" and registered every
     * function, so this value is written last.
     */
    public H2Dialect() {
        setSysValue("sysdate","current_timestamp()");
    }

    /**
     * Calls super first so that the HSQL mappings are registered before the H2 entries for
     * sysdate, addday and addmonth.
     */
    @Override
    protected void initFunctions() {
        super.initFunctions();

        addNativeFunction("sysdate", "current_timestamp");

        // Expects at least two parameters, date then amount, and swaps them into dateadd's order:
        // addday(d, 3) becomes dateadd('dd',3,d).
        addNativeFunction("addday", parameters -> "dateadd('dd'," + parameters[1] + "," + parameters[0] + ")");

        // Uses the same swap as addday with the month unit: addmonth(d, 2) becomes
        // dateadd('mm',2,d).
        addNativeFunction("addmonth", parameters -> "dateadd('mm'," + parameters[1] + "," + parameters[0] + ")");
    }

    @Override
    public boolean isSupportSequence() {
        return true;
    }

    /**
     * Reads the next value with nextval. When the sequence is missing, it creates one starting at
     * 2 and returns 1 for this call, so the first two calls yield 1 and then 2. For example, with
     * cache 20 it runs "create sequence s start with 2 increment by 1 cache 20". The name goes
     * into the SQL text as given.
     */
    @Override
    public long getSequence(String catalog, String schmea, String name, int incrementBy, int cache, Session session) throws PersistenceException {
        // This default is the value returned on the call that creates the sequence.
        long ret = 1;
        SQLQuery sql = session.getSQLQuery(true);
        try {
            ret = sql.queryFirst("call nextval('" + name + "')", Long.class).longValue();
        } catch (PersistenceSQLException e) {
            // 序列不存在时创建序列，本次返回1
            if (e.getErrorCode() == 90036)
                sql.execute("create sequence " + name + " start with 2 increment by 1 cache " + cache);
            else
                throw e;
        }

        // Any error code other than the missing-sequence one has already been rethrown, so
        // reaching here means either a fetched value or the fresh-sequence value 1.
        return ret;
    }

    @Override
    public String getValueSql(String Sql) {
        return "select " + Sql + " from dual";
    }

    /**
     * H2 2.x no longer reads HsqlDialect's "select limit start count" form, so paging is written
     * "limit count offset start".
     */
    @Override
    public String createLimitSql(SelectSqlStruct struct, String start, String limit, String end, boolean condition) {
        // Starts from the whole rendered select and appends the paging clause. For example, start
        // "20" and limit "10" give "... limit 10 offset 20", while a null or "0" start gives just
        // "... limit 10".
        StringBuilder buffer = new StringBuilder(struct.toString());
        buffer.append(" limit ").append(limit);
        if (start != null && !"0".equals(start)) {
            buffer.append(" offset ").append(start);
        }
        return buffer.toString();
    }

    @Override
    public boolean isSupportRowLockSelectSql() {
        return true;
    }

    @Override
    public String getRowLockSql(SelectSqlStruct struct) {
        return struct.getSql() + " for update";
    }

    @Override
    public String createDateFormatSql(String dateSQL, String dateFormat) {
        return "formatdatetime(" + dateSQL + ",'" + dateFormat + "')";
    }

    @Override
    public String getAddTableCommentsSql(TableInfo tableInfo) {
        return "comment on table " + tableInfo.getTableName() + " is '" + tableInfo.getComments().replaceAll("'", "''") + "'";
    }

    @Override
    public String getAddColumnCommentsSql(ColumnInfo columnInfo, TableInfo tableInfo) {
        return "comment on column " + tableInfo.getTableName() + "." + columnInfo.getColumnName() + " is '" + columnInfo.getComments().replaceAll("'", "''") + "'";
    }

    @Override
    public String createTempTable(Session session, TableInfo tableInfo, boolean global) throws PersistenceException {
        return createTempTable(session.getConnection(), tableInfo.getTableName(), getTempTableDefinitionPart(tableInfo), global);
    }

    /**
     * If no name is given, a generated one is used. On the table-exists error, a caller-supplied
     * name is returned as is so the existing table is reused. A generated name instead triggers a
     * retry with another generated name, and the retries end once a create succeeds or a different
     * error occurs.
     */
    private String createTempTable(Connection conn, String tname, String def, boolean global) throws PersistenceException {
        boolean hasName = true;
        if (tname == null) {
            tname = getTempTableName();
            hasName = false;
        }

        Statement stmt = null;
        String sql = null;
        try {
            try {
                stmt = conn.createStatement();
                // Assigning sql inside the call lets the outer handler tell a failed
                // createStatement (sql still null) from a failed create statement, which is
                // reported with its SQL text.
                stmt.executeUpdate(sql = ("create " + (global ? "global" : "local") + " temporary table " + tname + def));

                return tname;
            } catch (SQLException e) {
                // 表已存在：指定了表名则直接使用，否则重新生成表名
                if (stmt != null && e.getErrorCode() == 42101) {
                    if (hasName) {
                        return tname;
                    } else {
                        return createTempTable(conn, null, def, global);
                    }
                } else
                    throw e;
            }
        } catch (SQLException e) {
            if (sql == null)
                throw new PersistenceException(e);

            throw new PersistenceSQLException(sql, e);
        } finally {
            // Each recursive call closes its own statement, so retries do not leave statements
            // open.
            IOUtils.close(stmt);
        }
    }
}
