/*
 * Adapts the shared dialect base to one database. Its static regex and constructor set up how date
 * formats and portable function names become SQL text. Its overrides then build type names,
 * paging, locking, comments, triggers and DDL text, and query catalog views and JDBC metadata for
 * object existence, identity columns and unique indexes. byte[] values are both written and read
 * as binary streams. Sequences are created the first time nextval fails for a missing name.
 * Temporary tables are created session-wide and named ones are reused if they already exist.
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
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import net.galnenia.commons.transaction.Transaction;
import net.galnenia.commons.transaction.TransactionMode;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.ConnectionProvider;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.SQLQuery;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.meta.CascadeType;
import net.galnenia.thunwind.meta.CheckConstraint;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.Constraint;
import net.galnenia.thunwind.meta.ObjectType;
import net.galnenia.thunwind.meta.PrimaryKeyConstraint;
import net.galnenia.thunwind.meta.TableInfo;
import net.galnenia.thunwind.meta.UniqueConstraint;
import net.galnenia.thunwind.util.QueryDateFormat;
import net.galnenia.thunwind.util.QueryOperator;
import net.galnenia.thunwind.util.SelectSqlStruct;

/**
 * kingbase数据库的方言
 */
public class KingBaseESDialect extends AbstractDialect {

    /**
     * Matches, via matches(), a whole format string made only of separators, whitespace and the
     * multi-part tokens of QueryDateFormat.PARTS; changeDateFormat returns null for anything else.
     */
    public static final Pattern DATEFORMATPATTERN;

    static {
        // The pattern is one group of alternatives repeated with "+", so separators and tokens may
        // come in any order and any count.
        StringBuilder buffer = new StringBuilder("(");
        // Each separator is regex-escaped where it is a metacharacter, so it is matched literally.
        for (String sep : new String[]{"~", "!", "@", "#", "\\$", "%", "\\^", "&", "\\*", "\\(", "\\)", "-", "\\+", "_", "=", "\\\\", "\\|", "\\{", "\\}",
                "\\[", "\\]", "\"", "'", ":", ";", "\\?", "/", "\\.", ",", "<", ">"}) {
            buffer.append(sep).append("|");
        }
        for (String[] parts : QueryDateFormat.PARTS) {
            for (String part : parts) {
                // The single letters M, d, H, m and s are left out, so a format holding them alone
                // does not match; createDatePartFormatSql turns these same letters into numeric
                // extracts instead.
                if (!"M".equals(part) && !"d".equals(part) && !"H".equals(part) && !"m".equals(part) && !"s".equals(part)) {
                    buffer.append(part).append("|");
                }
            }
        }
        // Whitespace is the last alternative and the group needs at least one match, so an empty
        // format never matches.
        buffer.append("\\s)+");
        DATEFORMATPATTERN = Pattern.compile(buffer.toString());
    }

    /**
     * "sysdate" is first registered as a system value rendered as NOW(); initFunctions then fills
     * the portable-to-native function table.
     */
    public KingBaseESDialect() {
        setSysValue("sysdate", "NOW()");
        initFunctions();
    }

