/*
 * Translates the persistence layer's portable SQL pieces into Derby syntax. The constructor
 * registers Derby expressions for portable function names; each one joins the argument SQL text it
 * is given into a new expression string. The overrides map JDBC type codes to Derby column types,
 * check whether objects exist by querying Derby's sys catalog tables, and build paging, row-lock
 * and date-part SQL. Temporary tables are declared through a private helper that retries with a
 * fresh name when a generated name collides.
 */
package net.galnenia.thunwind.dialect;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceRuntimeException;
import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.ObjectType;
import net.galnenia.thunwind.meta.TableInfo;
import net.galnenia.thunwind.util.BaseNativeFunction;
import net.galnenia.thunwind.util.NativeFunction;
import net.galnenia.thunwind.util.SelectSqlStruct;

public class DerbyDialect extends AbstractDialect {
    /**
     * The sysdate value and the function table are filled here, so every instance carries the same
     * registrations before any SQL is generated.
     */
    public DerbyDialect(){
        setSysValue("sysdate", "current_timestamp");
        initFunctions();
    }

    private void initFunctions(){
        addNativeFunction("round", new BaseNativeFunction("round") {
            @Override
            public String createSql(String[] parameters) {
                // With no digits argument, or the literal "0", this rounds halves upward with
                // floor(x+0.5): 2.5 gives floor(3.0)=3, while -2.5 gives floor(-2.0)=-2.
                if (parameters.length == 1 || "0".equals(parameters[1])) {
                    return "floor(" + parameters[0] + "+0.5)";
                } else {
                    String value = parameters[1];
                    try {
                        // The int cast drops any fraction, so "2.7" means 2 digits; zero or
                        // negative literal digits fall back to whole-number rounding.
                        int ammeter = (int) Double.parseDouble(value);
                        if (ammeter <= 0) return "floor(" + parameters[0] + "+0.5)";
                        // The power of ten is written out by appending zeros, so round(x,2)
                        // becomes floor((x)*100+0.5)/100.
                        StringBuilder buffer = new StringBuilder("floor((").append(parameters[0]).append(")*1");
                        for (int i = 0; i < ammeter; i++) buffer.append("0");
                        buffer.append("+0.5)/1");
                        for (int i = 0; i < ammeter; i++) buffer.append("0");
                        return buffer.toString();
                    } catch (NumberFormatException e) {
                        // A digits argument that is not a numeric literal, such as a column, gets
                        // 10^n computed at query time as exp(n*ln(10)), so negative n shifts left
                        // of the decimal point on this path.
                        return "floor((" + parameters[0] + ")*exp((" + parameters[1] + ")*ln(10))+0.5)/exp((" + parameters[1] + ")*ln(10))";
                    }
                }

            }
        });
        addNativeFunction("trunc", new BaseNativeFunction("trunc") {
            @Override
            public String createSql(String[] parameters) {
                // floor(abs(x))*sign(x) cuts toward zero: -2.7 gives floor(2.7)*-1 = -2.
                if (parameters.length == 1 || "0".equals(parameters[1])) {
                    return "floor(abs(" + parameters[0] + "))*sign(" + parameters[0] + ")";
                } else {
                    String value = parameters[1];
                    try {
                        int ammeter = (int) Double.parseDouble(value);
                        if (ammeter <= 0) return "floor(abs(" + parameters[0] + "))*sign(" + parameters[0] + ")";
                        // For trunc(x,1) this builds floor(abs(x)*10)/10*sign(x).
                        StringBuilder buffer = new StringBuilder("floor(abs(").append(parameters[0]).append(")*1");
                        for (int i = 0; i < ammeter; i++) buffer.append("0");
                        buffer.append(")/1");
                        for (int i = 0; i < ammeter; i++) buffer.append("0");
                        buffer.append("*sign(").append(parameters[0]).append(")");
                        return buffer.toString();
                    } catch (NumberFormatException e) {
                        return "floor(abs(" + parameters[0] + ")*exp((" + parameters[1] + ")*ln(10)))/exp((" + parameters[1] + ")*ln(10))*sign(" + parameters[0] + ")";
                    }
                }

            }
        });
        // log takes the base first, so log(b,v) becomes ln(v)/ln(b); power is rewritten as
        // exp(y*ln(x)), which is defined only for a positive base x.
        addNativeFunction("log", parameters -> "ln(" + parameters[1] + ")/ln(" + parameters[0] + ")");
        addNativeFunction("power", parameters -> "exp((" + parameters[1] + ")*ln(" + parameters[0] + "))");
        // Only the first two arguments are joined; any further ones are dropped.
        addNativeFunction("concat", parameters -> parameters[0] + "||" + parameters[1]);
        addNativeFunction("substring", "substr");
        addNativeFunction("left", parameters -> "substr(" + parameters[0] + ",1," + parameters[1] + ")");
        // The start position is length(s)-n+1: for 'abcdef' and n=2 it is 5, giving 'ef'.
        addNativeFunction("right", parameters -> "substr(" + parameters[0] + ",length(" + parameters[0] + ")-" + parameters[1] + "+1," + parameters[1] + ")");
        addNativeFunction("instring", "locate", 1, 0, 2);
        // No Derby translation is registered here; the lambda throws when SQL for replace is
        // generated, not when it is registered.
        addNativeFunction("replace", parameters -> {throw new PersistenceRuntimeException("derby unsupport function replace");});
        addNativeFunction("trim", parameters -> "ltrim(rtrim(" + parameters[0] + "))");
        addNativeFunction("sysdate", new ConstNativeFunction("current_timestamp"));
        addNativeFunction("weekday", parameters -> {throw new PersistenceRuntimeException("derby unsupport function weekday");});
        // The portable order is date first, then amount, while the JDBC timestampadd escape
        // expects the amount before the timestamp, so the arguments are swapped. datediff passes
        // the first argument as the start, giving the second minus the first in days.
        addNativeFunction("addmonth", parameters -> "{fn timestampadd(sql_tsi_month," + parameters[1] + "," + parameters[0] + ")}");
        addNativeFunction("addday", parameters -> "{fn timestampadd(sql_tsi_day," + parameters[1] + "," + parameters[0] + ")}");
        addNativeFunction("datediff", parameters -> "{fn timestampdiff(sql_tsi_day," + parameters[0] + "," + parameters[1] + ")}");
        // Arguments are folded left to right into nested case expressions: greatest(a,b,c) first
        // becomes case when a>b then a else b end, which is then compared with c. The running
        // expression appears twice in each step, so n arguments copy the first one's text 2^(n-1)
        // times.
        addNativeFunction("greatest", new NativeFunction(){
            @Override
            public String createSql(String[] parameters) {
                String beforeParam = parameters[0];
                for(int i=1;i<parameters.length;i++){
                    String afterParam = parameters[i];
                    beforeParam = "case when "+beforeParam+">"+afterParam+" then "+beforeParam+" else "+afterParam+" end";
                }
                return beforeParam;
            }

            // Reports the same name the function is registered under.
            public String getFunctionName() {
                return "greatest";
            }
        });
        // Same nested fold as greatest, keeping the smaller value with <.
        addNativeFunction("least", new NativeFunction(){
            @Override
            public String createSql(String[] parameters) {
                String beforeParam = parameters[0];
                for(int i=1;i<parameters.length;i++){
                    String afterParam = parameters[i];
                    beforeParam = "case when "+beforeParam+"<"+afterParam+" then "+beforeParam+" else "+afterParam+" end";
                }
                return beforeParam;
            }

            public String getFunctionName() {
                return "least";
            }
        });
        // char() pads the result with blanks, and rtrim removes the trailing ones.
        addNativeFunction("tochar",parameters -> "rtrim(char("+parameters[0]+"))");
        addNativeFunction("tonumber",parameters -> "double("+parameters[0]+")");
        addNativeFunction("todate",parameters -> "timestamp("+parameters[0]+")");
        addNativeFunction("nvl", "coalesce");
        // Casting to double makes an integer column yield a fractional mean rather than one in the
        // column's integer type.
        addNativeFunction("avg",parameters -> "avg(double("+parameters[0]+"))");
        // Sample standard deviation, using sum((x-m)^2) = sum(x^2) + m*(n*m - 2*sum(x)) over n-1.
        // For 1,2,3: 14 + 2*(3*2 - 12) = 2, divided by 2 gives 1, and the square root is 1. A
        // single row makes the divisor zero.
        addNativeFunction("std",parameters -> {
            String value = parameters[0];
            return "sqrt((sum(("+value+")*("+value+"))+avg(double("+value+"))*(count("+value+")*avg(double("+value+"))-2*sum("+value+")))/(count("+value+")-1))";
        });
        addNativeFunction("var",parameters -> {
            String value = parameters[0];
            return "(sum(("+value+")*("+value+"))+avg(double("+value+"))*(count("+value+")*avg(double("+value+"))-2*sum("+value+")))/(count("+value+")-1)";
        });
        // Population form: avg(x*x) - avg(x)^2. For 1,2,3 this is 14/3 - 4 = 2/3 before the square
        // root.
        addNativeFunction("stdp",parameters -> {
            String value = parameters[0];
            return "sqrt(avg(double("+value+")*("+value+"))-avg(double("+value+"))*avg(double("+value+")))";
        });
        addNativeFunction("varp",parameters -> {
            String value = parameters[0];
            return "avg(double("+value+")*("+value+"))-avg(double("+value+"))*avg(double("+value+"))";
        });
        // identity_val_local() is Derby's last identity value generated on the current connection.
        addNativeFunction("identity",new ConstNativeFunction("identity_val_local()"));
    }

