/*
 * Adapts the persistence layer's generic SQL generation to DB2. The constructor maps portable
 * function names to DB2 expressions. The overridden methods supply column type names, paging, row
 * locking, date part formatting, catalog lookups against the sysibm tables, sequences and
 * temporary tables. Most methods only build strings. getIdentity, isIdentity, getSequence,
 * isObjectExists, getSchema and createTempTable run SQL through the session or connection they are
 * given. getSequence creates a missing sequence after its first nextval fails, and createTempTable
 * retries under a generated name when a generated name is already declared.
 */
package net.galnenia.thunwind.dialect;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceRuntimeException;
import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.SQLQuery;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.ObjectType;
import net.galnenia.thunwind.meta.PartitionByInfo;
import net.galnenia.thunwind.meta.TableInfo;
import net.galnenia.thunwind.util.BaseNativeFunction;
import net.galnenia.thunwind.util.Field;
import net.galnenia.thunwind.util.Order;
import net.galnenia.thunwind.util.QueryOperator;
import net.galnenia.thunwind.util.SelectSqlStruct;

/**
 * Declares no fields of its own; its state is what it registers on AbstractDialect through
 * setSysValue and addNativeFunction.
 */
public class DB2Dialect extends AbstractDialect {

    /**
     * Sets the sysdate system value to DB2's current timestamp register, the same text the sysdate
     * function is given in initFunctions.
     */
    public DB2Dialect() {
        setSysValue("sysdate", "(current timestamp)");
        initFunctions();
    }

    private void initFunctions() {
        addNativeFunction("bit_and", "bitand");
        addNativeFunction("bit_or", "bitor");
        addNativeFunction("bit_xor", "bitxor");
        // A call with one argument gets "0" added as the second, so round(x) reaches the base
        // rendering with arguments x and 0; two or more arguments pass through unchanged.
        addNativeFunction("round", new BaseNativeFunction("round") {
            public String createSql(String[] parameters) {
                if (parameters.length == 1) {
                    parameters = new String[]{parameters[0], "0"};
                }
                return super.createSql(parameters);
            }
        });
        // Same one-argument padding as round: trunc(x) is rendered with arguments x and 0.
        addNativeFunction("trunc", new BaseNativeFunction("trunc") {
            public String createSql(String[] parameters) {
                if (parameters.length == 1) {
                    parameters = new String[]{parameters[0], "0"};
                }
                return super.createSql(parameters);
            }
        });
        // The first argument is the base and the second the value: log(2, 8) becomes ln(8)/ln(2),
        // which evaluates to 3.
        addNativeFunction("log", parameters -> "ln(" + parameters[1] + ")/ln(" + parameters[0] + ")");
        // asin(1) is half of pi, so doubling it gives pi.
        addNativeFunction("pi", parameters -> "asin(1)*2");
        // Only the first two arguments are joined; concat(a, b) becomes a||b.
        addNativeFunction("concat", parameters -> parameters[0] + "||" + parameters[1]);
        addNativeFunction("subString", "substr");
        addNativeFunction("instring", "locate", 1, 0, 2);
        // Nests rtrim inside ltrim to strip both ends: trim(name) becomes ltrim(rtrim(name)).
        addNativeFunction("trim", parameters -> "ltrim(rtrim(" + parameters[0] + "))");
        addNativeFunction("sysdate", new ConstNativeFunction("(current timestamp)"));
        // Uses DB2 labeled durations, and addday below does the same with days: addmonth(d, 3)
        // becomes d+(3) months, the parentheses keeping an argument such as n-1 whole.
        addNativeFunction("addmonth", parameters -> parameters[0] + "+(" + parameters[1] + ") months");
        addNativeFunction("addday", parameters -> parameters[0] + "+(" + parameters[1] + ") days");
        // days() turns a date into a day count, so the difference is the whole-day gap, first
        // argument minus second.
        addNativeFunction("datediff", parameters -> "days(" + parameters[0] + ")-days(" + parameters[1] + ")");
        // One argument is returned as is. Otherwise each argument becomes a one-row select from
        // sysibm.sysdummy1 under column f, the rows are joined with union all and max(f) is taken:
        // greatest(a, b) gives (select max(f) from(select a f from sysibm.sysdummy1 union all
        // select b f from sysibm.sysdummy1)).
        addNativeFunction("greatest", parameters -> {
            if (parameters.length == 1) return parameters[0];
            StringBuilder buffer = new StringBuilder("(select max(f) from(");
            for (int i = 0; i < parameters.length; i++) {
                if (i > 0) buffer.append(" union all ");
                buffer.append("select ").append(parameters[i]).append(" f from sysibm.sysdummy1");
            }
            buffer.append("))");
            return buffer.toString();
        });
        // Mirrors greatest with min(f) in place of max(f).
        addNativeFunction("least", parameters -> {
            if (parameters.length == 1) return parameters[0];
            StringBuilder buffer = new StringBuilder("(select min(f) from(");
            for (int i = 0; i < parameters.length; i++) {
                if (i > 0) buffer.append(" union all ");
                buffer.append("select ").append(parameters[i]).append(" f from sysibm.sysdummy1");
            }
            buffer.append("))");
            return buffer.toString();
        });
        // rtrim drops trailing blanks from the char() result.
        addNativeFunction("tochar", parameters -> "rtrim(char(" + parameters[0] + "))");
        addNativeFunction("tonumber", parameters -> "double(" + parameters[0] + ")");
        // Returns the first argument unchanged; no conversion is written.
        addNativeFunction("todate", parameters -> parameters[0]);
        addNativeFunction("nvl", "coalesce");
        addNativeFunction("coalesce", "coalesce");
        addNativeFunction("std", "stddev");
        addNativeFunction("var", "variance");
        addNativeFunction("stdp", "stddevp");
        addNativeFunction("varp", "variancep");
        // Reads the last identity value generated on the current connection, the same call
        // getIdentity issues.
        addNativeFunction("identity", new ConstNativeFunction("identity_val_local()"));
    }