    /**
     * Maps portable function names either to a native name or to a lambda that builds the SQL text
     * from the already rendered argument strings.
     */
    private void initFunctions() {
        addNativeFunction("bit_and", "BITAND");
        // BITAND alone is native, so OR is derived as a+b-(a AND b); for 5 and 3, BITAND gives 1
        // and 5+3-1 = 7, which is 5|3.
        addNativeFunction("bit_or", parameters -> "(FLOOR(" + parameters[0] + ")+FLOOR(" + parameters[1] + ")-BITAND(" + parameters[0] + "," + parameters[1] + "))");
        // XOR subtracts the common bits twice: for 5 and 3, 5+3-1*2 = 6, which is 5^3.
        addNativeFunction("bit_xor", parameters -> "(FLOOR(" + parameters[0] + ")+FLOOR(" + parameters[1] + ")-BITAND(" + parameters[0] + "," + parameters[1] + ")*2)");
        addNativeFunction("pi", "PI");
        // Only the first two arguments are joined with the || operator; any further arguments are
        // dropped.
        addNativeFunction("concat", parameters -> parameters[0] + "||" + parameters[1]);
        addNativeFunction("substring", "SUBSTR");
        addNativeFunction("left", "LEFT");
        addNativeFunction("right", "RIGHT");
        addNativeFunction("instring", "INSTRB");
        // Emptiness is tested as SQL null only, so a zero-length string is not treated as empty by
        // this expression.
        addNativeFunction("isempty", parameters -> parameters[0] + " is null");
        addNativeFunction("notempty", parameters -> parameters[0] + " is not null");
        addNativeFunction("sysdate", "NOW");
        addNativeFunction("year", parameters -> "EXTRACT(YEAR FROM " + parameters[0] + ")");
        addNativeFunction("month", parameters -> "EXTRACT(MONTH FROM " + parameters[0] + ")");
        addNativeFunction("day", parameters -> "EXTRACT(DAY FROM " + parameters[0] + ")");
        addNativeFunction("weekday", parameters -> "TO_CHAR(" + parameters[0] + ",'d')");
        addNativeFunction("date", "TRUNC");
        addNativeFunction("addmonth", "ADD_MONTHS");
        addNativeFunction("addday", AbstractDialect.ADDDAY);
        addNativeFunction("datediff", AbstractDialect.DATEDIFF);
        addNativeFunction("tochar", "TO_CHAR");
        addNativeFunction("tonumber", "TO_NUMBER");
        // The date text must follow the fixed 'YYYY-MM-DD HH24:MI:SS' layout; no format argument
        // is accepted.
        addNativeFunction("todate", parameters -> "to_date(" + parameters[0] + ",'YYYY-MM-DD HH24:MI:SS')");
        addNativeFunction("nvl", "NVL");
        addNativeFunction("coalesce", "COALESCE");
        addNativeFunction("std", "STDDEV");//样本标准差
        addNativeFunction("var", "VARIANCE");//样本方差
        // Rescales sample variance to population: VARIANCE*(n-1)/n, evaluated left to right as
        // VARIANCE/COUNT*(COUNT-1), then takes its square root.
        addNativeFunction("stdp", parameters -> "SQRT(VARIANCE(" + parameters[0] + ")/COUNT(" + parameters[0] + ")*(COUNT(" + parameters[0] + ")-1))");//总体标准差
        addNativeFunction("varp", parameters -> "VARIANCE(" + parameters[0] + ")/COUNT(" + parameters[0] + ")*(COUNT(" + parameters[0] + ")-1)");//总体方差
        // Renders as a constant subquery reading ID from TEMPTABLE_IDENTITY, whatever arguments
        // are given.
        addNativeFunction("identity", new ConstNativeFunction("(select ID from TEMPTABLE_IDENTITY)"));
    }

