/*
 * Adapts the persistence framework's SQL generation and metadata reading to Oracle: portable
 * function names become Oracle expressions, JDBC type codes become Oracle column types, paging is
 * written with rownum, and index, unique-key and partition details are read from the USER_ or DBA_
 * dictionary views depending on whether a schema is given. Identity columns are emulated:
 * initIdentity creates a per-schema global temporary table, a sequence and a before-insert trigger
 * that stores each new key in that table, and records the trigger name in a set kept as an extra
 * on the PersistenceManager. getIdentity reads the key back from the temporary table only when
 * that set holds the trigger's name, so initIdentity has to run for a table and column before its
 * identity is read that way. The remaining methods build Oracle DDL for partitions, comments,
 * temporary tables, column changes and triggers, and contains() clauses for full-text search.
 */
package net.galnenia.thunwind.dialect;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.ConnectionProvider;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.PersistenceRuntimeException;
import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.SQLQuery;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.fulltext.StringExpression;
import net.galnenia.thunwind.fulltext.TextQueryExpression;
import net.galnenia.thunwind.fulltext.TextQueryOperation;
import net.galnenia.thunwind.fulltext.WordExpression;
import net.galnenia.thunwind.meta.CascadeType;
import net.galnenia.thunwind.meta.CheckConstraint;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.Constraint;
import net.galnenia.thunwind.meta.IndexInfo;
import net.galnenia.thunwind.meta.ObjectType;
import net.galnenia.thunwind.meta.PartitionByInfo;
import net.galnenia.thunwind.meta.PartitionInfo;
import net.galnenia.thunwind.meta.PartitionType;
import net.galnenia.thunwind.meta.PrimaryKeyConstraint;
import net.galnenia.thunwind.meta.TableInfo;
import net.galnenia.thunwind.meta.UniqueConstraint;
import net.galnenia.thunwind.util.Field;
import net.galnenia.thunwind.util.QueryDateFormat;
import net.galnenia.thunwind.util.QueryOperator;
import net.galnenia.thunwind.util.SelectSqlStruct;

/**
 * Oracle数据库方言
 */
public class OracleDialect extends AbstractDialect {

    //匹配只由分隔符、空白和可直接转换的日期部分组成的日期格式
    private static final Pattern DATEFORMATPATTERN;

    static {
        // Builds one regex alternation, wrapped in a group repeated one or more times, whose
        // alternatives are punctuation characters, the date-format parts of QueryDateFormat.PARTS
        // except the single letters M, d, H, m and s, and whitespace; changeDateFormat only
        // rewrites a format that this pattern matches completely.
        StringBuilder buffer = new StringBuilder("(");
        // Regex metacharacters are escaped so each entry matches the literal character, for
        // example \\$ matches a dollar sign and \\\\ a single backslash.
        for (String s : new String[]{"~", "!", "@", "#", "\\$", "%", "\\^", "&", "\\*", "\\(", "\\)", "-", "\\+", "_",
                "=", "\\\\", "\\|", "\\{", "\\}", "\\[", "\\]", "\"", "'", ":", ";", "\\?", "/", "\\.", ",", "<", ">"})
            buffer.append(s).append("|");
        for (String[] parts : QueryDateFormat.PARTS) {
            for (String part : parts) {
                // The lone letters are left out, so no alternative consumes a bare M, d, H, m or
                // s, a format using them fails the match, and changeDateFormat returns null for
                // it.
                if (!"M".equals(part) && !"d".equals(part) && !"H".equals(part) && !"m".equals(part) && !"s".equals(part))
                    buffer.append(part).append("|");
            }
        }
        // The trailing )+ needs at least one token, so an empty format string never matches.
        buffer.append("\\s)+");
        DATEFORMATPATTERN = Pattern.compile(buffer.toString());
    }

    /**
     * Registers sysdate as the system value and fills the native-function table before the dialect
     * is used.
     */
    public OracleDialect() {
        setSysValue("sysdate", "sysdate");
        initFunctions();
    }

    /**
     * Each entry maps a portable function name either to a renamed Oracle function or to a lambda
     * that splices the already-rendered SQL of its arguments into an Oracle expression; the
     * lambdas read parameters by index, so they rely on being called with at least as many
     * arguments as they use.
     */
    private void initFunctions() {
        addNativeFunction("bit_and", "bitand");
        // Bitwise OR is derived from bitand with a|b = a+b-(a&b): for 5 and 3 this is
        // 5+3-bitand(5,3) = 5+3-1 = 7.
        addNativeFunction("bit_or", parameters -> "(floor(" + parameters[0] + ")+floor(" + parameters[1] + ")-bitand("
                + parameters[0] + "," + parameters[1] + "))");
        // Bitwise XOR uses a^b = a+b-2*(a&b): for 5 and 3 this is 5+3-1*2 = 6.
        addNativeFunction("bit_xor", parameters -> "(floor(" + parameters[0] + ")+floor(" + parameters[1]
                + ")-bitand(" + parameters[0] + "," + parameters[1] + ")*2)");

        // asin(1) is pi/2, so doubling it yields pi.
        addNativeFunction("pi", parameters -> "asin(1)*2");
        // Only the first two arguments are joined, with the || concatenation operator.
        addNativeFunction("concat", parameters -> parameters[0] + "||" + parameters[1]);
        addNativeFunction("substring", "substr");
        // left(s,n) becomes substr(s,1,n), taking n characters from position 1.
        addNativeFunction("left", parameters -> "substr(" + parameters[0] + ",1," + parameters[1] + ")");
        // The start position is length(s)-n+1: for 'abcdef' and n=2 that is 6-2+1 = 5, and substr
        // returns 'ef'.
        addNativeFunction("right", parameters -> "substr(" + parameters[0] + ",length(" + parameters[0]
                + ")-" + parameters[1] + "+1," + parameters[1] + ")");
        addNativeFunction("instring", "instr");
        // isempty and notempty are rendered as plain null tests; Oracle stores an empty string as
        // null, so a null test covers both.
        addNativeFunction("isempty", parameters -> parameters[0] + " is null");
        addNativeFunction("notempty", parameters -> parameters[0] + " is not null");

        // sysdate is emitted as a constant without arguments or parentheses.
        addNativeFunction("sysdate", new ConstNativeFunction("sysdate"));
        // year, month and day use extract and yield numbers, while weekday is a to_char result and
        // so comes back as text.
        addNativeFunction("year", parameters -> "extract(year from " + parameters[0] + ")");
        addNativeFunction("month", parameters -> "extract(month from " + parameters[0] + ")");
        addNativeFunction("day", parameters -> "extract(day from " + parameters[0] + ")");
        addNativeFunction("weekday", parameters -> "to_char(" + parameters[0] + ",'d')");
        // date maps to trunc, which with one argument drops the time of day from a date value.
        addNativeFunction("date", "trunc");
        addNativeFunction("addmonth", "add_months");
        addNativeFunction("addday", ADDDAY);
        addNativeFunction("datediff", DATEDIFF);

        addNativeFunction("tochar", "to_char");
        addNativeFunction("tonumber", "to_number");
        // The string argument is parsed with the fixed layout year-month-day hour24:minute:second,
        // so it must be written in that layout.
        addNativeFunction("todate", parameters -> "to_date(" + parameters[0] + ",'yyyy-mm-dd hh24:mi:ss')");
        addNativeFunction("nvl", "nvl");
        addNativeFunction("coalesce", "coalesce");

        // std and var map to Oracle's sample statistics stddev and variance.
        addNativeFunction("std", "stddev");
        addNativeFunction("var", "variance");
        // Population figures are derived from the sample variance as variance/n*(n-1): for the
        // values 1 and 3 the sample variance is 2, so 2/2*1 = 1, the population variance; stdp
        // takes the square root of that.
        addNativeFunction("stdp", parameters -> "sqrt(variance(" + parameters[0] + ")/count(" + parameters[0] + ")*(count(" + parameters[0] + ")-1))");
        addNativeFunction("varp", parameters -> "variance(" + parameters[0] + ")/count(" + parameters[0] + ")*(count(" + parameters[0] + ")-1)");

        // identity reads the single ID row that an identity trigger leaves in the temporary table.
        addNativeFunction("identity", new ConstNativeFunction("(select ID from " + TEMPTABLE_IDENTITY + ")"));
    }