    @Override
    public String getDataTypeName(int sqlType, int precision, int scale, boolean identity, String defaultValue) {
        // Maps a java.sql.Types code to DB2 type text; any code not listed returns null.
        if (sqlType == Types.BOOLEAN) {
            return "boolean";
        } else if (sqlType == Types.BIT) {
            return "numeric(1)";
        } else if (sqlType == Types.TINYINT) {
            return "tinyint";
        } else if (sqlType == Types.SMALLINT) {
            return "smallint";
        } else if (sqlType == Types.INTEGER) {
            return "integer";
        } else if (sqlType == Types.BIGINT) {
            return "bigint";
        } else if (sqlType == Types.FLOAT) {
            return "float";
        } else if (sqlType == Types.REAL) {
            return "real";
        } else if (sqlType == Types.DOUBLE) {
            return "double";
        } else if (sqlType == Types.NUMERIC || sqlType == Types.DECIMAL) {
            // Whole numbers map to the smallest integer type that holds the precision: precision 2
            // gives tinyint, 4 smallint, 9 integer, 10 or more bigint; no precision gives integer.
            if (scale == 0) {
                if (precision > 0) {
                    if (precision < 3) {
                        return "tinyint";
                    } else if (precision < 5) {
                        return "smallint";
                    } else if (precision < 10) {
                        return "integer";
                    } else {
                        return "bigint";
                    }
                } else {
                    return "integer";
                }
            } else {
                // Non-integer decimals default precision to 20 and a negative scale to 5:
                // precision 0 with scale -1 gives number(20,5), precision 12 with scale 2 gives
                // number(12,2).
                return "number(" + (precision <= 0 ? 20 : precision) + "," + (scale < 0 ? 5 : scale) + ")";
            }
        } else if (sqlType == Types.CHAR || sqlType == Types.NCHAR) {
            // The precision is written as given, with no default.
            return "char(" + precision + ")";
        } else if (sqlType == Types.VARCHAR || sqlType == Types.NVARCHAR) {
            // A precision of zero or less becomes 1000: precision 0 gives varchar(1000).
            return "varchar(" + (precision <= 0 ? 1000 : precision) + ")";
        } else if (sqlType == Types.DATE) {
            return "date";
        } else if (sqlType == Types.TIME) {
            return "time";
        } else if (sqlType == Types.TIMESTAMP) {
            return "timestamp";
        } else if (sqlType == Types.LONGVARBINARY || sqlType == Types.VARBINARY || sqlType == Types.BINARY || sqlType == Types.BLOB) {
            return "blob";
        } else if (sqlType == Types.CLOB || sqlType == Types.NCLOB || sqlType == Types.LONGVARCHAR || sqlType == Types.LONGNVARCHAR) {
            return "clob";
        } else
            return null;
    }