    @Override
    public String getDataTypeName(int sqlType, int length, int scale, boolean identity, String defaultValue) {
        // Boolean and bit types are stored as smallint, which matches isSupportBooleanResult
        // returning false.
        if (sqlType == Types.BOOLEAN) return "smallint";
        if (sqlType == Types.BIT) return "smallint";
        if (sqlType == Types.TINYINT) return "smallint";
        if (sqlType == Types.SMALLINT) return "smallint";
        if (sqlType == Types.INTEGER) return "integer";
        if (sqlType == Types.BIGINT) return "bigint";
        if (sqlType == Types.REAL) return "real";
        if (sqlType == Types.FLOAT) return "real";
        if (sqlType == Types.DOUBLE) return "double";
        // Integral decimals map to the smallest integer type that holds the precision: under 5
        // digits smallint, under 10 integer, otherwise bigint. An unknown length maps to integer.
        if (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) {
            if (scale == 0) {
                if (length > 0) {
                    if (length < 5) return "smallint";
                    else if (length < 10) return "integer";
                    else return "bigint";
                } else
                    return "integer";
            }
            // Only a nonzero scale reaches here. An unknown length defaults the precision to 20
            // and a negative scale defaults to 5, so length 0 with scale -1 gives numeric(20,5).
            return "numeric(" + (length <= 0 ? 20 : length) + "," + (scale < 0 ? 5 : scale) + ")";
        }
        if (sqlType == Types.CHAR || sqlType == Types.NCHAR) {
            // The char length is used as given, unlike varchar, which falls back to 1000 when the
            // length is zero or less.
            return "char(" + length + ")";
        }
        if (sqlType == Types.VARCHAR || sqlType == Types.NVARCHAR) {
            return "varchar(" + (length <= 0 ? 1000 : length) + ")";
        }
        if (sqlType == Types.DATE) return "date";
        if (sqlType == Types.TIME) return "time";
        if (sqlType == Types.TIMESTAMP) return "timestamp";
        if (sqlType == Types.BINARY) return "char(" + length + ") for bit data";
        if (sqlType == Types.VARBINARY) return "varchar(" + length + ") for bit data";
        if (sqlType == Types.BLOB || sqlType == Types.LONGVARBINARY) {
            return "blob";
        }
        if (sqlType == Types.CLOB || sqlType == Types.NCLOB || sqlType == Types.LONGVARCHAR || sqlType == Types.LONGNVARCHAR) {
            return "clob";
        }
        // Any other type code has no Derby mapping and yields null.
        return null;
    }