    @Override
    public String getDataTypeName(int dataType, int length, int accuracy, boolean identity, String defaultValue) {
        if (dataType == Types.BIT || dataType == Types.BOOLEAN) {
            return "number(1)";
        }
        if (dataType == Types.TINYINT) {
            return "number(" + (length > 0 ? length : 3) + ")";
        } else if (dataType == Types.SMALLINT) {
            return "number(" + (length > 0 ? length : 5) + ")";
        } else if (dataType == Types.INTEGER) {
            // An identity INTEGER or BIGINT becomes serial or bigserial; isIdentity later
            // recognizes a column by these same two type names.
            return identity ? "serial" : "number(" + (length > 0 ? length : 9) + ")";
        } else if (dataType == Types.BIGINT) {
            return identity ? "bigserial" : "number(" + (length > 0 ? length : 20) + ")";
        } else if (dataType == Types.FLOAT) {
            return "float";
        } else if (dataType == Types.REAL) {
            return "number(" + (length > 0 ? length : 10) + "," + (accuracy < 0 ? 5 : accuracy) + ")";
        } else if (dataType == Types.DECIMAL || dataType == Types.DOUBLE || dataType == Types.NUMERIC) {
            return "number(" + (length > 0 ? length : 20) + "," + (accuracy < 0 ? 5 : accuracy) + ")";
        } else if (dataType == Types.CHAR) {
            // CHAR and NCHAR use the length as given, with no default, unlike the varchar types
            // that fall back to 4000.
            return "char(" + length + ")";
        } else if (dataType == Types.NCHAR) {
            return "nchar(" + length + ")";
        } else if (dataType == Types.VARCHAR) {
            return "varchar2(" + (length > 0 ? length : 4000) + ")";
        } else if (dataType == Types.NVARCHAR) {
            return "nvarchar2(" + (length > 0 ? length : 4000) + ")";
        } else if (dataType == Types.DATE || dataType == Types.TIME || dataType == Types.TIMESTAMP) {
            return "date";
        } else if (dataType == Types.BLOB || dataType == Types.VARBINARY || dataType == Types.BINARY || dataType == Types.LONGVARBINARY) {
            return "blob";
        } else if (dataType == Types.CLOB || dataType == Types.LONGVARCHAR) {
            return "clob";
        } else if (dataType == Types.NCLOB || dataType == Types.LONGNVARCHAR) {
            return "nclob";
        } else if (dataType == Types.DISTINCT) {
            return "date";
        }
        return null;
    }

    @Override
    public String createLimitSql(SelectSqlStruct sqlStruct, String start, String count, String end, boolean getAll) {
        StringBuilder limitSql = new StringBuilder(sqlStruct.toString());
        limitSql.append(" limit ").append(count);
        if (start != null && !"0".equals(start)) {
            limitSql.append(" offset ").append(start);
        }
        return limitSql.toString();
    }

    @Override
    public String getRowLockSql(SelectSqlStruct sqlStruct) {
        // Locks the selected rows by appending "for update" to the plain SQL of the struct.
        return sqlStruct.getSql() + " for update";
    }

    @Override
    public String changeDateFormat(String format) {
        // Returns null when the format contains anything the pattern does not accept, so no
        // partial translation is ever produced.
        if (DATEFORMATPATTERN.matcher(format).matches()) {
            // Order matters: "hh" becomes "hh12" before "HH" becomes "hh24", so the new "hh24" is
            // not rewritten again. "mm" becomes "mi" before "MMM" is looked for. The final
            // lowercase also folds untouched letters such as "yyyy" and "MM".
            return format.replaceAll("hh", "hh12").
                    replaceAll("HH", "hh24").
                    replaceAll("S", "ff3").
                    replaceAll("mm", "mi").
                    replaceAll("a", "am").
                    replaceAll("E", "day").
                    replaceAll("MMM", "mon").toLowerCase();
        }
        return null;
    }

    @Override
    public String createDateFormatSql(String dateSql, String jdbcFormat) {
        return "to_char(" + dateSql + ",'" + jdbcFormat + "')";
    }