    @Override
    public boolean isSupportBooleanResult() {
        return false;
    }

    @Override
    public String getValueSql(String sql) {
        // Selects the expression from sysibm.sysdummy1, DB2's one-row table, so it yields a single
        // value: "1+1" becomes select 1+1 from sysibm.sysdummy1.
        return "select " + sql + " from sysibm.sysdummy1";
    }

    @Override
    public <T> T getIdentity(String catalog, String schema, String tableName, String column, Class<T> type, Session session) throws PersistenceException {
        // Ignores catalog, schema, table and column; the value comes from the session's
        // connection, so it must follow the insert on that same connection.
        return getValueWithSql("values identity_val_local()", type, session);
    }

    @Override
    public boolean isIdentity(String catalog, String schmea, String tableName, String column, Connection connection) throws PersistenceException {
        // The identity column of sysibm.syscolumns holds Y for identity columns; with no schema
        // the creator is matched against the current user. Table and column names are bound as
        // given, not uppercased.
        if (schmea == null) {
            return "Y".equals(getValueWithSql("select identity from sysibm.syscolumns where tbname=? and name=? and tbcreator=user", String.class, connection, tableName, column));
        } else {
            return "Y".equals(getValueWithSql("select identity from sysibm.syscolumns where tbname=? and name=? and tbcreator=?", String.class, connection, tableName, column, schmea));
        }

    }

    @Override
    public boolean isSupportSequence() {
        return true;
    }

    @Override
    public long getSequence(String catalog, String schmea, String name, int length, int cache, Session session) throws PersistenceException {
        // Stays 1 unless nextval succeeds, so the call that creates the sequence returns 1 and the
        // next call gets 2; SQL errors other than -204 are rethrown.
        long value = 1;
        SQLQuery sqlQuery = session.getSQLQuery(true);
        // The schema qualifies the name for both the nextval and the create statement.
        if (schmea != null) {
            name = schmea + "." + name;
        }
        try {
            value = sqlQuery.queryFirst("values nextval for " + name, Long.class);
        } catch (PersistenceSQLException ex) {
            // -204: the sequence does not exist yet, create it starting after the value returned now
            if (ex.getErrorCode() == -204) {
                long max;
                // length is a digit count: length 5 gives maxvalue 99999, zero or less gives
                // Long.MAX_VALUE; the sequence cycles back to 1 after the maximum.
                if (length > 0)
                    max = (long) Math.pow(10, length) - 1;
                else max = Long.MAX_VALUE;
                sqlQuery.execute("create sequence " + name + " as bigint increment by 1 start with 2 maxvalue " + max + " minvalue 1 cycle cache " + cache);
            } else
                throw ex;
        }
        return value;
    }