    @Override
    public boolean isObjectExists(String catalog, String schema, String name, ObjectType type, Connection conn) throws PersistenceException {
        // Procedures and functions use the inherited check. Tables, views and triggers are looked
        // up in sys.systables or sys.systriggers, joined to sys.sysschemas to match the schema.
        if(type==ObjectType.procedure || type==ObjectType.function){
            return super.isObjectExists(catalog,schema,name,type,conn);
        }else{
            // Without a schema, the lookup is limited to Derby's current schema.
            if(schema==null){
                String sql = null;
                if(type == ObjectType.table) sql = "from sys.systables t join sys.sysschemas s on t.schemaid=s.schemaid where tablename=? and tabletype='T' and schemaname=current schema";
                else if(type == ObjectType.view) sql = "from sys.systables t join sys.sysschemas s on t.schemaid=s.schemaid where tablename=? and tabletype='V' and schemaname=current schema";
                else if(type == ObjectType.trigger) sql = "from sys.systriggers t join sys.sysschemas s on t.schemaid=s.schemaid where triggername=? and schemaname=current schema";
                // Names are upper-cased because Derby stores unquoted identifiers in upper case,
                // so only names created unquoted will match.
                return getValueWithSql(getExistsSql(sql), Boolean.class, conn,name.toUpperCase());
            }else{
                String sql = null;
                if(type == ObjectType.table) sql = "from sys.systables t join sys.sysschemas s on t.schemaid=s.schemaid where tablename=? and tabletype='T' and schemaname=?";
                else if(type == ObjectType.view) sql = "from sys.systables t join sys.sysschemas s on t.schemaid=s.schemaid where tablename=? and tabletype='V' and schemaname=?";
                else if(type == ObjectType.trigger) sql = "from sys.systriggers t join sys.sysschemas s on t.schemaid=s.schemaid where triggername=? and schemaname=?";
                return getValueWithSql(getExistsSql(sql), Boolean.class, conn,name.toUpperCase(),schema.toUpperCase());
            }
        }
    }