    @Override
    public String createDatePartFormatSql(String dateSql, String jdbcPartFormat) {
        if ("M".equals(jdbcPartFormat)) {
            return "extract(month from " + dateSql + ")";
        }
        if ("d".equals(jdbcPartFormat)) {
            return "extract(day from " + dateSql + ")";
        }
        if ("H".equals(jdbcPartFormat)) {
            return "to_number(to_char(" + dateSql + ",'hh24'))";
        }
        if ("h".equals(jdbcPartFormat)) {
            return "to_number(to_char(" + dateSql + ",'hh'))";
        }
        if ("m".equals(jdbcPartFormat)) {
            return "to_number(to_char(" + dateSql + ",'mi'))";
        }
        if ("s".equals(jdbcPartFormat)) {
            return "to_number(to_char(" + dateSql + ",'ss'))";
        }
        // "hh" keeps the 12-hour token, while "HH" becomes the 24-hour "hh24".
        if ("hh".equals(jdbcPartFormat)) {
            jdbcPartFormat = "hh";
        } else if ("HH".equals(jdbcPartFormat)) {
            jdbcPartFormat = "hh24";
        } else if ("S".equals(jdbcPartFormat)) {
            jdbcPartFormat = "ff3";
        } else if ("mm".equals(jdbcPartFormat)) {
            jdbcPartFormat = "mi";
        } else if ("E".equals(jdbcPartFormat)) {
            jdbcPartFormat = "day";
        } else if ("MMM".equals(jdbcPartFormat)) {
            jdbcPartFormat = "mon";
        } else if ("a".equals(jdbcPartFormat)) {
            jdbcPartFormat = "am";
        }
        // Tokens that are not mapped above pass through lowercased, so "yyyy" becomes 'yyyy'.
        return "to_char(" + dateSql + ",'" + jdbcPartFormat.toLowerCase() + "')";
    }

    @Override
    public String transferKeyWord(String word) throws PersistenceException {
        if (word.startsWith("\"") && word.endsWith("\"")) {
            return word;
        }
        return "\"" + word + "\"";
    }

    @Override
    public String clearKeyWordWrap(String word) throws PersistenceException {
        if (word.startsWith("\"") && word.endsWith("\"")) {
            return word.substring(1, word.length() - 1);
        }
        return word;
    }

    @Override
    public boolean isSupportPartition() {
        return false;
    }

    @Override
    public boolean isRequirePartitionColumnInKeys() {
        return false;
    }

    @Override
    protected Object getValue0(ResultSet rs, int columnIndex, Type requiredType, PersistenceManager manager) throws PersistenceException {
        try {
            if (byte[].class == requiredType) {
                return IOUtils.streamToBytes(rs.getBinaryStream(columnIndex));
            }
        } catch (Exception ex) {
            throw new PersistenceException("get value from resultset failed,index:" + columnIndex + ",datatype:" + requiredType, ex);
        }
        return super.getValue0(rs, columnIndex, requiredType, manager);
    }