    @Override
    public boolean isObjectExists(String catalog, String schmea, String name, ObjectType type, Connection connection) throws PersistenceException {
        // Picks the catalog table and name column for the object type; without a schema the owner
        // column is compared with the current user. The name is uppercased to match how DB2 stores
        // unquoted names, while the schema is bound as given. For a type not listed, sql stays
        // null and reaches getExistsSql as null.
        String sql;
        if (schmea == null) {
            sql = null;
            if (type == ObjectType.table) {
                sql = "from sysibm.systables where name=? and type='T' and creator=user";
            } else if (type == ObjectType.view) {
                sql = "from sysibm.sysviews where name=? and creator=user";
            } else if (type == ObjectType.procedure) {
                sql = "from sysibm.sysprocedures where procname=? and procschema=user";
            } else if (type == ObjectType.function) {
                sql = "from sysibm.sysfunctions where name=? and schema=user";
            } else if (type == ObjectType.trigger) {
                sql = "from sysibm.systriggers where name=? and schema=user";
            } else if (type == ObjectType.sequence) {
                sql = "from sysibm.syssequences where seqname=? and seqschema=user";
            }
            return getValueWithSql(getExistsSql(sql), Boolean.TYPE, connection, name.toUpperCase());
        } else {
            sql = null;
            if (type == ObjectType.table) {
                sql = "from sysibm.systables where name=? and type='T' and creator=?";
            } else if (type == ObjectType.view) {
                sql = "from sysibm.sysviews where name=? and creator=?";
            } else if (type == ObjectType.procedure) {
                sql = "from sysibm.sysprocedures where procname=? and procschema=?";
            } else if (type == ObjectType.function) {
                sql = "from sysibm.sysfunctions where name=? and schema=?";
            } else if (type == ObjectType.trigger) {
                sql = "from sysibm.systriggers where name=? and schema=?";
            } else if (type == ObjectType.sequence) {
                sql = "from sysibm.syssequences where seqname=? and seqschema=?";
            }
            return getValueWithSql(getExistsSql(sql), Boolean.TYPE, connection, name.toUpperCase(), schmea);
        }
    }

    @Override
    public String createLimitSql(SelectSqlStruct struct, String start, String count, String end, boolean subQuery) {
        List<Order> orders = struct.getOrders();
        // A nonzero start needs an order by to number rows, so its absence is rejected before
        // struct.check() runs.
        if (orders == null && start != null && !"0".equals(start)) throw new PersistenceRuntimeException("missing order by in limit sql:" + struct);
        struct.check();
        // For an offset the query is wrapped: the inner select adds rownumber() over the order
        // list as row_, and the outer select lists the original fields by name, keeping row_ out
        // of the result. With start 20 and end 30 the filter is row_>20 and row_<=30, rows 21 to
        // 30.
        if (start != null && !"0".equals(start)) {
            StringBuilder buffer = new StringBuilder();
            if (struct.getBeforeSelect() != null) buffer.append(struct.getBeforeSelect()).append(" ");
            buffer.append("select ");
            boolean first = true;
            for (Field field : struct.getSelects()) {
                if (!first) buffer.append(",");
                first = false;
                // Outer columns are named by field.getName(), so they refer to the output columns
                // of the inner select.
                buffer.append(field.getName());
            }
            buffer.append(" from (select ");
            if (struct.isDistinct()) buffer.append("distinct ");
            StringUtils.concat(struct.getSelects(), ",", buffer);
            buffer.append(",rownumber() over(order by ");
            StringUtils.concat(orders, ",", buffer).append(") as row_");
            buffer.append(" from ").append(struct.getFrom());
            if (struct.getWhere() != null) buffer.append(" where ").append(struct.getWhere());
            if (struct.getGroups() != null) {
                buffer.append(" group by ");
                StringUtils.concat(struct.getGroups(), ",", buffer);
            }
            if (struct.getHaving() != null) buffer.append(" having ").append(struct.getHaving());
            if (struct.getOrders() != null) {
                buffer.append(" order by ");
                StringUtils.concat(struct.getOrders(), ",", buffer);
            }
            buffer.append(") t where ");
            if (start != null && !"0".equals(start))
                buffer.append("row_>").append(start).append(" and ");
            buffer.append("row_<=").append(end);
            return buffer.toString();
        } else {
            // With no offset only a cap is needed. A leading ':' or '?' in end is replaced by '#'
            // and the rest kept, so ?count becomes #count before fetch first is appended.
            char c = end.charAt(0);
            if (c == ':' || c == '?') end = "#" + end.substring(1);
            return struct.getSql() + " fetch first " + end + " rows only";
        }
    }