    //支持byte数组
    @Override
    protected Object getValue0(ResultSet rs, int index, Type type, PersistenceManager manager) throws PersistenceException {
        // Byte arrays are read through the column's binary stream and collected into a new array;
        // every other target type is handled by the parent implementation. A failure while reading
        // is wrapped with the column index and requested type in its message.
        try {
            if (byte[].class == type)
                return IOUtils.streamToBytes(rs.getBinaryStream(index));
        } catch (Exception ex) {
            throw new PersistenceException("get value from resultset failed,index:" + index + ",datatype:" + type, ex);
        }
        return super.getValue0(rs, index, type, manager);
    }

    @Override
    public void fillStatement(PreparedStatement stmt, int index, Object value, PersistenceManager manager) throws PersistenceException {
        try {
            // Byte arrays are bound as a binary stream of exactly bs.length bytes; other values,
            // including null, fall through to the parent implementation.
            if (value instanceof byte[]) {
                byte[] bs = (byte[]) value;
                stmt.setBinaryStream(index, new ByteArrayInputStream(bs), bs.length);
                return;
            }
        } catch (Exception ex) {
            throw new PersistenceException("fill statement failed,index:" + index + ",value:" + value, ex);
        }
        super.fillStatement(stmt, index, value, manager);
    }

    @Override
    public String getDataTypeName(int sqlType, int precision, int scale, boolean identity, String defaultValue) {
        // Each JDBC type code becomes an Oracle column type; a precision of zero or less picks a
        // default, e.g. INTEGER with precision 0 becomes number(9) and VARCHAR becomes
        // varchar2(4000), while a negative scale becomes 5, so DECIMAL with precision 0 and scale
        // -1 gives number(20,5). Booleans and bits are stored as number(1). The identity and
        // defaultValue arguments do not affect the result, and any code not listed throws
        // PersistenceRuntimeException.
        if (sqlType == Types.BIT || sqlType == Types.BOOLEAN)
            return "number(1)";
        if (sqlType == Types.TINYINT)
            return "number(" + ((precision <= 0) ? 3 : precision) + ")";
        if (sqlType == Types.SMALLINT)
            return "number(" + ((precision <= 0) ? 5 : precision) + ")";
        if (sqlType == Types.INTEGER)
            return "number(" + ((precision <= 0) ? 9 : precision) + ")";
        if (sqlType == Types.BIGINT)
            return "number(" + ((precision <= 0) ? 20 : precision) + ")";
        if (sqlType == Types.FLOAT)
            return "float";
        if (sqlType == Types.REAL)
            return "number(" + ((precision <= 0) ? 10 : precision) + "," + ((scale < 0) ? 5 : scale) + ")";
        if (sqlType == Types.NUMERIC || sqlType == Types.DECIMAL || sqlType == Types.DOUBLE)
            return "number(" + ((precision <= 0) ? 20 : precision) + "," + ((scale < 0) ? 5 : scale) + ")";
        // CHAR and NCHAR take the precision as given, with no default.
        if (sqlType == Types.CHAR)
            return "char(" + precision + ")";
        if (sqlType == Types.NCHAR)
            return "nchar(" + precision + ")";
        if (sqlType == Types.VARCHAR)
            return "varchar2(" + ((precision <= 0) ? 4000 : precision) + ")";
        if (sqlType == Types.NVARCHAR)
            return "nvarchar2(" + ((precision <= 0) ? 4000 : precision) + ")";
        // DATE, TIME and TIMESTAMP all map to Oracle date, which stores both the date and the time
        // of day.
        if (sqlType == Types.DATE || sqlType == Types.TIME || sqlType == Types.TIMESTAMP)
            return "date";
        if (sqlType == Types.BLOB || sqlType == Types.BINARY || sqlType == Types.VARBINARY || sqlType == Types.LONGVARBINARY)
            return "blob";
        if (sqlType == Types.CLOB || sqlType == Types.LONGVARCHAR)
            return "clob";
        if (sqlType == Types.NCLOB || sqlType == Types.LONGNVARCHAR)
            return "nclob";
        // Types.DISTINCT is also rendered as date.
        if (sqlType == Types.DISTINCT)
            return "date";
        throw new PersistenceRuntimeException("unsupported datatype " + sqlType);
    }

    @Override
    public boolean isSupportBooleanResult() {
        return false;
    }

    @Override
    public boolean isSupportSequence() {
        return true;
    }

    @Override
    public String getValueSql(String sql) {
        // A scalar expression is evaluated by selecting it from the one-row dual table, e.g.
        // sysdate becomes select sysdate from dual.
        return "select " + sql + " from dual";
    }

    @Override
    public boolean isObjectExists(String catalog, String sechma, String name, ObjectType type, Connection connection) throws PersistenceException {
        // Without a schema only the connected user's objects are searched through USER_OBJECTS;
        // with one, DBA_OBJECTS is filtered by OWNER. Name, object type and owner are upper-cased
        // because the dictionary stores unquoted identifiers in upper case, so ObjectType.sequence
        // is compared as SEQUENCE. The catalog argument is not used.
        if (sechma == null)
            return getValueWithSql(getExistsSql("from USER_OBJECTS where OBJECT_NAME=? and OBJECT_TYPE=?"), boolean.class, connection, name.toUpperCase(), type.toString().toUpperCase());
        else
            return getValueWithSql(getExistsSql("from DBA_OBJECTS where OBJECT_NAME=? and OBJECT_TYPE=? and OWNER=?"), boolean.class, connection, name.toUpperCase(), type.toString().toUpperCase(), sechma.toUpperCase());
    }

    /**
     * Name of the global temporary table that the identity triggers write each newly generated key
     * into; createIdentityTempTable creates it and getIdentity reads from it.
     */
    private final static String TEMPTABLE_IDENTITY = "TEMPTABLE_IDENTITY";

    /**
     * Key prefix for the PersistenceManager extra holding the names of identity triggers already
     * handled; a schema is appended after a dot, so each schema has its own set.
     */
    private final static String TRIGGERSET = "triggerSet";

    @Override
    public <T> T getIdentity(String catalog, String schema, String tableName, String column, Class<T> type, Session session) throws PersistenceException {
        // Looks up, under the manager lock and then the set's own lock, whether initIdentity has
        // recorded the trigger for this table and column; with no set for the schema the answer
        // stays false.
        PersistenceManager manager = session.getManager();
        boolean triggerExists = false;
        synchronized (manager) {
            String triggerSetName = (schema == null) ? TRIGGERSET : (TRIGGERSET + "." + schema);
            // The extra is null until initIdentity has run for this schema.
            Set<String> triggerSet = (Set<String>) manager.getExtra(triggerSetName);
            if (triggerSet != null) {
                synchronized (triggerSet) {
                    triggerExists = triggerSet.contains(getIdentityTriggerName(tableName, column));
                }
            }
        }
        if (triggerExists) {
            // The trigger deletes before inserting, so the temporary table holds one row, the key
            // of the last insert; rows of a global temporary table are visible only to the session
            // that wrote them, and on commit preserve rows keeps the value after a commit.
            return getValueWithSql("select ID from " + ((schema == null) ? "" : (schema + ".")) + TEMPTABLE_IDENTITY, type, session);
        } else {
            // Without a recorded trigger the parent's identity lookup is used.
            return super.getIdentity(catalog, schema, tableName, column, type, session);
        }
    }

    @Override
    public boolean isSupportIdentity() {
        // Identity columns are emulated with a sequence and a trigger instead.
        return false;
    }

    /**
     * 为自增创建用于操作临时表
     *
     * @throws PersistenceException
     */
    public void createIdentityTempTable(String catalog, String schema, PersistenceManager manager) throws PersistenceException {
        // Uses its own connection from a new provider, closed in the finally block with close
        // errors ignored, so the DDL runs outside the caller's session.
        ConnectionProvider connectionProvider = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = null;
        try {
            connectionProvider = manager.newConnectionProvider();
            Connection connection = connectionProvider.getConnection();
            // Creation is skipped when the table already exists, so repeated calls issue no DDL.
            if (!this.isObjectExists(catalog, schema, TEMPTABLE_IDENTITY, ObjectType.table, connection)) {
                stmt = connection.createStatement();
                // With a non-null catalog nothing is created. The table has one NUMBER(18) column,
                // wide enough for the identity sequence maximum of eighteen nines, and on commit
                // preserve rows keeps each session's row across commits.
                if (catalog == null)
                    stmt.executeUpdate(sql = new StringBuilder().append("create global temporary table ").append((schema == null) ? "" : (schema + ".")).append(TEMPTABLE_IDENTITY).append("(").append("ID NUMBER(18))on commit preserve rows").toString());
            }
        } catch (SQLException ex) {
            // sql is still null if the failure came before the statement text was built.
            throw new PersistenceSQLException("create temp table failed", sql, ex);
        } catch (Exception ex) {
            throw new PersistenceException("create temp table failed", ex);
        } finally {
            IOUtils.close(rs, stmt);
            if (connectionProvider != null)
                try {
                    connectionProvider.close();
                } catch (Throwable ex) {

                }
        }
    }