    @Override
    public boolean isSupportBooleanResult() {
        return false;
    }

    @Override
    public String getValueSql(String sql){
        // Derby evaluates a bare expression with VALUES, e.g. "values current_timestamp", since it
        // has no table-less SELECT.
        return "values "+sql;
    }

    @Override
    public <T> T getIdentity(String catalog, String schema, String tableName, String column, Class<T> type,Session session) throws PersistenceException {
        // identity_val_local() refers to the last single-row insert on the connection, so the
        // table and column arguments are ignored. The call has to follow that insert on the same
        // session.
        return getValueWithSql("values identity_val_local()", type,session);
    }

    @Override
    public boolean isIdentity(String catalog, String schema, String tableName, String column,Connection conn) throws PersistenceException {
        // autoincrementstart is non-null only for identity columns, so a non-null value means
        // true. Unlike isObjectExists, the names are not upper-cased here and must be passed in
        // their stored case.
        if(schema==null) return getValueWithSql("select autoincrementstart from sys.syscolumns c join sys.systables t on referenceid=tableid join sys.sysschemas s on t.schemaid=s.schemaid where tablename=? and columnname=? and schemaname=current schema",Long.class,conn,tableName,column)!=null;
        else return getValueWithSql("select autoincrementstart from sys.syscolumns c join sys.systables t on referenceid=tableid join sys.sysschemas s on t.schemaid=s.schemaid where tablename=? and columnname=? and schemaname=?",Long.class,conn,tableName,column,schema)!=null;
    }

    @Override
    public String createLimitSql(SelectSqlStruct sql, String start, String count,String end, boolean tail) {
        // count must be non-empty, because its first character is read. A parameter marker
        // starting with ':' or '?' is rewritten to start with '#', so ":n" becomes "#n".
        StringBuilder buffer = new StringBuilder(sql.toString());
        char first = count.charAt(0);
        if (first == ':' || first == '?') {
            count = "#" + count.substring(1);
        }
        // A null or "0" start needs no offset and uses fetch first. Otherwise start "?s" with
        // count "10" appends " offset #s rows fetch next 10 rows only".
        if (start != null&&!"0".equals(start)) {
            first = start.charAt(0);
            if (first == ':' || first == '?') {
                start = "#" + start.substring(1);
            }
            buffer.append(" offset ").append(start).append(" rows fetch next ").append(count).append(" rows only");
        }else{
            buffer.append(" fetch first ").append(count).append(" rows only");
        }
        return buffer.toString();
    }

    @Override
    public String getRowLockSql(SelectSqlStruct sql){
        // Derby locks the selected rows when the query ends with for update.
        return sql.getSql()+" for update";
    }

    @Override
    public String changeDateFormat(String format) {
        return null;
    }

    @Override
    public String createDateFormatSql(String dateSql, String format) {
        return null;
    }