    @Override
    public String getSchema(Connection connection) throws PersistenceException {
        try {
            // The connection's user name in upper case serves as the schema; an SQLException is
            // wrapped in PersistenceException.
            return connection.getMetaData().getUserName().toUpperCase();
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        }
    }

    @Override
    public String getRowLockSql(SelectSqlStruct struct) {
        // Appends for update to the full select text.
        return struct.getSql() + " for update";
    }

    @Override
    public String changeDateFormat(String format) {
        // Returns null for every format.
        return null;
    }

    @Override
    public String createDateFormatSql(String dateSql, String format) {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public String createDatePartFormatSql(String dateSql, String part) {
        // digits() of an integer gives a zero-padded ten-digit string, so substr(...,9) keeps the
        // last two: month 3 gives 03. Unpadded parts return the plain number; parts not listed
        // return null.
        if ("yyyy".equals(part)) {
            return "rtrim(char(year(" + dateSql + ")))";
        } else if ("yy".equals(part)) {
            // Takes the third and fourth characters of the year text, its last two digits.
            return "substr(char(year(" + dateSql + ")),3,2)";
        } else if ("MM".equals(part)) {
            return "substr(digits(month(" + dateSql + ")),9)";
        } else if ("M".equals(part)) {
            return "month(" + dateSql + ")";
        } else if ("dd".equals(part)) {
            return "substr(digits(day(" + dateSql + ")),9)";
        } else if ("d".equals(part)) {
            return "day(" + dateSql + ")";
        } else if ("HH".equals(part)) {
            return "substr(digits(hour(" + dateSql + ")),9)";
        } else if ("H".equals(part)) {
            return "hour(" + dateSql + ")";
        } else if ("hh".equals(part)) {
            // Hours above 12 are reduced by 12: hour 15 gives 03, while 12 stays 12 and 0 stays
            // 00.
            return "substr(digits(case when hour(" + dateSql + ")>12 then hour(" + dateSql + ")-12 else hour(" + dateSql + ") end),9)";
        } else if ("h".equals(part)) {
            return "case when hour(" + dateSql + ")>12 then hour(" + dateSql + ")-12 else hour(" + dateSql + ") end";
        } else if ("mm".equals(part)) {
            return "substr(digits(minute(" + dateSql + ")),9)";
        } else if ("ss".equals(part)) {
            return "substr(digits(second(" + dateSql + ")),9)";
        } else if ("E".equals(part)) {
            return "dayname(" + dateSql + ")";
        } else if ("MMM".equals(part)) {
            return "monthname(" + dateSql + ")";
        } else if ("a".equals(part)) {
            // Hour 12 and later count as PM, so hour 12 gives PM and hour 0 gives AM.
            return "(case when hour(" + dateSql + ")>=12 then 'PM' else 'AM' end)";
        } else if ("fff".equals(part)) {
            // microsecond() has at most six digits, filling positions 5 to 10 of the digits()
            // string, so substr(...,5,3) keeps the first three: 123456 gives 123, the
            // milliseconds.
            return "substr(digits(microsecond(" + dateSql + ")),5,3)";
        } else {
            return null;
        }
    }

    @Override
    public String getRealQueryOperator(QueryOperator operator) {
        // except and intersect become except all and intersect all, keeping duplicates; other
        // operators use their toString text.
        return (operator == QueryOperator.except || operator == QueryOperator.intersect) ? operator + " all" : operator.toString();
    }

    @Override
    protected void getColumnDefinition(ColumnInfo column, TableInfo tableInfo, StringBuilder buffer, List<String> tableDefinitions) throws PersistenceException {
        // The base definition is written first so the identity clause follows the column's type.
        super.getColumnDefinition(column, tableInfo, buffer, tableDefinitions);
        if (column.isIdentity()) {
            buffer.append(" generated always as identity");
        }
    }

    @Override
    public String getAddTableCommentsSql(TableInfo tableInfo) {
        // Single quotes in the comment are doubled to stay inside the literal: it's becomes it''s.
        return "comment on table " + tableInfo.getTableName() + " is '" + tableInfo.getComments().replaceAll("'", "''") + "'";
    }

    @Override
    public String getAddColumnCommentsSql(ColumnInfo columnInfo, TableInfo tableInfo) {
        // Same quote doubling, with the column qualified by its table name.
        return "comment on column " + tableInfo.getTableName() + "." + columnInfo.getColumnName() + " is '" + columnInfo.getComments().replaceAll("'", "''") + "'";
    }

    @Override
    protected int getMaxObjectNameLength() {
        return 18;
    }

    @Override
    public String createTempTable(Session session, TableInfo tableInfo, boolean global) throws PersistenceException {
        // Appends on commit preserve rows to the definition part, so rows survive commits; a null
        // table name makes the overload generate one.
        return createTempTable(session.getConnection(), tableInfo.getTableName(), getTempTableDefinitionPart(tableInfo) + "on commit preserve rows", global);
    }

    /**
     * A null name is replaced by getTempTableName() and marked as generated. The returned name is
     * prefixed with SESSION, the schema DB2 uses for declared temporary tables.
     */
    private String createTempTable(Connection connection, String tableName, String definition, boolean global) throws PersistenceException {
        boolean nameExists;
        if (tableName == null) {
            tableName = getTempTableName();
            nameExists = false;
        } else {
            nameExists = true;
        }
        Statement stmt = null;
        String sql = null;
        try {
            try {
                // If createStatement itself fails, stmt stays null and the error is rethrown, not
                // retried.
                stmt = connection.createStatement();
                stmt.executeUpdate(sql = "declare " + (global ? "global" : "local") + " temporary table " + tableName + definition);
            } catch (SQLException ex) {
                // -601: the table already exists; retry with a generated name unless the name was given
                if (stmt != null) {
                    if (ex.getErrorCode() == -601) {
                        // A given name that already exists is returned as is without redeclaring;
                        // a generated one is retried under a fresh name by recursion, each call
                        // closing its own statement in finally.
                        if (nameExists) return "SESSION." + tableName;
                        else return createTempTable(connection, null, definition, global);
                    } else throw ex;
                } else throw ex;
            }
        } catch (SQLException ex) {
            // sql is set only when executeUpdate is reached, so an earlier failure is wrapped
            // without statement text.
            throw sql == null ? new PersistenceException(ex) : new PersistenceSQLException(sql, ex);
        } finally {
            IOUtils.close(stmt);
        }
        return "SESSION." + tableName;
    }

    @Override
    public String transferKeyWord(String word) throws PersistenceException {
        // Returns the word unchanged; no keyword quoting is applied.
        return word;
    }

    @Override
    public String clearKeyWordWrap(String word) throws PersistenceException {
        // Returns the word unchanged, as transferKeyWord adds no wrapping to remove.
        return word;
    }

    @Override
    public boolean isSupportPartition() {
        return true;
    }

    @Override
    public boolean isRequirePartitionColumnInKeys() {
        return true;
    }

    @Override
    public String getPartitionDefinition(PartitionByInfo partitionByInfo, TableInfo tableInfo, List<String> tableDefinitions) {
        // Returns null, so no partition clause text is produced.
        return null;
    }
}