    /**
     * 为自增字段创建序列和触发器
     *
     * @throws PersistenceException
     */
    @Override
    public void initIdentity(String catalog, String schema, String tableName, String column, PersistenceManager manager) throws PersistenceException {
        Set<String> triggerSet;
        // Same per-schema key that getIdentity uses.
        String triggerSetName = (schema == null) ? TRIGGERSET : (TRIGGERSET + "." + schema);
        synchronized (manager) {//同步在PersistenceManager
            triggerSet = (Set<String>) manager.getExtra(triggerSetName);
            // The first call for a schema creates the temporary table and only then stores an
            // empty set; if creation throws, no set is stored and a later call tries again.
            if (triggerSet == null) {
                this.createIdentityTempTable(catalog, schema, manager);
                manager.setExtra(triggerSetName, triggerSet = new HashSet<>());
            }
        }
        // Per-table work is serialized on the set itself, so the manager lock is not held while
        // DDL runs for a table.
        synchronized (triggerSet) {
            String triggerName = getIdentityTriggerName(tableName, column);
            // Each table and column pair is processed at most once per set: once its name is in
            // the set, later calls return at once.
            if (!triggerSet.contains(triggerName)) {
                ConnectionProvider connectionProvider = null;
                Statement stmt = null;
                ResultSet rs = null;
                String sql = null;
                try {
                    connectionProvider = manager.newConnectionProvider();
                    Connection connection = connectionProvider.getConnection();
                    if (this.isObjectExists(catalog, schema, tableName, ObjectType.table, connection)) {//表存在才创建触发器等
                        // The sequence and the trigger share the name from getIdentityTriggerName;
                        // the sequence is created first because the trigger body selects its
                        // nextval.
                        if (!this.isObjectExists(catalog, schema, triggerName, ObjectType.sequence, connection)) {
                            stmt = connection.createStatement();
                            stmt.executeUpdate(sql = getIdentitySequenceDefinition(schema, tableName, column));
                            // The statement is closed and cleared right after use so the trigger
                            // step opens a fresh one and the finally block does not close it a
                            // second time.
                            IOUtils.close(stmt);
                            stmt = null;
                        }
                        if (!this.isObjectExists(catalog, schema, triggerName, ObjectType.trigger, connection)) {
                            stmt = connection.createStatement();
                            stmt.executeUpdate(sql = getIdentityTriggerDefinition(schema, tableName, column));
                            try {
                                stmt.close();
                                stmt = null;
                            } catch (Throwable ex) {
                                stmt = null;
                            }
                        }
                    }
                } catch (SQLException ex) {
                    throw new PersistenceSQLException("create trigger failed", sql, ex);
                } catch (Exception ex) {
                    throw new PersistenceException("create trigger failed", ex);
                } finally {
                    // Closes whatever statement is still open after a failure.
                    IOUtils.close(rs, stmt);
                    if (connectionProvider != null)
                        try {
                            connectionProvider.close();
                        } catch (Throwable ex) {

                        }
                }
                // Reached only when no exception was thrown, so a failed attempt is retried on the
                // next call; the name is also recorded when the table did not exist and nothing
                // was created.
                triggerSet.add(triggerName);
            }
        }
    }

    /**
     * Builds the shared sequence and trigger name from the upper-cased table name, the literal
     * _ID_ and the column as given, cut to the 30-character object-name limit: table orders and
     * column id give ORDERS_ID_id, and a longer result keeps only its first 30 characters.
     */
    private String getIdentityTriggerName(String tableName, String column) {
        String name = tableName.toUpperCase() + "_ID_" + column;
        int maxLength = getMaxObjectNameLength();
        if (name.length() > maxLength)
            name = name.substring(0, maxLength);
        return name;
    }

    /**
     * The schema prefix is added after truncation, so it does not count toward the length limit.
     */
    private String getIdentitySequenceDefinition(String schema, String tableName, String column) {
        String sequenceName = getIdentityTriggerName(tableName, column);
        int length = getMaxObjectNameLength();
        if (sequenceName.length() > length)
            sequenceName = sequenceName.substring(0, length);
        if (schema != null)
            sequenceName = schema + "." + sequenceName;
        // The sequence starts at 1, steps by 1, preallocates 20 values and stops at eighteen
        // nines, which fits the NUMBER(18) column of the temporary table.
        return "create sequence " + sequenceName + " increment by 1 start with 1 maxvalue 999999999999999999 minvalue 1 cache 20";
    }

    /**
     * Generates a row-level before-insert trigger that sets the column from the sequence, then
     * clears the temporary table and inserts the new key, leaving exactly one row for getIdentity
     * to read. The column is assigned unconditionally, replacing any value the insert statement
     * supplied.
     */
    private String getIdentityTriggerDefinition(String schema, String tableName, String column) {
        String triggerName = getIdentityTriggerName(tableName, column);
        StringBuilder buffer = new StringBuilder();
        buffer.append("create trigger ").append((schema == null) ? "" : (schema + ".")).append(triggerName).append("\n");
        buffer.append(" before insert on ").append((schema == null) ? "" : (schema + ".")).append(tableName).append("\n");
        buffer.append(" for each row\n").append("declare\n").append("begin\n");
        buffer.append(" select ").append(triggerName).append(".nextval into :new.").append(column).append(" from dual;\n");
        buffer.append(" delete ").append((schema == null) ? "" : (schema + ".")).append(TEMPTABLE_IDENTITY).append(";\n");
        buffer.append(" insert into ").append((schema == null) ? "" : (schema + ".")).append(TEMPTABLE_IDENTITY).append("(ID) values(:new.").append(column).append(");\n");
        buffer.append("end ").append(triggerName).append(";");
        return buffer.toString();
    }

    /**
     * 获取序列的下一个值，序列不存在时创建序列并返回1
     *
     * @param schmea
     * @param name
     * @param length
     * @param cache
     * @param session
     * @return
     * @throws PersistenceException
     */
    @Override
    public long getSequence(String catalog, String schmea, String name, int length, int cache, Session session) throws PersistenceException {
        // Stays 1 when the sequence has to be created, so the first caller receives 1.
        long value = 1;
        SQLQuery sqlQuery = session.getSQLQuery(true);
        if (schmea != null)
            name = schmea + "." + name;
        try {
            // nextval both advances the sequence and returns the new value.
            value = sqlQuery.queryFirst("select " + name + ".nextval from dual",
                    Long.class).longValue();
        } catch (PersistenceSQLException ex) {
            if (ex.getErrorCode() != 2289)//序列不存在
                throw ex;
            // The maximum has length digits, e.g. length 5 gives 10^5-1 = 99999; without a
            // positive length the sequence may run up to Long.MAX_VALUE.
            long max;
            if (length > 0)
                max = (long) Math.pow(10, length) - 1;
            else
                max = Long.MAX_VALUE;
            // The new sequence starts at 2 because 1 is returned for this call, and cycle makes it
            // wrap back to the minimum of 1 after reaching the maximum.
            sqlQuery.execute("create sequence " + name + " increment by 1 start with 2 maxvalue " + max + " minvalue 1 cache " + cache + " cycle");
        }
        return value;
    }

