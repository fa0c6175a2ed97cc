/*
 * Adapts generic SQL to HSQL. The constructor sets the sysdate value and fills the function table
 * through the overridable initFunctions, which H2Dialect extends. JDBC type codes map to HSQL type
 * names, paging uses the "select limit start count" prefix, identity values come from "call
 * identity()", and keywords are quoted with backticks. Temporary tables are created under a given
 * or generated name. Row-lock selects, boolean results and partitions are reported as unsupported,
 * and date-part formatting throws.
 */
package net.galnenia.thunwind.dialect;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.List;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.TableInfo;
import net.galnenia.thunwind.util.BaseNativeFunction;
import net.galnenia.thunwind.util.SelectSqlStruct;

/**
 * Hsql数据库方言类
 */
public class HsqlDialect extends AbstractDialect {
    /**
     * Calls initFunctions from the constructor, so a subclass override runs before the subclass's
     * own constructor body.
     */
    public HsqlDialect() {
        setSysValue("sysdate", "now");
        initFunctions();
    }

    /**
     * Registers each generic function name with its HSQL rendering: a plain rename, a
     * BaseNativeFunction that fills in missing arguments, or a lambda that builds the text
     * directly.
     */
    protected void initFunctions() {
        addNativeFunction("bit_and", "bitand");
        addNativeFunction("bit_or", "bitor");
        addNativeFunction("bit_xor", "bitxor");

        addNativeFunction("ceil", "ceiling");

        // A one-argument round gets "0" as its second parameter, so round(x) is rendered with the
        // parameters x and 0.
        addNativeFunction("round", new BaseNativeFunction("round") {
            @Override
            public String createSql(String[] parameters) {
                if (parameters.length == 1) {
                    parameters = new String[]{parameters[0], "0"};
                }

                return super.createSql(parameters);
            }
        });

        // Renames trunc to truncate and applies the same one-argument default as round: trunc(x)
        // gets the parameters x and 0.
        addNativeFunction("trunc", new BaseNativeFunction("truncate") {
            @Override
            public String createSql(String[] parameters) {
                if (parameters.length == 1) {
                    parameters = new String[]{parameters[0], "0"};
                }

                return super.createSql(parameters);
            }
        });

        addNativeFunction("ln", "log");
        addNativeFunction("log", LOG);

        // Joins the first two parameters with the string operator: concat(a, b) becomes a||b.
        addNativeFunction("concat", parameters -> parameters[0] + "||" + parameters[1]);
        addNativeFunction("instring", "locate", 1, 0, 2);

        addNativeFunction("sysdate", "now");
        addNativeFunction("weekday", "dayofweek");

        // Swaps the two arguments after the day unit: datediff(a, b) becomes datediff('dd',b,a).
        addNativeFunction("datediff", parameters -> "datediff('dd'," + parameters[1] + "," + parameters[0] + ")");

        addNativeFunction("tochar", parameters -> "cast(" + parameters[0] + " as char)");

        addNativeFunction("tonumber", parameters -> "cast(" + parameters[0] + " as double)");

        // Parses with a fixed pattern, so the input text has to match yyyy-MM-dd HH:mm:ss.
        addNativeFunction("todate", parameters -> "parsedatetime(" + parameters[0] + ",'yyyy-MM-dd HH:mm:ss')");

        addNativeFunction("nvl", "nvl");
        addNativeFunction("coalesce", "coalesce");

        addNativeFunction("std", "stddev_samp");
        addNativeFunction("var", "var_samp");
        addNativeFunction("stdp", "stddev_pop");
        addNativeFunction("varp", "var_pop");

        // Renders identity as the fixed text identity(), whatever parameters are given.
        addNativeFunction("identity", new AbstractDialect.ConstNativeFunction("identity()"));
    }