    @Override
    public void fillStatement(PreparedStatement stmt, int index, Object value, PersistenceManager manager) throws PersistenceException {
        try {
            // byte[] is bound as a stream of known length. A null value is not an instance of
            // byte[], so it falls through to the base binding.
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
    public boolean isSupportBooleanResult() {
        return false;
    }

    @Override
    public boolean isSupportSequence() {
        return true;
    }

    @Override
    public String getValueSql(String sql) {
        return "select " + sql + " from dual";
    }

    @Override
    public boolean isObjectExists(String catalog, String sechma, String name, ObjectType type, Connection conn) throws PersistenceException {
        if (sechma == null) {
            try {
                // Failure to read the current schema is ignored and leaves it null, which selects
                // the current user's objects view below.
                sechma = getSchema(conn);
            } catch (Throwable ex) {
                //ignore
            }
        } else {
            sechma = sechma.toUpperCase();
        }
        if (sechma == null) {
            return getValueWithSql(getExistsSql("from USER_OBJECTS where OBJECT_NAME=? and OBJECT_TYPE=?"), boolean.class
                    , conn, name.toUpperCase(), type.toString().toUpperCase());
        } else {
            // With a schema known, objects are joined to the namespace catalog by numeric
            // namespace id so the schema name can be filtered.
            return getValueWithSql(getExistsSql("from DBA_OBJECTS o join SYS_NAMESPACE sn on o.NAMESPACE=to_number(sn.OID) where o.OBJECT_NAME=? and o.OBJECT_TYPE=? and sn.NSPNAME=?"), boolean.class
                    , conn, name.toUpperCase(), type.toString().toUpperCase(), sechma);
        }
    }

    @Override
    public boolean isIdentity(String catalog, String schema, String table, String column, Connection connection) throws PersistenceException {
        ResultSet rs = null;
        try {
            rs = connection.getMetaData().getColumns(catalog, null, table, column);
            if (rs.next()) {
                String typeName = rs.getString("TYPE_NAME");
                return "serial".equals(typeName) || "bigserial".equals(typeName);
            } else {
                return false;
            }
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        } finally {
            IOUtils.close(rs);
        }
    }

    @Override
    protected boolean isIdentity(TableInfo tableInfo, String columnName, ResultSet metaRs, Connection connection) throws Exception {
        String typeName = metaRs.getString("TYPE_NAME");
        return "serial".equals(typeName) || "bigserial".equals(typeName);
    }

    @Override
    public boolean isSupportIdentity() {
        return true;
    }

    @Override
    public long getSequence(String catalog, String schmea, String name, int length, int cache, Session session) throws PersistenceException {
        long value = 1;
        SQLQuery sqlQuery = session.getSQLQuery(true);
        if (schmea != null) {
            // A schema, when given, qualifies the name both in nextval and in the create
            // statement.
            name = schmea + "." + name;
        }
        Transaction transaction = session.startTransaction(TransactionMode.not_supported);
        try {
            value = sqlQuery.queryFirst("select nextval('" + name + "')", Long.class);
        } catch (PersistenceSQLException ex) {
            String message = ex.getCause().getMessage();
            // Missing sequences are detected by the English or localized "does not exist" text in
            // the cause's message; any other failure is rethrown.
            if (message.contains("does not exist") || message.contains("不存在")) {
                long max;
                if (length > 0) {
                    // The length is a digit count: length 3 gives 10^3-1 = 999 as maxvalue. Since
                    // the sequence cycles, after 999 it starts again from minvalue 1.
                    max = (long) Math.pow(10, length) - 1;
                } else {
                    max = Long.MAX_VALUE;
                }
                sqlQuery.execute("create sequence " + name + " increment by 1 start with 2 maxvalue " + max + " minvalue 1 cache " + cache + " cycle");
            } else {
                throw ex;
            }
        } finally {
            try {
                transaction.close();
            } catch (Throwable ex) {
                //ignore
            }
        }
        return value;
    }

    @Override
    public String getSchema(Connection connection) throws PersistenceException {
        try {
            return connection.getSchema();
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        }
    }

    @Override
    protected int getOtherColumnType(int metaTypeValue) {
        return -10;
    }

    @Override
    public String getRealQueryOperator(QueryOperator operator) {
        // The set difference operator is written as minus; every other operator uses its own
        // toString.
        return operator == QueryOperator.except ? "minus" : operator.toString();
    }

    @Override
    public boolean isSupportPredicate(String predicate, int datatype) {
        // Rejects only the "like" predicate, whatever the data type; all others are reported as
        // supported.
        return !"like".equals(predicate);
    }

    @Override
    protected void getUniqueKeys(TableInfo tableInfo, Connection connection) throws Exception {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            UniqueConstraint uniqueConstraint;
            if (tableInfo.getSchema() == null) {
                // Without a schema the current user's index views are queried by full table name;
                // with one, the database-wide views are filtered by owner and simple name, both
                // uppercased.
                stmt = connection.prepareStatement("select c.INDEX_NAME,c.COLUMN_NAME from USER_IND_COLUMNS c join USER_INDEXES i  on c.INDEX_NAME=i.INDEX_NAME where i.TABLE_NAME=? and i.UNIQUENESS='UNIQUE'");
                stmt.setString(1, tableInfo.getTableName().toUpperCase());
            } else {
                stmt = connection.prepareStatement("select c.INDEX_NAME,c.COLUMN_NAME from DBA_IND_COLUMNS c join DBA_INDEXES i  on c.INDEX_NAME=i.INDEX_NAME and c.INDEX_OWNER=i.OWNER where i.TABLE_OWNER=? and i.TABLE_NAME=? and i.UNIQUENESS='UNIQUE'");
                stmt.setString(1, tableInfo.getSchema().toUpperCase());
                stmt.setString(2, tableInfo.getSimpleName().toUpperCase());
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME");
                // Rows with a null or empty index name are ignored.
                if (indexName != null && indexName.length() > 0) {
                    boolean isPrimaryKey = false;
                    uniqueConstraint = null;
                    for (Constraint constraint : tableInfo.getConstraints()) {
                        if (constraint.getName().equals(indexName)) {
                            if (constraint instanceof PrimaryKeyConstraint) {
                                isPrimaryKey = true;
                                break;
                            } else if (constraint instanceof UniqueConstraint) {
                                uniqueConstraint = (UniqueConstraint) constraint;
                                break;
                            }
                        }
                    }
                    if (!isPrimaryKey) {
                        if (uniqueConstraint == null) {
                            tableInfo.addConstraint(uniqueConstraint = new UniqueConstraint(indexName));
                        }
                        uniqueConstraint.addColumn(rs.getString("COLUMN_NAME"));
                    }
                }
            }
        } finally {
            IOUtils.close(rs, stmt);
        }
    }

    @Override
    protected String getConstraintDefinition(Constraint constraint, TableInfo tableInfo, List<String> tableDefinitions) throws PersistenceException {
        if (constraint instanceof CheckConstraint) {
            CheckConstraint check = (CheckConstraint) constraint;
            StringBuilder buffer = new StringBuilder("constraint ");
            buffer.append(constraint.getName()).append(" check");
            buffer.append("(");
            try {
                buffer.append(check.getCondition(this));
            } catch (PersistenceException ex) {
                buffer.append(check.getCondition());
            }
            buffer.append(")");
            return buffer.toString();
        }
        return super.getConstraintDefinition(constraint, tableInfo, tableDefinitions);
    }

    @Override
    public String getAddTableCommentsSql(TableInfo tableInfo) throws PersistenceException {
        // Single quotes in the comment are doubled so the literal stays closed: it's becomes
        // 'it''s'.
        return "comment on table " + warpKeyWord(tableInfo.getTableName(), null) + " is '" + tableInfo.getComments().replaceAll("'", "''") + "'";
    }

    @Override
    public String getAddColumnCommentsSql(ColumnInfo columnInfo, TableInfo tableInfo) throws PersistenceException {
        return "comment on column " + warpKeyWord(tableInfo.getTableName(), null) + "." + warpKeyWord(columnInfo.getColumnName(), null) + " is '" + columnInfo.getComments().replaceAll("'", "''") + "'";
    }

    @Override
    public String getModifyColumnSql(String catalog, String schema, String tableName, String column, String dataType) {
        if (schema != null) {
            tableName = schema + "." + tableName;
        }
        if (catalog != null) {
            tableName = catalog + "." + tableName;
        }
        return "alter table " + tableName + " alter " + column + " type " + dataType;
    }

    @Override
    public String getSetColumnDefaultValueSql(ColumnInfo columnInfo, TableInfo tableInfo) throws PersistenceException {
        return "alter table " + tableInfo.getTableName() + " alter " + columnInfo.getColumnName() + " set default " + columnInfo.getDefaultValue(this);
    }

    @Override
    public void modifyColumn(String catalog, String schema, String tableName, String column, String dataType, Connection connection) throws PersistenceException {
        Statement stmt = null;
        String sql = null;
        try {
            stmt = connection.createStatement();
            sql = getModifyColumnSql(catalog, schema, tableName, column, dataType);
            boolean innerDone = false;
            if (sql != null) {
                try {
                    stmt.execute(sql);
                    innerDone = true;
                } catch (SQLException ex) {
                    throw new PersistenceSQLException("alter column failed", sql, ex);
                }
            }
            if (!innerDone) {
                modifyColumnWithTempColumn(catalog, schema, tableName, column, dataType, stmt);
            }
        } catch (SQLException ex) {
            throw new PersistenceSQLException("alter column failed", sql, ex);
        } finally {
            IOUtils.close(stmt);
        }
    }

    @Override
    public String getDropConstraintSql(String catalog, String schema, String tableName, String constraint) {
        // Appends cascade to the base drop statement so objects that depend on the constraint are
        // dropped with it.
        return super.getDropConstraintSql(catalog, schema, tableName, constraint) + " cascade";
    }

    @Override
    protected int getMaxObjectNameLength() {
        // Generated object names are limited to 30 characters for this database.
        return 30;
    }

    @Override
    protected boolean isSupportCascade(CascadeType cascadeType) {
        // setDefault and restrict are reported as unsupported; every other cascade type is
        // allowed.
        return cascadeType != CascadeType.setDefault && cascadeType != CascadeType.restrict;
    }

    @Override
    protected String createVariableTable(Session session, String schema) throws PersistenceException {
        TableInfo tableInfo = new TableInfo(schema == null ? "TEMPTABLE_VARIABLE" : schema + ".TEMPTABLE_VARIABLE", isSupportSchema());
        tableInfo.addColumn(new ColumnInfo("VNAME", "varchar(200)"));
        tableInfo.addColumn(new ColumnInfo("VVALUE", "varchar(200)"));
        tableInfo.addConstraint(new PrimaryKeyConstraint("PK_TEMPTABLE_VARIABLE", "VNAME"));
        return createTempTable(session, tableInfo, true);
    }

    @Override
    public String createTempTable(Session session, TableInfo tableInfo, boolean gloable) throws PersistenceException {
        // "on commit preserve rows" is appended, so rows stay in the temporary table across
        // commits within the session.
        return createTempTable(session.getConnection(), tableInfo.getTableName(), getTempTableDefinitionPart(tableInfo) + "on commit preserve rows", gloable);
    }

    /**
     * A null name makes this method generate one with getTempTableName. A given name has its dots
     * replaced with underscores, so "app.T" becomes "app_T". Returns the name actually used.
     */
    private String createTempTable(Connection connection, String tableName, String columnPart, boolean gloable) throws PersistenceException {
        String result;
        boolean realCreate;
        if (tableName == null) {
            realCreate = false;
            tableName = getTempTableName();
        } else {
            tableName = tableName.replace(".", "_");
            realCreate = true;
        }
        Statement stmt = null;
        String sql = null;
        try {
            try {
                stmt = connection.createStatement();
                stmt.executeUpdate(sql = "create " + (gloable ? "global" : "local") + " temporary table " + tableName + columnPart);
                return tableName;
            } catch (SQLException ex) {
                // an existing named table is reused, a generated name is retried with a new one
                if (stmt != null && ex.getMessage() != null && ex.getMessage().contains("already exists")) {
                    if (!realCreate) {
                        // The retry recurses with a null name, so each attempt generates a new
                        // name until creation succeeds or another error occurs.
                        result = createTempTable(connection, null, columnPart, gloable);
                    } else {
                        return tableName;
                    }
                } else {
                    throw ex;
                }
            }
        } catch (SQLException ex) {
            // sql is still null when the failure came before the create statement was built, so it
            // is wrapped without SQL text.
            throw sql == null ? new PersistenceException(ex) : new PersistenceSQLException(sql, ex);
        } finally {
            IOUtils.close(stmt);
        }
        return result;
    }

    @Override
    public void dropTempTable(Session session, String tableName) throws PersistenceException {
        SQLQuery query = session.getSQLQuery();
        // The table is emptied with truncate before it is dropped.
        query.execute("truncate table " + tableName);
        query.execute("drop table " + tableName);
    }

    @Override
    protected void initKeywords(Collection<String> keywords, PersistenceManager manager, Connection connection) throws PersistenceException {
        // These five words are added to the base keyword set.
        super.initKeywords(keywords, manager, connection);
        keywords.add("option");
        keywords.add("read");
        keywords.add("date");
        keywords.add("mode");
        keywords.add("file");
    }

    @Override
    protected ColumnInfo getColumnInfo(TableInfo tableInfo, ResultSet metaRs, Connection connection) throws Exception {
        // DATE columns read from metadata are reported as TIMESTAMP; getDataTypeName maps both
        // back to the same date type.
        ColumnInfo columnInfo = super.getColumnInfo(tableInfo, metaRs, connection);
        if (columnInfo.getDataType() == Types.DATE) {
            columnInfo.setDataType(Types.TIMESTAMP);
        }
        return columnInfo;
    }

    @Override
    public String createDeleteTriggerSql(String tableName, String deleteTabaleName, String keyColumnName, String triggerName, String partitonColumn, PersistenceManager manager) throws PersistenceException {
        ConnectionProvider connectionProvider = null;
        try {
            connectionProvider = manager.getConnectionProvider();
            if (!isObjectExists(null, null, triggerName, ObjectType.trigger, connectionProvider.getConnection())) {
                StringBuilder builder = new StringBuilder();
                builder.append("create trigger ").append(triggerName).append("\n")
                        .append("  after delete on ").append(tableName).append("  \n")
                        .append("  for each row\n")
                        .append("declare\n")
                        .append("begin\n");
                // Copies the deleted key, plus the partition column when one is given, into the
                // delete table. With key ID, no partition and table D this gives "insert into
                // D(ID) select old.ID from dual where old.ID not in (select ID from D);", so a key
                // already recorded is not inserted twice.
                builder.append("insert into ").append(deleteTabaleName).append("(").append(keyColumnName);
                if (!StringUtils.isEmpty(partitonColumn)) {
                    builder.append(",").append(partitonColumn);
                }
                builder.append(") select old.").append(keyColumnName);
                if (!StringUtils.isEmpty(partitonColumn)) {
                    builder.append(",old.").append(partitonColumn);
                }
                builder.append(" from dual where old.").append(keyColumnName).append(" not in (select ")
                        .append(keyColumnName).append(" from ").append(deleteTabaleName).append(");\n");
                builder.append("end ").append(triggerName).append(";\n");
                return builder.toString();
            }
        } catch (Exception ex) {
            PersistenceManager.handleException(ex);
        } finally {
            if (connectionProvider != null) {
                try {
                    connectionProvider.close();
                } catch (Throwable ex) {
                    //ignore
                }
            }
        }
        return null;
    }

    @Override
    public String createUpdateTimeTriggerSql(String tableName, String columnName, String triggerName, PersistenceManager manager) throws PersistenceException {
        ConnectionProvider connectionProvider = null;
        try {
            connectionProvider = manager.getConnectionProvider();
            if (!isObjectExists(null, null, triggerName, ObjectType.trigger, connectionProvider.getConnection())) {
                StringBuilder builder = new StringBuilder();
                builder.append("create trigger ").append(triggerName).append("\n")
                        .append("  before update on ").append(tableName).append("  \n")
                        .append("  for each row\n")
                        .append("declare\n")
                        .append("begin\n");
                // The column is set to now() only when the update leaves it unchanged, so a value
                // given explicitly by the update is kept.
                builder.append(" if old.").append(columnName).append("=new.").append(columnName).append(" then\n");
                builder.append("  new.").append(columnName).append(":=now();\n");
                builder.append("end if;\n");
                builder.append("end ").append(triggerName).append(";\n");
                return builder.toString();
            }
        } catch (Exception ex) {
            PersistenceManager.handleException(ex);
        } finally {
            if (connectionProvider != null) {
                try {
                    connectionProvider.close();
                } catch (Throwable ex) {
                    //ignore
                }
            }
        }
        return null;
    }
}