    /**
     * 生成分页sql<br>
     * <p>
     * select * from (select i.ID,i.ITEM_NAME,rownum rownum_ from ITEMS i where rownum<=90) where rownum_>60
     * </p>
     *
     * @param struct   复杂sql语句
     * @param start    起始行，从0开始
     * @param count    行数
     * @param end      结束行
     * @param subQuery 本次查询是子查询
     * @return
     */
    @Override
    public String createLimitSql(SelectSqlStruct struct, String start, String count, String end, boolean subQuery) {
        if (struct.getOrders() == null && struct.getGroups() == null) {//无排序和分组时直接在本层查询中用rownum限制行数
            // With a non-zero start, rownum is captured as the column rownum_ in an inner query,
            // because rownum is assigned as rows are produced and a condition such as rownum>60 on
            // the same level never returns a row. The inner query keeps rows up to end and the
            // outer one drops those up to start: with start 60 and end 90, rows 61 to 90 are
            // returned.
            if (start != null && !"0".equals(start)) {
                StringBuilder result = new StringBuilder("select ");
                boolean first = true;
                // The outer select lists the fields by name, so every select item needs a
                // non-empty name and a blank one throws.
                for (Field field : struct.getSelects()) {
                    if (field.getName().length() == 0)
                        throw new PersistenceRuntimeException("missing alias for " + field.getField() + " in limit sql:" + struct);
                    if (!first)
                        result.append(",");
                    first = false;
                    result.append(field.getName());
                }
                result.append(" from (select ");
                if (struct.isDistinct()) {
                    result.append("distinct ");
                }
                StringUtils.concat(struct.getSelects(), ",", result);
                result.append(",rownum as rownum_ from ").append(struct.getFrom());
                if (struct.getWhere() != null) {
                    // The original condition is parenthesized so an OR inside it cannot detach the
                    // rownum limit.
                    result.append(" where ").append("(").append(struct.getWhere()).append(") and rownum<=").append(end);
                } else {
                    result.append(" where ").append("rownum<=").append(end);
                }
                if (struct.getGroups() != null) {
                    result.append(" group by ");
                    StringUtils.concat(struct.getGroups(), ",", result);
                }
                if (struct.getHaving() != null)
                    result.append(" having ").append(struct.getHaving());
                result.append(") where rownum_>").append(start);
                return result.toString();
            } else {
                // With start null or 0 only an upper bound is needed, so rownum<=end is added to
                // the query itself and no wrapper is built.
                StringBuilder result = new StringBuilder("select ");
                if (struct.isDistinct()) {
                    result.append("distinct ");
                }
                StringUtils.concat(struct.getSelects(), ",", result);
                result.append(" from ").append(struct.getFrom());
                if (struct.getWhere() != null) {
                    result.append(" where ").append("(").append(struct.getWhere()).append(") and rownum<=").append(end);
                } else {
                    result.append(" where ").append("rownum<=").append(end);
                }
                if (struct.getGroups() != null) {
                    result.append(" group by ");
                    StringUtils.concat(struct.getGroups(), ",", result);
                }
                if (struct.getHaving() != null)
                    result.append(" having ").append(struct.getHaving());
                return result.toString();
            }
        } else {
            // With ordering or grouping, the whole statement is wrapped as page_t_ so rownum
            // numbers rows after sorting and grouping; applied at the same level, rownum would cut
            // rows before the order by takes effect.
            if (start != null && !"0".equals(start)) {
                StringBuilder result = new StringBuilder("select ");
                boolean first = true;
                for (Field field : struct.getSelects()) {
                    if (field.getName().length() == 0)
                        throw new PersistenceRuntimeException("missing alias for " + field.getField() + " in limit sql:" + struct);
                    if (!first)
                        result.append(",");
                    first = false;
                    result.append(field.getName());
                }
                result.append(" from (select page_t_.*,rownum as rownum_ from (").append(struct).append(") page_t_ where rownum<=").append(end).append(") where rownum_>").append(start);
                return result.toString();
            } else {
                // From the first row only the rownum<=end filter on the wrapped statement is
                // needed.
                return "select * from (" + struct + ") where rownum<=" + end;
            }
        }
    }

    @Override
    public String getSchema(Connection connection) throws PersistenceException {
        try {
            // Uses the connected user name as the schema, which in Oracle is the user's own
            // schema.
            return connection.getMetaData().getUserName();
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        }
    }

    @Override
    public String getRowLockSql(SelectSqlStruct struct) {
        // Locks the selected rows by appending for update to the full statement.
        return struct.getSql() + " for update";
    }

    @Override
    protected int getOtherColumnType(int columnType) {
        return -10;
    }

    @Override
    public String changeDateFormat(String format) {
        // Formats failing the pattern return null. Replacements run in a fixed order before the
        // final lower-casing: yyyy-MM-dd HH:mm:ss becomes yyyy-MM-dd hh24:mm:ss, then yyyy-MM-dd
        // hh24:mi:ss, and only then yyyy-mm-dd hh24:mi:ss, so month and minute stay distinct
        // because mm is rewritten to mi while months are still upper case.
        if (DATEFORMATPATTERN.matcher(format).matches())
            return format.replaceAll("HH", "hh24").replaceAll("S", "ff3").replaceAll("mm", "mi").replaceAll("a", "am")
                    .replaceAll("E", "day").replaceAll("MMM", "mon").toLowerCase();
        return null;
    }

    @Override
    public String createDateFormatSql(String dateSql, String format) {
        // The format is pasted into a quoted literal as given, so it has to be in Oracle form
        // already, such as the output of changeDateFormat.
        return "to_char(" + dateSql + ",'" + format + "')";
    }

    @Override
    public String createDatePartFormatSql(String dateSql, String part) {
        // Single parts that must come back as numbers use extract for month and day and
        // to_number(to_char(...)) for hours, minutes and seconds; every other part is turned into
        // an Oracle format token and returned as to_char text, e.g. yyyy gives to_char(x,'yyyy')
        // and MMM gives to_char(x,'mon').
        if ("M".equals(part))
            return "extract(month from " + dateSql + ")";
        if ("d".equals(part))
            return "extract(day from " + dateSql + ")";
        if ("H".equals(part))
            return "to_number(to_char(" + dateSql + ",'hh24'))";
        if ("h".equals(part))
            return "to_number(to_char(" + dateSql + ",'hh'))";
        if ("m".equals(part))
            return "to_number(to_char(" + dateSql + ",'mi'))";
        if ("s".equals(part))
            return "to_number(to_char(" + dateSql + ",'ss'))";
        // Remaining Java-style tokens are renamed before lower-casing, so HH becomes hh24 and mm
        // becomes mi rather than being read as month.
        if ("hh".equals(part))
            part = "hh";
        else if ("HH".equals(part))
            part = "hh24";
        else if ("S".equals(part))
            part = "ff3";
        else if ("mm".equals(part))
            part = "mi";
        else if ("E".equals(part))
            part = "day";
        else if ("MMM".equals(part))
            part = "mon";
        else if ("a".equals(part))
            part = "am";
        return "to_char(" + dateSql + ",'" + part.toLowerCase() + "')";
    }

    @Override
    public String getRealQueryOperator(QueryOperator operator) {
        // Oracle spells set difference as minus; other operators keep their own names.
        return operator == QueryOperator.except ? "minus" : operator.toString();
    }

    @Override
    public boolean isSupportPredicate(String operator, int type) {
        // Reports every predicate except like as supported, whatever the type.
        return !"like".equals(operator);
    }

    @Override
    protected boolean isIdentity(TableInfo tableInfo, String columnName, ResultSet metaRs, Connection connection) throws Exception {
        // Metadata never marks a column as identity here; isIdentityDefined checks for the trigger
        // instead.
        return false;
    }

    @Override
    public boolean isIdentityDefined(String catalog, String schema, String tableName, String column, Connection connection) throws PersistenceException {
        // A column counts as identity when the trigger named by getIdentityTriggerName exists.
        return isObjectExists(catalog, schema, getIdentityTriggerName(tableName, column), ObjectType.trigger, connection);
    }