    /**
     * Picks a type name from the JDBC code plus precision and scale. The identity flag is applied
     * separately, where getColumnDefinition appends auto_increment. BIT is written as numeric(1),
     * not boolean.
     */
    @Override
    public String getDataTypeName(int type, int precision, int scale, boolean auto, String def) {
        if (type == Types.BOOLEAN) {
            return "boolean";
        } else if (type == Types.BIT) {
            return "numeric(1)";
        } else if (type == Types.TINYINT) {
            return "tinyint";
        } else if (type == Types.SMALLINT) {
            return "smallint";
        } else if (type == Types.INTEGER) {
            return "integer";
        } else if (type == Types.BIGINT) {
            return "bigint";
        } else if (type == Types.FLOAT) {
            return "float";
        } else if (type == Types.REAL) {
            return "real";
        } else if (type == Types.DOUBLE) {
            return "double";
        } else if (type == Types.NUMERIC || type == Types.DECIMAL) {
            // With scale 0 the type is chosen by precision. Precision 1 to 2 maps to tinyint, 3 to
            // 4 to smallint, 5 to 9 to integer, and 10 or more to bigint. A precision of 0 or less
            // maps to integer.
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
                // A non-zero scale keeps numeric, with 20 standing in for a missing precision and
                // 5 for a negative scale. For example, precision 0 with scale -1 gives
                // numeric(20,5), and precision 12 with scale 2 gives numeric(12,2).
                return "numeric(" + (precision <= 0 ? 20 : precision) + "," + (scale < 0 ? 5 : scale) + ")";
            }
        } else if (type == Types.CHAR || type == Types.NCHAR) {
            // Uses precision unchanged, with no default, unlike varchar, which falls back to 1000
            // when precision is 0 or less.
            return "char(" + precision + ")";
        } else if (type == Types.VARCHAR || type == Types.NVARCHAR) {
            return "varchar(" + (precision <= 0 ? 1000 : precision) + ")";
        } else if (type == Types.DATE) {
            return "date";
        } else if (type == Types.TIME) {
            return "time";
        } else if (type == Types.TIMESTAMP) {
            return "timestamp";
        } else if (type == Types.BINARY) {
            // Without a positive precision, binary and varbinary both fall back to longvarbinary.
            return precision <= 0 ? "longvarbinary" : "binary(" + precision + ")";
        } else if (type == Types.VARBINARY) {
            return precision <= 0 ? "longvarbinary" : "varbinary(" + precision + ")";
        } else if (type == Types.LONGVARBINARY) {
            return "longvarbinary";
        } else if (type == Types.BLOB) {
            return "blob";
        } else if (type == Types.LONGVARCHAR || type == Types.LONGNVARCHAR) {
            return "longvarchar";
        } else if (type == Types.CLOB || type == Types.NCLOB) {
            return "clob";
        } else {
            // Codes not listed, such as Types.ARRAY, yield null.
            return null;
        }
    }

    @Override
    public boolean isSupportBooleanResult() {
        return false;
    }

    @Override
    public String getValueSql(String Sql) {
        return "call " + Sql;
    }

    @Override
    public <T extends Object> T getIdentity(String catalog, String schema, String tableName, String column, Class<T> type, Session session) throws PersistenceException {
        return getValueWithSql("call identity()", type, session);
    }

    @Override
    public String createLimitSql(SelectSqlStruct struct, String start, String limit, String end, boolean condition) {
        StringBuilder buf = new StringBuilder();
        buf.append("select limit ");
        if (start == null) {
            start = "0";
        }

        buf.append(start).append(" ").append(limit).append(" ");
        if (struct.isDistinct()) {
            buf.append("distinct ");
        }

        StringUtils.concat(struct.getSelects(), ",", buf);
        buf.append(" from ").append(struct.getFrom());
        if (struct.getWhere() != null) {
            buf.append(" where ").append(struct.getWhere());
        }

        if (struct.getGroups() != null) {
            buf.append(" group by ");
            StringUtils.concat(struct.getGroups(), ",", buf);
        }

        if (struct.getHaving() != null) {
            buf.append(" having ").append(struct.getHaving());
        }

        if (struct.getOrders() != null) {
            buf.append(" order by ");
            StringUtils.concat(struct.getOrders(), ",", buf);
        }

        return buf.toString();
    }

    @Override
    public boolean isSupportRowLockSelectSql() {
        return false;
    }

    @Override
    public String getRowLockSql(SelectSqlStruct struct) {
        return null;
    }

    @Override
    public String changeDateFormat(String dateFormat) {
        return dateFormat;
    }

    @Override
    public String createDateFormatSql(String dateSQL, String dateFormat) {
        return "to_char(" + dateSQL + ",'" + dateFormat + "')";
    }

    @Override
    public String createDatePartFormatSql(String dateSQL, String partString) {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    protected void getColumnDefinition(ColumnInfo column, TableInfo tableInfo, StringBuilder builder, List<String> indexBuffer) throws PersistenceException {
        super.getColumnDefinition(column, tableInfo, builder, indexBuffer);

        if (column.isIdentity()) {
            builder.append(" auto_increment");
        }
    }

    @Override
    public String createTempTable(Session session, TableInfo tableInfo, boolean global) throws PersistenceException {
        return createTempTable(session.getConnection(), tableInfo.getTableName(), getTempTableDefinitionPart(tableInfo));
    }

    /**
     * Works like H2Dialect's helper but with HSQL's statement and its table-exists error code: a
     * given name is reused when the table exists, and a generated name is retried with a new one.
     */
    private String createTempTable(Connection conn, String tname, String def) throws PersistenceException {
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
                stmt.executeUpdate(sql = ("create temp table " + tname + def));

                return tname;
            } catch (SQLException e) {
                // 表已存在：指定了表名则直接使用，否则重新生成表名
                if (stmt != null && e.getErrorCode() == -21) {
                    // Returning the given name means an existing table of that name is used
                    // without checking its columns.
                    if (hasName) {
                        return tname;
                    } else {
                        return createTempTable(conn, null, def);
                    }
                } else
                    throw e;
            }
        } catch (SQLException e) {
            if (sql == null)
                throw new PersistenceException(e);

            throw new PersistenceSQLException(sql, e);
        } finally {
            IOUtils.close(stmt);
        }
    }

    @Override
    protected void initKeywords(Collection<String> keys, PersistenceManager manager, Connection cn) throws PersistenceException {
        keys.add("date");
        keys.add("datetime");
    }

    @Override
    public String transferKeyWord(String word) throws PersistenceException {
        return "`" + word + "`";
    }

    @Override
    public String clearKeyWordWrap(String word) throws PersistenceException {
        if (word.startsWith("`") && word.endsWith("`"))
            return word.substring(1, word.length() - 1);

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
}