    @Override
    public String createDatePartFormatSql(String value, String part) {
        // The year pieces read char(year(...)) by position, assuming four digits, so "yy" on year
        // 1987 gives "87". Padded forms prefix '0' for values up to 9 (month 3 gives "03"), and
        // rtrim strips char padding. "a" says pm only above hour 12, so hour 12 is am. "h" uses
        // hour mod 12, so hours 0 and 12 show 0. "s" drops the fraction through smallint, and "S"
        // takes milliseconds from the fractional seconds.
        if("yyyy".equals(part)) return "rtrim(char(year("+value+")))";
        else if("yyy".equals(part)) return "substr(char(year("+value+")),2,3)";
        else if("yy".equals(part)) return "substr(char(year("+value+")),3,2)";
        else if("y".equals(part)) return "substr(char(year("+value+")),4,1)";
        else if("MM".equals(part)) return "rtrim(case when month("+value+")>9 then char(month("+value+")) else '0'||char(month("+value+")) end)";
        else if("M".equals(part)) return "rtrim(char(month("+value+")))";
        else if("d".equals(part)) return "rtrim(char(day("+value+")))";
        else if("dd".equals(part)) return "rtrim(case when day("+value+")>9 then char(day("+value+")) else '0'||char(day("+value+")) end)";
        else if("a".equals(part)) return "case when hour("+value+")>12 then 'pm' else 'am' end";
        else if("HH".equals(part)) return "rtrim(case when hour("+value+")>9 then char(hour("+value+")) else '0'||char(hour("+value+")) end)";
        else if("H".equals(part)) return "rtrim(char(hour("+value+")))";
        else if("h".equals(part)) return "rtrim(char(mod(hour("+value+"),12)))";
        else if("hh".equals(part)) return "rtrim(case when mod(hour("+value+"),12)>9 then char(mod(hour("+value+"),12)) else '0'||char(mod(hour("+value+"),12)) end)";
        else if("m".equals(part)) return "rtrim(char(minute("+value+")))";
        else if("mm".equals(part)) return "rtrim(case when minute("+value+")>9 then char(minute("+value+")) else '0'||char(minute("+value+")) end)";
        else if("s".equals(part)) return "rtrim(char(smallint(second("+value+"))))";
        else if("ss".equals(part)) return "rtrim(case when second("+value+")>=10 then char(smallint(second("+value+"))) else '0'||char(smallint(second("+value+"))) end)";
        else if("S".equals(part)) return "rtrim(char(mod(smallint(second("+value+")*1000),1000)))";
        else if("E".equals(part)) return "   ";
        else if("MMM".equals(part)) return "'   '";
        else return null;
    }

    @Override
    public String getSchema(Connection conn) throws PersistenceException {
        // Reads the session's current schema through a VALUES expression.
        return getValueWithSql("values current schema",String.class,conn);
    }

    @Override
    protected void getColumnDefinition(ColumnInfo col, TableInfo meta, StringBuilder buffer, List<String> keys) throws PersistenceException {
        super.getColumnDefinition(col, meta,buffer, keys);
        // The identity clause goes after the base column definition, so it follows the type and
        // any other options written there.
        if(col.isIdentity()) buffer.append(" generated always as identity");
    }

    @Override
    public String createTempTable(Session session,TableInfo tableMeta,boolean session_) throws PersistenceException {
        // Rows are kept across commits, and the table is not logged.
        String colSql = getTempTableDefinitionPart(tableMeta);
        return createTempTable(session.getConnection(),tableMeta.getTableName(),colSql+"on commit preserve rows not logged",session_);
    }

    private String createTempTable(Connection conn,String tableName,String definitionSql,boolean session) throws PersistenceException {
        // A caller-supplied name marks a table that may already be declared and can be reused; a
        // null name gets a generated one that may collide.
        boolean exists;
        if(tableName==null){
            tableName = getTempTableName();
            exists = false;
        }else{
            exists = true;
        }

        Statement statement = null;
        String sql = null;
        try{
            try{
                statement = conn.createStatement();
                // The session flag chooses a global or a local declaration. sql is assigned before
                // execution so that a failure can report the statement.
                statement.executeUpdate(sql="declare "+(session?"global":"local")+" temporary table "+tableName+definitionSql);
                return "SESSION."+tableName;
            }catch (SQLException e){
                // 30000: the temporary table already exists; a generated name is retried with a new one
                if(statement==null) throw e;
                else if(e.getErrorCode() == 30000){
                    // A caller-named table that is already declared is returned under its SESSION
                    // name with its existing definition. A collision on a generated name recurses
                    // with a new name until the declaration succeeds.
                    if(exists) return "SESSION."+tableName;
                    else return createTempTable(conn,null,definitionSql,session);
                }else throw e;
            }
        }catch (SQLException e){
            // sql is still null only when createStatement itself failed, so that error is wrapped
            // without statement text.
            throw sql == null ? new PersistenceException(e) : new PersistenceSQLException(sql, e);
        }finally {
            // Each call, including each recursive retry, closes only the statement it created.
            IOUtils.close(statement);
        }
    }

    @Override
    public String transferKeyWord(String keyword) throws PersistenceException {
        // Keywords are passed through without quoting, and clearKeyWordWrap likewise leaves them
        // unchanged.
        return keyword;
    }

    @Override
    public String clearKeyWordWrap(String keyword) throws PersistenceException {
        return keyword;
    }

    @Override
    public boolean isSupportPartition() {
        // Partitioning is reported as unsupported, so partition columns are never required in keys
        // either.
        return false;
    }

    @Override
    public boolean isRequirePartitionColumnInKeys() {
        return false;
    }
}