    @Override
    protected void getUniqueKeys(TableInfo tableInfo, Connection connection) throws Exception {
        // Reads every column of every unique index on the table and turns them into
        // UniqueConstraint entries; the primary key's index is skipped, and columns of an index
        // seen before are added to the constraint already created for it.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            if (tableInfo.getSchema() == null) {
                stmt = connection.prepareStatement("select c.INDEX_NAME,c.COLUMN_NAME from USER_IND_COLUMNS c join USER_INDEXES i " +
                        " on c.INDEX_NAME=i.INDEX_NAME where i.TABLE_NAME=? and i.UNIQUENESS='UNIQUE'");
                //USER_IND_COLUMNS中的TABLE_NAME表名都大写
                stmt.setString(1, tableInfo.getTableName().toUpperCase());
            } else {
                // With a schema, the DBA views are joined on owner as well as index name so
                // same-named indexes of different owners are not mixed; this branch binds the
                // simple table name, while the branch above binds the full table name.
                stmt = connection.prepareStatement("select c.INDEX_NAME,c.COLUMN_NAME from DBA_IND_COLUMNS c join DBA_INDEXES i " +
                        " on c.INDEX_NAME=i.INDEX_NAME and c.INDEX_OWNER=i.OWNER where i.TABLE_OWNER=? and i.TABLE_NAME=? and i.UNIQUENESS='UNIQUE'");
                //DBA_IND_COLUMNS中的TABLE_NAME表名都大写
                stmt.setString(1, tableInfo.getSchema().toUpperCase());
                stmt.setString(2, tableInfo.getSimpleName().toUpperCase());
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                String name = rs.getString("INDEX_NAME");
                if (name != null && name.length() > 0) {
                    boolean primaryKey = false;
                    UniqueConstraint uniqueKey = null;
                    // Matching is by exact, case-sensitive constraint name.
                    for (Constraint constraint : tableInfo.getConstraints()) {
                        if (constraint.getName().equals(name)) {
                            if (constraint instanceof PrimaryKeyConstraint) {
                                primaryKey = true;
                                break;
                            }
                            if (constraint instanceof UniqueConstraint) {
                                uniqueKey = (UniqueConstraint) constraint;
                                break;
                            }
                        }
                    }
                    // A name matching the primary key means the index backs that key, which is
                    // already recorded.
                    if (!primaryKey) {
                        if (uniqueKey == null)
                            tableInfo.addConstraint(uniqueKey = new UniqueConstraint(name));
                        uniqueKey.addColumn(rs.getString("COLUMN_NAME"));
                    }
                }
            }
        } finally {
            IOUtils.close(rs, stmt);
        }

    }

    @Override
    protected void getIndexs(TableInfo tableInfo, Connection connection) throws Exception {
        // Collects plain indexes; rows come in column-position order, and each row is added to the
        // IndexInfo of its index name, created on first sight with its uniqueness flag taken from
        // that row.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            if (tableInfo.getSchema() == null) {
                stmt = connection.prepareStatement("select i.INDEX_NAME,COLUMN_NAME,UNIQUENESS from USER_IND_COLUMNS c "
                        + "join USER_INDEXES i on c.INDEX_NAME=i.INDEX_NAME and c.TABLE_NAME=i.TABLE_NAME where i.TABLE_NAME=? order by COLUMN_POSITION");
                stmt.setString(1, tableInfo.getTableName().toUpperCase());
            } else {
                stmt = connection.prepareStatement("select i.INDEX_NAME,COLUMN_NAME,UNIQUENESS from DBA_IND_COLUMNS c "
                        + "join DBA_INDEXES i on c.INDEX_NAME=i.INDEX_NAME and c.TABLE_NAME=i.TABLE_NAME and c.TABLE_OWNER=i.TABLE_OWNER where i.TABLE_OWNER=? and i.TABLE_NAME=? order by COLUMN_POSITION");
                stmt.setString(1, tableInfo.getSchema().toUpperCase());
                stmt.setString(2, tableInfo.getSimpleName().toUpperCase());
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                String name = rs.getString("INDEX_NAME");
                if (name != null && name.length() > 0) {
                    //不需要包含constraint中的索引
                    boolean isConstraint = false;
                    for (Constraint constraint : tableInfo.getConstraints()) {
                        if (constraint.getName().equals(name)) {
                            isConstraint = true;
                            break;
                        }
                    }
                    // If unique constraints were already added to tableInfo, their backing indexes
                    // are skipped here as constraints.
                    if (!isConstraint) {
                        IndexInfo indexInfo = null;
                        for (IndexInfo indexInfo1 : tableInfo.getIndexs()) {
                            if (indexInfo1.getName().equals(name)) {
                                indexInfo = indexInfo1;
                                break;
                            }
                        }
                        if (indexInfo == null)
                            tableInfo.addIndex(indexInfo = new IndexInfo(name).setUnique("UNIQUE".equals(rs.getString("UNIQUENESS"))));
                        indexInfo.addColumn(rs.getString("COLUMN_NAME"));
                    }
                }
            }
        } finally {
            IOUtils.close(rs, stmt);
        }
    }

    /**
     * 取得列定义部分(包括identity)
     *
     * @param column
     * @param tableInfo
     * @param buffer
     * @param tableDefinitions 自增列所需的额外定义语句加入此列表
     */
    @Override
    protected void getColumnDefinition(ColumnInfo column, TableInfo tableInfo, StringBuilder buffer, List<String> tableDefinitions) throws PersistenceException {
        // For an identity column the sequence and trigger statements are appended to
        // tableDefinitions, so they travel with the table's DDL instead of being run here.
        super.getColumnDefinition(column, tableInfo, buffer, tableDefinitions);
        String columnName = column.getColumnName();
        //自增需创建额外的序列和触发器
        if (column.isIdentity()) {
            tableDefinitions.add(getIdentitySequenceDefinition(tableInfo.getSchema(), tableInfo.getSimpleName(), columnName));
            tableDefinitions.add(getIdentityTriggerDefinition(tableInfo.getSchema(), tableInfo.getSimpleName(), columnName));
        }
    }

    @Override
    protected String getConstraintDefinition(Constraint constraint, TableInfo tableInfo, List<String> tableDefinitions) throws PersistenceException {
        // Check constraints are written as constraint NAME TYPE(condition); the condition is first
        // rendered for this dialect and, if that throws PersistenceException, its raw text is
        // used.
        if (constraint instanceof CheckConstraint) {
            CheckConstraint check = (CheckConstraint) constraint;
            StringBuilder buffer = new StringBuilder("constraint ");
            buffer.append(constraint.getName()).append(" ").append(constraint.getTypeName());
            buffer.append("(");
            try {
                buffer.append(check.getCondition(this));
            } catch (PersistenceException ex) {
                buffer.append(check.getCondition());
            }
            buffer.append(")");
            return buffer.toString();
        } else {
            return super.getConstraintDefinition(constraint, tableInfo, tableDefinitions);
        }
    }

    @Override
    public String getIndexDefinition(IndexInfo indexInfo, TableInfo tableInfo) {
        // The index name is qualified by the schema, or by the catalog when there is no schema,
        // e.g. schema S and index IX give S.IX.
        String name = indexInfo.getName();
        if (tableInfo.getSchema() != null)
            name = tableInfo.getSchema() + "." + name;
        else if (tableInfo.getCatalog() != null)
            name = tableInfo.getCatalog() + "." + name;
        return super.getIndexDefinition(indexInfo, tableInfo, name);
    }

    //分区相关
    @Override
    public String getPartitionDefinition(PartitionByInfo partitionBy, TableInfo tableInfo, List<String> tableDefinitions) {
        // Produces a partition by clause with the lower-cased type, e.g. range(C1), an optional
        // partitions count, an optional subpartition clause with its own count and template, and
        // finally the explicit partition list.
        StringBuilder buffer = new StringBuilder();
        buffer.append("partition by ");
        buffer.append(partitionBy.getType().name().toLowerCase());
        buffer.append("(");
        StringUtils.concat(partitionBy.getColumns(), ",", buffer);
        buffer.append(")");
        if (partitionBy.getPartitionsCount() > 0)
            buffer.append(" partitions ").append(partitionBy.getPartitionsCount());
        buffer.append("\r\n");
        PartitionByInfo subPartitionBy = partitionBy.getSubPartitionBy();
        if (subPartitionBy != null) {
            buffer.append("subpartition by ");
            buffer.append(subPartitionBy.getType().name().toLowerCase());
            buffer.append("(");
            StringUtils.concat(subPartitionBy.getColumns(), ",", buffer);
            buffer.append(")");
            if (subPartitionBy.getPartitionsCount() > 0)
                buffer.append(" subpartitions ").append(subPartitionBy.getPartitionsCount());
            buffer.append("\r\n");
            List<PartitionInfo> partitions = subPartitionBy.getPartitions();
            if (partitions != null && partitions.size() > 0) {//定义了分区模板
                buffer.append("subpartition template\r\n");
                // Unnamed template subpartitions are named p1, p2 and so on.
                getPartitionsDefinition(partitions, subPartitionBy, buffer, true, "p");
            }
        }
        //分区
        List<PartitionInfo> partitions = partitionBy.getPartitions();
        if (partitions != null && partitions.size() > 0) {
            // Unnamed partitions are named sp1, sp2 and so on.
            getPartitionsDefinition(partitions, partitionBy, buffer, false, "sp");
        }
        return buffer.toString();
    }

    /**
     * Writes a parenthesized, comma-separated list, one entry per line, with default names built
     * from prefix and the 1-based position; it calls itself for each partition's own subpartitions
     * with name_sp as the prefix, so unnamed subpartitions of partition sp2 become sp2_sp1,
     * sp2_sp2.
     */
    protected void getPartitionsDefinition(List<PartitionInfo> partitions, PartitionByInfo partitionBy, StringBuilder buffer, boolean subPartition, String prefix) {
        PartitionByInfo subPartitionBy = partitionBy.getSubPartitionBy();
        buffer.append("(");
        for (int i = 0, size = partitions.size(); i < size; i++) {
            PartitionInfo partition = partitions.get(i);
            if (i > 0)
                buffer.append(",");
            buffer.append("\r\n");
            if (subPartition)
                buffer.append("subpartition ");
            else
                buffer.append("partition ");
            String name = partition.getName();
            if (StringUtils.isEmpty(name))
                name = prefix + (i + 1);
            buffer.append(name);
            switch (partitionBy.getType()) {
                case LIST: {
                    buffer.append(" values(");
                    String[] values = partition.getValues();
                    // A list partition without values becomes the default partition.
                    if (values == null || values.length == 0)
                        buffer.append("default");
                    else
                        StringUtils.concat(values, ",", buffer);
                    buffer.append(")");
                    break;
                }
                case RANGE: {
                    buffer.append(" values less than (");
                    String[] lessThan = partition.getLessThan();
                    // A range partition without bounds gets one maxvalue per partition column,
                    // e.g. two columns give maxvalue,maxvalue.
                    if (lessThan == null || lessThan.length == 0) {
                        int columnsCount = partitionBy.getColumns().length;
                        for (int j = 0; j < columnsCount; j++) {
                            if (j > 0)
                                buffer.append(",");
                            buffer.append("maxvalue");
                        }
                    } else
                        StringUtils.concat(lessThan, ",", buffer);
                    buffer.append(")");
                    break;
                }
                default://HASH
                    break;
            }
            // Nested subpartitions are written only when a subpartition scheme exists and the
            // partition has its own list.
            if (subPartitionBy != null) {
                List<PartitionInfo> subPartitions = partition.getSubPartitions();
                if (subPartitions != null && subPartitions.size() > 0) {
                    getPartitionsDefinition(subPartitions, subPartitionBy, buffer, true, name + "_sp");
                }
            }
        }
        buffer.append(")");
    }

    // ********************ddl******************** //
    @Override
    public String getAddTableCommentsSql(TableInfo tableInfo) throws PersistenceException {
        // Single quotes in the comment are doubled so the text stays inside the literal: it's
        // becomes it''s.
        return "comment on table " + warpKeyWord(tableInfo.getTableName(), null) + " is '" + tableInfo.getComments().replaceAll("'", "''") + "'";
    }

    @Override
    public String getAddColumnCommentsSql(ColumnInfo columnInfo, TableInfo tableInfo) throws PersistenceException {
        // Column comments name table.column, with both names passed through warpKeyWord and quotes
        // doubled as for table comments.
        return "comment on column " + warpKeyWord(tableInfo.getTableName(), null) + "." + warpKeyWord(columnInfo.getColumnName(), null) + " is '" + columnInfo.getComments().replaceAll("'", "''") + "'";
    }

    @Override
    public String getModifyColumnSql(String catalog, String schema, String tableName, String column, String dataType) {
        // The schema is prefixed first and the catalog in front of it, so catalog C, schema S and
        // table T give C.S.T.
        if (schema != null)
            tableName = schema + "." + tableName;
        if (catalog != null)
            tableName = catalog + "." + tableName;
        return "alter table " + tableName + " modify " + column + " " + dataType;
    }

    @Override
    public void modifyColumn(String catalog, String schema, String tableName, String column, String dataType, Connection connection) throws PersistenceException {
        Statement stmt = null;
        String sql = null;
        try {
            // A direct alter table modify is tried first; when Oracle rejects the type change with
            // one of the codes listed below, the change is retried through
            // modifyColumnWithTempColumn on the same statement, and any other error is wrapped and
            // thrown.
            stmt = connection.createStatement();
            sql = getModifyColumnSql(catalog, schema, tableName, column, dataType);
            boolean b = false;
            if (sql != null) {
                try {
                    stmt.execute(sql);
                    b = true;
                } catch (SQLException ex) {
                    //ORA-01439、ORA-01440、ORA-22858：不能直接修改列类型时改用临时列的方式
                    if (ex.getErrorCode() != 1439 && ex.getErrorCode() != 1440 && ex.getErrorCode() != 22858) {
                        throw new PersistenceSQLException("alter column failed", sql, ex);
                    }
                }
            }
            // Also taken when no SQL was produced.
            if (!b) {
                this.modifyColumnWithTempColumn(catalog, schema, tableName, column, dataType, stmt);
            }
        } catch (SQLException ex) {
            throw new PersistenceSQLException("alter column failed", sql, ex);
        } finally {
            IOUtils.close(stmt);
        }
    }

    @Override
    public String getDropConstraintSql(String catalog, String schema, String tableName, String constraint) {
        // cascade also drops constraints that depend on this one, such as foreign keys referencing
        // a dropped key.
        return super.getDropConstraintSql(catalog, schema, tableName, constraint) + " cascade";
    }

    @Override
    protected int getMaxObjectNameLength() {
        // Oracle's 30-character identifier limit; getIdentityTriggerName truncates to it.
        return 30;
    }

    @Override
    protected boolean isSupportCascade(CascadeType cascadeType) {
        // Set-default and restrict actions are reported unsupported; every other cascade type is
        // allowed.
        return cascadeType != CascadeType.setDefault && cascadeType != CascadeType.restrict;
    }

    @Override
    public String createTempTable(Session session, TableInfo tableInfo, boolean global) throws PersistenceException {
        // Tables are created with on commit preserve rows, so their rows remain after each commit
        // until the session ends or they are removed.
        return createTempTable(session.getConnection(), tableInfo.getTableName(), getTempTableDefinitionPart(tableInfo) + "on commit preserve rows", global);
    }

    /**
     * Creates the table and returns its name. Without a name a generated one is used; when Oracle
     * reports the name as taken, a caller-supplied name is taken to be an existing table and
     * returned as is, while a generated name is discarded and the method calls itself to generate
     * another.
     */
    private String createTempTable(Connection connection, String tableName, String s, boolean global) throws PersistenceException {
        boolean nameExists;
        if (tableName == null) {
            tableName = getTempTableName();
            nameExists = false;
        } else
            nameExists = true;
        Statement stmt = null;
        String sql = null;
        try {
            stmt = connection.createStatement();
            stmt.executeUpdate(sql = "create " + (global ? "global" : "local") + " temporary table " + tableName + s);
            return tableName;
        } catch (SQLException ex) {
            //ORA-00955：名称已被使用
            if (stmt != null && ex.getErrorCode() == 955) {
                if (nameExists)
                    return tableName;
                return createTempTable(connection, null, s, global);
            }
            // sql is null only when the statement could not be created, and then the error carries
            // no SQL text.
            throw sql == null ? new PersistenceException(ex) : new PersistenceSQLException(sql, ex);
        } finally {
            IOUtils.close(stmt);
        }
    }

    @Override
    public void dropTempTable(Session session, String tableName) throws PersistenceException {
        // Empties the table and then drops it as two separate statements; a failing truncate stops
        // before the drop.
        SQLQuery query = session.getSQLQuery();
        query.execute("truncate table " + tableName);
        query.execute("drop table " + tableName);
    }


    //************************* 全文检索 ******************* //
    @Override
    protected String createFullTextSearchSql(String column, TextQueryExpression expression) {
        // contains returns a positive score for rows matching the query text, so >0 keeps the
        // matches; the query text sits inside a single-quoted literal.
        return "contains(" + column + ",'" + getFullTextSearchWord(expression) + "')>0";
    }

    /**
     * Renders the expression tree recursively: words as they are, strings as double-quoted
     * phrases, or branches joined with or, and branches joined with and. Or operands under and are
     * parenthesized to keep their grouping, and an and whose right side is a not is joined with a
     * space, so and(or(a,b), not(c)) becomes (a or b) not (c).
     */
    private String getFullTextSearchWord(TextQueryExpression expression) {
        if (expression instanceof TextQueryOperation) {
            TextQueryOperation queryOperation = (TextQueryOperation) expression;
            net.galnenia.thunwind.fulltext.QueryOperator operator = queryOperation.getOperator();
            if (operator == net.galnenia.thunwind.fulltext.QueryOperator.not) {
                // The negation uses the second operand only.
                return "not (" + getFullTextSearchWord(queryOperation.getExpression2()) + ")";
            } else if (operator == net.galnenia.thunwind.fulltext.QueryOperator.or) {
                return getFullTextSearchWord(queryOperation.getExpression1()) + " or " + getFullTextSearchWord(queryOperation.getExpression2()) + "";
            } else {//and
                String s1 = getFullTextSearchWord(queryOperation.getExpression1());
                if (queryOperation.getExpression1() instanceof TextQueryOperation && ((TextQueryOperation) queryOperation.getExpression1()).getOperator() == net.galnenia.thunwind.fulltext.QueryOperator.or) {
                    s1 = "(" + s1 + ")";
                }
                String s2 = getFullTextSearchWord(queryOperation.getExpression2());
                if (queryOperation.getExpression2() instanceof TextQueryOperation && ((TextQueryOperation) queryOperation.getExpression2()).getOperator() == net.galnenia.thunwind.fulltext.QueryOperator.or) {
                    s2 = "(" + s2 + ")";
                }
                if (queryOperation.getExpression2() instanceof TextQueryOperation && ((TextQueryOperation) queryOperation.getExpression2()).getOperator() == net.galnenia.thunwind.fulltext.QueryOperator.not) {
                    return s1 + " " + s2;
                } else {
                    return s1 + " and " + s2;
                }
            }
        } else if (expression instanceof WordExpression) {
            // Quotes are doubled because the result goes inside the single-quoted literal of
            // contains.
            return ((WordExpression) expression).getWord().replaceAll("'", "''");
        } else {
            return "\"" + ((StringExpression) expression).getText().replaceAll("'", "''") + "\"";
        }
    }

    @Override
    public String transferKeyWord(String word) throws PersistenceException {
        // Already quoted words are returned unchanged so quoting twice has no effect; a quoted
        // identifier keeps its case and may be a reserved word.
        if (word.startsWith("\"") && word.endsWith("\""))
            return word;
        return "\"" + word + "\"";
    }

    @Override
    protected void initKeywords(Collection<String> keywords, PersistenceManager manager, Connection connection) throws PersistenceException {
        super.initKeywords(keywords, manager, connection);
        // These words are added to the keywords collected by the parent implementation.
        keywords.add("option");
        keywords.add("read");
        keywords.add("date");
        keywords.add("mode");
        keywords.add("file");
        keywords.add("audit");
    }

    @Override
    public String clearKeyWordWrap(String word) throws PersistenceException {
        // Removes one pair of surrounding double quotes, reversing transferKeyWord; other words
        // are returned unchanged.
        if (word.startsWith("\"") && word.endsWith("\"")) {
            return word.substring(1, word.length() - 1);
        }
        return word;
    }

    @Override
    protected ColumnInfo getColumnInfo(TableInfo tableInfo, ResultSet metaRs, Connection connection) throws Exception {
        ColumnInfo columnInfo = super.getColumnInfo(tableInfo, metaRs, connection);
        //oracle date类型会转成Timestamp 类型
        if (columnInfo.getDataType() == 91) {
            // 91 and 93 are java.sql.Types.DATE and TIMESTAMP, so Oracle date columns are
            // described as timestamps and keep their time of day.
            columnInfo.setDataType(93);
        }
        return columnInfo;
    }

    @Override
    public boolean isSupportPartition() {
        return true;
    }

    @Override
    public boolean isRequirePartitionColumnInKeys() {
        return false;
    }

    @Override
    protected void getPartitions(TableInfo tableInfo, Connection connection) throws Exception {
        // Reads partitioning in three stages from the dictionary: table-level type and counts,
        // then key columns, then partitions and subpartitions, building a PartitionByInfo that is
        // stored on tableInfo only when the table is partitioned. Schema and table names are bound
        // as stored in tableInfo, without upper-casing.
        String schema = tableInfo.getSchema();
        String tableName = tableInfo.getTableName();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String partitionType = null;
        String subPartitionType = null;
        int partitionsCount = -1;
        int subPartitionsCount = -1;
        try {
            if (StringUtils.isEmpty(schema)) {
                pstmt = connection.prepareStatement("select PARTITIONING_TYPE,SUBPARTITIONING_TYPE,PARTITION_COUNT,DEF_SUBPARTITION_COUNT from USER_PART_TABLES where TABLE_NAME=?");
                pstmt.setString(1, tableName);
            } else {
                pstmt = connection.prepareStatement("select PARTITIONING_TYPE,SUBPARTITIONING_TYPE,PARTITION_COUNT,DEF_SUBPARTITION_COUNT from DBA_PART_TABLES where OWNER=? and TABLE_NAME=?");
                pstmt.setString(1, schema);
                pstmt.setString(2, tableName);
            }
            rs = pstmt.executeQuery();
            // No row means the table is not partitioned; partitionType stays null and nothing is
            // set.
            if (rs.next()) {
                partitionType = rs.getString(1);
                subPartitionType = rs.getString(2);
                partitionsCount = rs.getInt(3);
                subPartitionsCount = rs.getInt(4);
            }
        } finally {
            IOUtils.close(rs, pstmt);
        }
        if (partitionType != null) {
            PartitionByInfo partitionBy = new PartitionByInfo();
            // The dictionary's type text is turned into the enum with valueOf, so a value without
            // a matching constant throws IllegalArgumentException.
            partitionBy.setType(PartitionType.valueOf(partitionType));
            List<String> columns = new ArrayList<>();
            PartitionByInfo subPartitionBy = null;
            try {
                if (StringUtils.isEmpty(schema)) {
                    pstmt = connection.prepareStatement("select COLUMN_NAME from USER_PART_KEY_COLUMNS where NAME=? order by COLUMN_POSITION");
                    pstmt.setString(1, tableName);
                } else {
                    pstmt = connection.prepareStatement("select COLUMN_NAME from DBA_PART_KEY_COLUMNS where OWNER=? and NAME=? order by COLUMN_POSITION");
                    pstmt.setString(1, schema);
                    pstmt.setString(2, tableName);
                }
                rs = pstmt.executeQuery();
                // Key columns arrive in position order, which the generated DDL keeps.
                while (rs.next()) {
                    columns.add(rs.getString(1));
                }
            } finally {
                IOUtils.close(rs, pstmt);
            }
            partitionBy.setColumns(columns.toArray(new String[columns.size()]));
            //子分区
            if (!"NONE".equals(subPartitionType)) {
                // Any value other than NONE loads the subpartition type and its key columns the
                // same way.
                subPartitionBy = new PartitionByInfo();
                subPartitionBy.setType(PartitionType.valueOf(subPartitionType));
                List<String> subPartitionColumns = new ArrayList<>();
                try {
                    if (StringUtils.isEmpty(schema)) {
                        pstmt = connection.prepareStatement("select COLUMN_NAME from USER_SUBPART_KEY_COLUMNS where NAME=? order by COLUMN_POSITION");
                        pstmt.setString(1, tableName);
                    } else {
                        pstmt = connection.prepareStatement("select COLUMN_NAME from DBA_SUBPART_KEY_COLUMNS where OWNER=? and NAME=? order by COLUMN_POSITION");
                        pstmt.setString(1, schema);
                        pstmt.setString(2, tableName);
                    }
                    rs = pstmt.executeQuery();
                    while (rs.next()) {
                        subPartitionColumns.add(rs.getString(1));
                    }
                } finally {
                    IOUtils.close(rs, pstmt);
                }
                subPartitionBy.setColumns(subPartitionColumns.toArray(new String[subPartitionColumns.size()]));
                partitionBy.setSubPartitionBy(subPartitionBy);
            }
            //分区定义
            if ("HASH".equals(partitionType) && partitionsCount > 20)//HASH分区较多时只记录分区数
                partitionBy.setPartitionsCount(partitionsCount);
            else {
                // For HASH with more than 20 partitions only the count is kept; every other case
                // lists the partitions in position order.
                try {
                    if (StringUtils.isEmpty(schema)) {
                        pstmt = connection.prepareStatement("select PARTITION_NAME,HIGH_VALUE from USER_TAB_PARTITIONS where TABLE_NAME=? order by PARTITION_POSITION");
                        pstmt.setString(1, tableName);
                    } else {
                        pstmt = connection.prepareStatement("select PARTITION_NAME,HIGH_VALUE from DBA_TAB_PARTITIONS where TABLE_OWNER=? and TABLE_NAME=? order by PARTITION_POSITION");
                        pstmt.setString(1, schema);
                        pstmt.setString(2, tableName);
                    }
                    rs = pstmt.executeQuery();
                    while (rs.next()) {
                        PartitionInfo partition = new PartitionInfo();
                        partition.setName(rs.getString(1));
                        //list为values,range为less than
                        if (!"HASH".equals(partitionType)) {
                            // HIGH_VALUE is split on commas and stored as list values or range
                            // bounds; empty, MAXVALUE and DEFAULT leave them unset so
                            // getPartitionsDefinition writes maxvalue or default again.
                            String high_value = rs.getString(2);
                            if (!StringUtils.isEmpty(high_value) && !"MAXVALUE".equals(high_value) && !"DEFAULT".equals(high_value)) {
                                String[] values = high_value.split(",");
                                if ("LIST".equals(partitionType))
                                    partition.setValues(values);
                                else
                                    partition.setLessThan(values);
                            }
                        }
                        partitionBy.addPartition(partition);
                    }
                } finally {
                    IOUtils.close(rs, pstmt);
                }
            }
            //子分区
            if (subPartitionBy != null) {
                // Subpartitions follow the same rule: a HASH scheme with more than 20
                // subpartitions keeps only the count, otherwise the template and then the table's
                // actual subpartitions are read.
                if (subPartitionsCount > 20 && "HASH".equals(subPartitionType))
                    subPartitionBy.setPartitionsCount(subPartitionsCount);
                else {
                    //子分区模板
                    try {
                        if (StringUtils.isEmpty(schema)) {
                            pstmt = connection.prepareStatement("select SUBPARTITION_NAME,HIGH_VALUE from USER_SUBPARTITION_TEMPLATES where TABLE_NAME=? order by SUBPARTITION_POSITION");
                            pstmt.setString(1, tableName);
                        } else {
                            pstmt = connection.prepareStatement("select SUBPARTITION_NAME,HIGH_VALUE from DBA_SUBPARTITION_TEMPLATES where USER_NAME=? and TABLE_NAME=? order by SUBPARTITION_POSITION");
                            pstmt.setString(1, schema);
                            pstmt.setString(2, tableName);
                        }
                        rs = pstmt.executeQuery();
                        while (rs.next()) {
                            PartitionInfo partition = new PartitionInfo();
                            partition.setName(rs.getString(1));
                            //list为values,range为less than
                            if (!"HASH".equals(subPartitionType)) {
                                String high_value = rs.getString(2);
                                if (!StringUtils.isEmpty(high_value) && !"MAXVALUE".equals(high_value) && !"DEFAULT".equals(high_value)) {
                                    String[] values = high_value.split(",");
                                    if ("LIST".equals(subPartitionType))
                                        partition.setValues(values);
                                    else
                                        partition.setLessThan(values);
                                }
                            }
                            // Template rows go into the subpartition scheme itself.
                            subPartitionBy.addPartition(partition);
                        }
                    } finally {
                        IOUtils.close(rs, pstmt);
                    }
                    //子分区
                    try {
                        if (StringUtils.isEmpty(schema)) {
                            pstmt = connection.prepareStatement("select PARTITION_NAME,SUBPARTITION_NAME,HIGH_VALUE from USER_TAB_SUBPARTITIONS where TABLE_NAME=? order by PARTITION_POSITION,SUBPARTITION_POSITION");
                            pstmt.setString(1, tableName);
                        } else {
                            pstmt = connection.prepareStatement("select PARTITION_NAME,SUBPARTITION_NAME,HIGH_VALUE from DBA_TAB_SUBPARTITIONS where TABLE_OWNER=? and TABLE_NAME=? order by PARTITION_POSITION,SUBPARTITION_POSITION");
                            pstmt.setString(1, schema);
                            pstmt.setString(2, tableName);
                        }
                        rs = pstmt.executeQuery();
                        while (rs.next()) {
                            // Each actual subpartition is attached to the partition whose name
                            // equals PARTITION_NAME; one with no matching partition is not added
                            // anywhere.
                            String partitionName = rs.getString(1);
                            PartitionInfo subPartition = new PartitionInfo();
                            subPartition.setName(rs.getString(2));
                            //list为values,range为lessthan
                            if (!"HASH".equals(subPartitionType)) {
                                String high_value = rs.getString(3);
                                if (!StringUtils.isEmpty(high_value) && !"MAXVALUE".equals(high_value) && !"DEFAULT".equals(high_value)) {
                                    String[] values = high_value.split(",");
                                    if ("LIST".equals(subPartitionType))
                                        subPartition.setValues(values);
                                    else
                                        subPartition.setLessThan(values);
                                }
                            }
                            //找到所属分区
                            for (PartitionInfo partition : partitionBy.getPartitions()) {
                                if (partition.getName().equals(partitionName)) {
                                    partition.addSubPartition(subPartition);
                                    break;
                                }
                            }
                        }
                    } finally {
                        IOUtils.close(rs, pstmt);
                    }
                }
            }
            // Stored only when a partition type was found.
            tableInfo.setPartition(partitionBy);
        }
    }

    /**
     * 创建删除记录触发器
     *
     * @param tableName       要监控的表
     * @param deleteTableName 存储删除记录的表
     * @param keyColumn       主键字段
     * @param triggerName
     * @param partitionColumn 分区字段(该分区字段要作为deleteTableName的主键字段之一)
     * @param manager
     * @return 触发器已存在时返回null
     * @throws PersistenceException
     */
    @Override
    public String createDeleteTriggerSql(String tableName, String deleteTableName, String keyColumn,
                                         String triggerName, String partitionColumn, PersistenceManager manager) throws PersistenceException {
        // Only builds the trigger text; it does not run it. Existence is checked through the
        // manager's connection provider with no schema, so the name is looked up among the
        // connected user's objects.
        ConnectionProvider connectionProvider = null;
        try {
            connectionProvider = manager.getConnectionProvider();
            if (!isObjectExists(null, null, triggerName, ObjectType.trigger, connectionProvider.getConnection())) {
                StringBuilder builder = new StringBuilder();
                builder.append("create trigger ").append(triggerName).append("\n");
                builder.append("  after delete on ").append(tableName).append("  \n");
                builder.append("  for each row\n");
                builder.append("declare\n");
                builder.append("begin\n");
                // The row-level after-delete trigger copies the deleted key, plus the partition
                // column when one is given, into deleteTableName, skipping keys already present:
                // with table D, key ID and partition column P the body is insert into D(ID,P)
                // select :old.ID,:old.P from dual where :old.ID not in (select ID from D).
                builder.append("insert into ").append(deleteTableName).append("(").append(keyColumn);
                if (!StringUtils.isEmpty(partitionColumn))
                    builder.append(",").append(partitionColumn);
                builder.append(") select :old.").append(keyColumn);
                if (!StringUtils.isEmpty(partitionColumn))
                    builder.append(",:old.").append(partitionColumn);
                builder.append(" from dual where :old.").append(keyColumn).append(" not in ").append("(select ").append(keyColumn).append(" from ").append(deleteTableName).append(");\n");
                builder.append("end ").append(triggerName).append(";\n");
                return builder.toString();
            } else {
                return null;
            }
        } catch (Exception ex) {
            // Any failure is passed to PersistenceManager.handleException, and null is returned if
            // that call returns.
            PersistenceManager.handleException(ex);
            return null;
        } finally {
            // The provider is closed even on failure, with close errors ignored.
            if (connectionProvider != null)
                try {
                    connectionProvider.close();
                } catch (Throwable ex) {

                }
        }
    }

    /**
     * 取得创建更新时间触发器语句
     * 如果tableName表执行了更新操作，而更新值包括了columnName列，则忽略，否则将columnName的值修改成更新的系统时间
     * 返回的语句使用了pl/sql写法。
     *
     * @param tableName  触发器监控的表名称
     * @param columnName 要修改的字段名称
     * @param triggerName
     * @param manager
     * @return 触发器已存在时返回null
     * @throws PersistenceException
     */
    @Override
    public String createUpdateTimeTriggerSql(String tableName, String columnName,
                                             String triggerName, PersistenceManager manager) throws PersistenceException {
        // Like createDeleteTriggerSql, it only returns text and returns null when a trigger with
        // this name already exists.
        ConnectionProvider connectionProvider = null;
        try {
            connectionProvider = manager.getConnectionProvider();
            if (!isObjectExists(null, null, triggerName, ObjectType.trigger, connectionProvider.getConnection())) {
                StringBuilder builder = new StringBuilder();
                builder.append("create trigger ").append(triggerName).append("\n");
                builder.append("  before update on ").append(tableName).append("  \n");
                builder.append("  for each row\n");
                builder.append("declare\n");
                builder.append("begin\n");
                // updating('column') is true when the update statement sets that column, so the
                // column is set to sysdate only when the statement left it out.
                builder.append(" if not updating('").append(columnName).append("') then\n");
                builder.append("  :new.").append(columnName).append(":=sysdate;\n");
                builder.append("end if;\n");
                builder.append("end ").append(triggerName).append(";\n");
                return builder.toString();
            } else {
                return null;
            }
        } catch (Exception ex) {
            PersistenceManager.handleException(ex);
            return null;
        } finally {
            if (connectionProvider != null)
                try {
                    connectionProvider.close();
                } catch (Throwable ex) {

                }
        }
    }
}
