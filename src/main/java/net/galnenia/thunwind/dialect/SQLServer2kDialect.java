/*
 * Adapts SQL generation to SQL Server 2000 by mapping portable function names to T-SQL expressions
 * and JDBC types to column types. It also builds the dialect's own statements for paging, row
 * locks, updates, deletes, renames, comments and temp tables. The constructor fills a function
 * table that callers use by name; entries given as lambdas or BaseNativeFunction subclasses
 * rewrite the argument strings into SQL text. Date formatting takes two steps: changeDateFormat
 * turns a pattern into a code string built from an index into DATEFORMATS, and createDateFormatSql
 * turns that code into a convert or substring expression. Object-existence and identity checks
 * query sysobjects, syscolumns and sysusers, and limit the search to the current user's objects
 * when no schema is given.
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
import net.galnenia.thunwind.meta.CascadeType;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.ObjectType;
import net.galnenia.thunwind.meta.TableInfo;
import net.galnenia.thunwind.util.BaseNativeFunction;
import net.galnenia.thunwind.util.QueryOperator;
import net.galnenia.thunwind.util.SelectSqlStruct;

public class SQLServer2kDialect extends AbstractDialect{
    /**
     * The array index is the style number that changeDateFormat returns and createDateFormatSql
     * passes to convert, so each pattern must stay at its index; null slots are skipped and keep
     * 21 at position 21.
     */
    private static final String[] DATEFORMATS={
            "MMM dd yyyy HH:mma",//0
            "MM/dd/yy",//1
            "yy.MM.dd",//2
            "dd/MM/yy",//3
            "dd.MM.yy",//4
            "dd-MM-yy",//5
            "dd MMM yy",//6
            "MMM dd, yy",//7
            "HH:mm:ss",//8
            "MMM dd yyyy hh:mm:ss:Sa",//9
            "MM-dd-yy",//10
            "yy/MM/dd",//11
            "yyMMdd",//12
            "dd MMM yyyy HH:mm:ss:S",//13
            "HH:mm:ss:S",//14
            null,//15
            null,//16
            null,//17
            null,//18
            null,//19
            null,//20
            "yyyy-MM-dd HH:mm:ss"//21
    };
    @SuppressWarnings("deprecation")
    public SQLServer2kDialect(){
        // Registers getdate() as the SQL for sysdate before the function table is filled.
        setSysValue("sysdate", "getdate()");
        initFunctions();
    }
    protected void initFunctions(){
        //位操作
        addNativeFunction("bit_and", parameters -> parameters[0] + "&" + parameters[1]);
        addNativeFunction("bit_or", parameters -> parameters[0] + "|" + parameters[1]);
        addNativeFunction("bit_xor", parameters -> parameters[0] + "^" + parameters[1]);
        //数学
        addNativeFunction("mod", parameters -> "(" + parameters[0] + ")%(" + parameters[1] + ")");
        addNativeFunction("ceil", "ceiling");
        addNativeFunction("round", new BaseNativeFunction("round"){
            public String createSql(String[] parameters){
                // A one-argument round gets an explicit 0 digits, so round(x) is sent as
                // round(x,0).
                if(parameters.length == 1) parameters = new String[]{ parameters[0], "0" };
                return super.createSql(parameters);
            }
        });
        addNativeFunction("trunc", parameters -> {
            // Passing 1 as the third round argument makes the call truncate, so trunc(x,2) becomes
            // round(x,2,1).
            if(parameters.length == 1) return "round(" + parameters[0] + ",0,1)";
            return "round(" + parameters[0] + "," + parameters[1] + ",1)";
        });
        addNativeFunction("ln", "log");
        addNativeFunction("log", LOG);
        //转字符串
        addNativeFunction("concat", CONCAT);
        addNativeFunction("length", "len");
        addNativeFunction("substring", new BaseNativeFunction("substring"){
            public String createSql(String[] parameters){
                // A two-argument substring gets a length that reaches the end of the string. For
                // example, substring(name,3) becomes substring(name,3,len(name)-3+1).
                if(parameters.length == 2) parameters = new String[]{ parameters[0], parameters[1], "len(" + parameters[0] + ")-" + parameters[1] + "+1" };
                return super.createSql(parameters);
            }
        });
        addNativeFunction("instring", "charindex", 1, 0, 2);
        //trim
        addNativeFunction("trim", parameters -> "ltrim(rtrim(" + parameters[0] + "))");
        //日期
        addNativeFunction("sysdate", "getdate");
        addNativeFunction("weekday", parameters -> "datepart(dw," + parameters[0] + ")");
        // The arguments are swapped: addmonth(d,n) becomes dateadd(mm,n,d).
        addNativeFunction("addmonth", parameters -> "dateadd(mm," + parameters[1] + "," + parameters[0] + ")");
        addNativeFunction("addday", ADDDAY);
        // The arguments are swapped, so datediff(a,b) becomes datediff(dd,b,a) and gives the days
        // from b to a.
        addNativeFunction("datediff", parameters -> "datediff(dd," + parameters[1] + "," + parameters[0] + ")");
        //比较
        addNativeFunction("greatest", parameters -> {
            if(parameters.length == 1) return parameters[0];
            // The derived table holds one row per argument, and max over it gives the greatest
            // value. For example, greatest(a,b) becomes (select max(f) from(select a f union all
            // select b f) t).
            StringBuilder buffer = new StringBuilder("(select max(f) from(");
            for(int i = 0; i < parameters.length; i++){
                if(i > 0) buffer.append(" union all ");
                buffer.append("select ").append(parameters[i]).append(" f");
            }
            buffer.append(") t)");
            return buffer.toString();
        });
        // Built the same way as greatest, but takes min over the one-row-per-argument derived
        // table.
        addNativeFunction("least", parameters -> {
            if(parameters.length == 1) return parameters[0];
            StringBuilder buffer = new StringBuilder("(select min(f) from(");
            for(int i = 0; i < parameters.length; i++){
                if(i > 0) buffer.append(" union all ");
                buffer.append("select ").append(parameters[i]).append(" f");
            }
            buffer.append(") t)");
            return buffer.toString();
        });
        //类型转换
        addNativeFunction("tochar", parameters -> "cast(" + parameters[0] + " as varchar)");
        addNativeFunction("tonumber", parameters -> "cast(" + parameters[0] + " as real)");
        addNativeFunction("todate", parameters -> "cast(" + parameters[0] + " as datetime)");
        //其它
        addNativeFunction("nvl", "isnull");
        // The argument is cast to float so that an integer column gives a fractional average
        // rather than an integer one.
        addNativeFunction("avg", parameters -> "avg(cast(" + parameters[0] + " as float))");
        addNativeFunction("std", "stdev");
        addNativeFunction("stdp", "stdevp");
        addNativeFunction("identity", new ConstNativeFunction("@@IDENTITY"));
    }
    /**
     * Returns null for any JDBC type not listed, so callers must handle an unmapped type.
     */
    public String getDataTypeName(int sqlType, int precision, int scale, boolean identity, String defaultValue){
        switch(sqlType){
            case Types.BOOLEAN:
            case Types.BIT:
                return "bit";
            case Types.FLOAT:
            case Types.REAL:
                return "real";
            case Types.DOUBLE:
                return "float";
            case Types.INTEGER:
                return "int";
            case Types.BIGINT:
                return "bigint";
            case Types.SMALLINT:
                return "int";
            case Types.TINYINT:
                return "int";
            case Types.DECIMAL:
            case Types.NUMERIC:
                // Whole-number decimals are sized by precision: 1–2 gives tinyint, 3–4 smallint
                // and 5–9 int, while 10 or more, or a precision of 0 or less, gives bigint. For
                // example, precision 4 with scale 0 gives smallint.
                if(scale == 0){
                    if(precision > 0){
                        if(precision < 3) return "tinyint";
                        else if(precision < 5) return "smallint";
                        else if(precision <= 9) return "int";
                    }
                    return "bigint";
                }else{
                    // A negative scale also lands here and is replaced by 5, and a missing
                    // precision by 20. For example, precision 0 with scale -1 gives numeric(20,5).
                    return "numeric(" + (precision <= 0 ? 20 : precision) + "," + (scale < 0 ? 5 : scale) + ")";
                }
            case Types.CHAR:
                // A precision of 0 or less falls back to a length of 4000; this holds for all four
                // character types.
                return "char(" + (precision <= 0 ? 4000 : precision) + ")";
            case Types.NCHAR:
                return "nchar(" + (precision <= 0 ? 4000 : precision) + ")";
            case Types.VARCHAR:
                return "varchar(" + (precision <= 0 ? 4000 : precision) + ")";
            case Types.NVARCHAR:
                return "nvarchar(" + (precision <= 0 ? 4000 : precision) + ")";
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return "datetime";
            case Types.BINARY:
                return "binary(" + precision + ")";
            case Types.VARBINARY:
                return "varbinary(" + precision + ")";
            case Types.CLOB:
            case Types.LONGVARCHAR:
                return "text";
            case Types.NCLOB:
            case Types.LONGNVARCHAR:
                return "ntext";
            case Types.BLOB:
            case Types.LONGVARBINARY:
                return "image";
            default:
                return null;
        }
    }
    public boolean isSupportBooleanResult(){
        return false;
    }
    /**
     * The object type is mapped to a sysobjects xtype code, and sequence answers false at once.
     * Without a schema, only objects owned by the current user (uid=user_id()) count. With a
     * schema, sysusers is joined to match the owner name. The catalog, when given, prefixes each
     * system table.
     */
    public boolean isObjectExists(String catalog, String schema, String name, ObjectType type, Connection connection) throws PersistenceException{
        String xtype = null;
        if(type == ObjectType.table) xtype = "U";
        else if(type == ObjectType.view) xtype = "V";
        else if(type == ObjectType.procedure) xtype = "P";
        else if(type == ObjectType.function) xtype = "FN";
        else if(type == ObjectType.trigger) xtype = "TR";
        else if(type == ObjectType.sequence) return false;
        String sql;
        if(schema == null){
            sql = "from " + (catalog == null ? "" : (catalog + ".")) + "dbo.sysobjects where name=? and xtype=? and uid=user_id()";
            // Parameters bind in placeholder order: name, then xtype.
            return getValueWithSql(getExistsSql(sql), boolean.class, connection, name, xtype);
        }else{
            if(catalog == null){
                sql = "from dbo.sysobjects o join dbo.sysusers u on o.uid=u.uid  where o.name=? and xtype=? and u.name=?";
            }else{
                sql = "from " + catalog + ".dbo.sysobjects o join " + catalog + ".dbo.sysusers u on o.uid=u.uid  where o.name=? and xtype=? and u.name=?";
            }
            // The extra schema argument fills the third placeholder, u.name.
            return getValueWithSql(getExistsSql(sql), boolean.class, connection, name, xtype, schema);
        }
    }
    @Override
    public <T> T getIdentity(String catalog, String schema, String tableName, String column, Class<T> type, Session session) throws PersistenceException{
        // @@IDENTITY gives the last identity value on the session's connection, so the table and
        // column parameters are not used. The call must follow the insert on the same connection.
        return getValueWithSql("select @@IDENTITY", type, session);
    }
    /**
     * Reads colstat for the named column of a user table ('U'), with the same owner rules as
     * isObjectExists. Only the values 1 and 9 count as identity. A missing column gives null and
     * therefore false.
     */
    public boolean isIdentity(String catalog, String schema, String tableName, String column, Connection connection) throws PersistenceException{
        StringBuilder buffer = new StringBuilder("select colstat from ");
        if(catalog != null) buffer.append(catalog).append(".");
        buffer.append("dbo.syscolumns c join ");
        if(catalog != null) buffer.append(catalog).append(".");
        buffer.append("dbo.sysobjects o on c.id=o.id ");
        if(schema != null){
            buffer.append("join ");
            if(catalog != null) buffer.append(catalog).append(".");
            buffer.append("dbo.sysusers u on o.uid=u.uid ");
        }
        // The leading space leaves two spaces when the sysusers join was appended; SQL ignores the
        // extra one.
        buffer.append(" where o.name=? and c.name=? and o.xtype='U' and ");
        if(schema == null) buffer.append(" o.uid=user_id()");
        else buffer.append(" u.name=?");
        Integer colstat;
        // The number of bound arguments must match the placeholders built above; the schema is
        // only bound when the u.name=? clause was added.
        if(schema == null){
            colstat = getValueWithSql(buffer.toString(), Integer.class, connection, tableName, column);
        }else{
            colstat = getValueWithSql(buffer.toString(), Integer.class, connection, tableName, column, schema);
        }
        return (colstat != null && (colstat.intValue() == 1 || colstat.intValue() == 9));
    }
    public String createLimitSql(SelectSqlStruct struct, String start, String count, String end, boolean subQuery){
        return MicrosoftUtils.createLimitSql(struct, start, count, end, subQuery);
    }
    /**
     * The updlock and holdlock hints follow the whole from text, so they attach to the last table
     * written there. The clauses keep the usual order of where, group by, having and order by, and
     * null parts are left out.
     */
    public String getRowLockSql(SelectSqlStruct struct){
        StringBuilder buffer = new StringBuilder("select ");
        if(struct.isDistinct()) buffer.append("distinct ");
        StringUtils.concat(struct.getSelects(), ",", buffer);
        buffer.append(" from ").append(struct.getFrom()).append(" with(updlock holdlock)");
        if(struct.getWhere() != null) buffer.append(" where ").append(struct.getWhere());
        if(struct.getGroups() != null){
            buffer.append(" group by ");
            StringUtils.concat(struct.getGroups(), ",", buffer);
        }
        if(struct.getHaving() != null) buffer.append(" having ").append(struct.getHaving());
        if(struct.getOrders() != null){
            buffer.append(" order by ");
            StringUtils.concat(struct.getOrders(), ",", buffer);
        }
        return buffer.toString();
    }
    /**
     * A pattern that equals an entry returns just the index, for example "HH:mm:ss" gives "8".
     * Entries with MMM only match exactly. Otherwise a pattern found inside an entry returns
     * "index,length" when it starts at 0, or "index,start,length" with a 1-based start. For
     * example, "yyyy-MM-dd" gives "21,10", and "MM/yy" found at offset 3 of "dd/MM/yy" gives
     * "3,4,5".
     */
    public String changeDateFormat(String format){
        for(int i = 0; i < DATEFORMATS.length; i++){
            String dateFormat = DATEFORMATS[i];
            if(dateFormat == null) continue;
            if(dateFormat.equals(format)) return String.valueOf(i);
            if(dateFormat.contains("MMM")) continue;
            int index = dateFormat.indexOf(format);
            if(index >= 0){
                // A match that would cut a field in half is refused. For example, a pattern ending
                // in a single M or d, or in yyy, would take only part of a two- or four-letter
                // field in the entry.
                if(format.endsWith("a")) return null;
                if(format.endsWith("yyy") && !format.endsWith("yyyy")) return null;
                if(format.endsWith("y") && !format.endsWith("yy")) return null;
                if(format.endsWith("M") && !format.endsWith("MM")) return null;
                if(format.endsWith("d") && !format.endsWith("dd")) return null;
                if(format.endsWith("H") && !format.endsWith("HH")) return null;
                if(format.endsWith("h") && !format.endsWith("hh")) return null;
                if(format.endsWith("m") && !format.endsWith("mm")) return null;
                if(format.endsWith("s") && !format.endsWith("ss")) return null;
                // When the match starts in the middle of an entry, its first field must also be
                // complete.
                if(index > 0){//从中间开始的也不行
                    if(format.startsWith("yyy") && !format.startsWith("yyyy")) return null;
                    if(format.startsWith("y") && !format.startsWith("yy")) return null;
                    if(format.startsWith("M") && !format.startsWith("MM")) return null;
                    if(format.startsWith("d") && !format.startsWith("dd")) return null;
                    if(format.startsWith("H") && !format.startsWith("HH")) return null;
                    if(format.startsWith("h") && !format.startsWith("hh")) return null;
                    if(format.startsWith("m") && !format.startsWith("mm")) return null;
                    if(format.startsWith("s") && !format.startsWith("ss")) return null;
                    String s = dateFormat.substring(0, index);
                    // The start position is adjusted because a millisecond field before the match
                    // makes the text wider than its one pattern letter.
                    if(s.contains("S")) index += 2;//多了毫秒则后移
                    if(s.contains("am")) index--;//多了一个字符则前移
                }
                int length = format.length();
                // A single S in the pattern adds two more characters to the slice, following the
                // same width rule used for the start position.
                if(format.contains("S")) length += 2;//多了毫秒则多截取
                if(format.contains("a")) length--;//少了一个字符
                return (index == 0) ? i + "," + length : (i + "," + (index + 1) + "," + length);
            }
        }
        return null;
    }
    /**
     * Reads the code from changeDateFormat. One part converts with that style as varchar, two
     * parts convert into char of the given length so the text is cut at the end, and three parts
     * take a substring from the 1-based start. For example, "3,4,5" gives
     * substring(convert(varchar,d,3),4,5).
     */
    public String createDateFormatSql(String dateSql, String format){
        String[] ss = format.split(",");
        if(ss.length == 1) return "convert(varchar," + dateSql + "," + ss[0] + ")";
        if(ss.length == 2) return "convert(char(" + ss[1] + ")," + dateSql + "," + ss[0] + ")";
        return "substring(convert(varchar," + dateSql + "," + ss[0] + ")," + ss[1] + "," + ss[2] + ")";
    }
    public String createDatePartFormatSql(String dateSql, String part){
        // Fixed-width parts come from slices of convert styles, and unpadded numeric parts come
        // from ltrim over month, hour, minute or second. Any other part falls through to datename.
        if("MM".equals(part)) return "convert(char(2)," + dateSql + ",1)";
        else if("M".equals(part)) return "ltrim(month(" + dateSql + "))";
        else if("a".equals(part)) return "right(convert(varchar," + dateSql + ",0),2)";
        else if("HH".equals(part)) return "convert(char(2)," + dateSql + ",8)";
        else if("H".equals(part)) return "ltrim(hour(" + dateSql + "))";
        else if("h".equals(part)) return "ltrim(hour(" + dateSql + ")%12)";
        else if("hh".equals(part)) return "right('0'+hour(" + dateSql + ")%12,2)";
        else if("m".equals(part)) return "ltrim(minute(" + dateSql + "))";
        else if("s".equals(part)) return "ltrim(second(" + dateSql + "))";
        else if("S".equals(part)) return "right(convert(varchar," + dateSql + ",14),3)";
        // E is renamed to the datename part dw, so it yields the weekday name.
        if("E".equals(part)) part = "dw";
        else if("MMM".equals(part)) return "left(datename(mm," + dateSql + "),3)";
        String s = "datename(" + part + "," + dateSql + ")";
        // These checks look at the part after the remapping above; "MMM" has already returned
        // its three-letter month name.
        if("yy".equals(part)) s = "right(" + s + ",2)";
        else if("MM".equals(part)) s = "left(" + s + ",3)";
        return s;
    }
    /**
     * Only union and union all pass through, as their own text; every other operator gives null.
     */
    public String getRealQueryOperator(QueryOperator operator){
        if(operator != QueryOperator.union && operator != QueryOperator.unionall) return null;
        return operator.toString();
    }
    public String getSchema(Connection connection) throws PersistenceException{
        try{
            String schema;
            // Members of db_owner work in the dbo schema. Any other user is given the JDBC login
            // name as the schema.
            if(getValueWithSql("select IS_MEMBER('db_owner')", Boolean.class, connection)) schema = "dbo";
            else schema = connection.getMetaData().getUserName();
            return schema;
        }catch(SQLException ex){
            throw new PersistenceException(ex);
        }
    }
    @Override
    protected void getColumnDefinition(ColumnInfo column, TableInfo tableInfo, StringBuilder buffer, List<String> tableDefinitions) throws PersistenceException{
        super.getColumnDefinition(column, tableInfo, buffer, tableDefinitions);
        // The identity keyword is appended after the base column definition.
        if(column.isIdentity()) buffer.append(" identity");
    }
    public String getAddTableCommentsSql(TableInfo tableInfo){
        // Single quotes in the comment are doubled so the text stays one SQL string literal. The
        // owner level is always user dbo.
        return "EXECUTE sp_addextendedproperty N'MS_Description','" + tableInfo.getComments().replaceAll("'", "''") + "',N'user',N'dbo',N'Table',N'" + tableInfo.getTableName() + "',NULL,NULL";
    }
    public String getAddColumnCommentsSql(ColumnInfo columnInfo, TableInfo tableInfo){
        return "EXECUTE sp_addextendedproperty N'MS_Description','" + columnInfo.getComments().replaceAll("'", "''") + "',N'user',N'dbo',N'Table',N'" + tableInfo.getTableName() + "',N'column', '" + columnInfo.getColumnName() + "'";
    }
    protected boolean isSupportCascade(CascadeType cascadeType){
        // Only no action, restrict and cascade are accepted; any other cascade type gives false.
        return (cascadeType == CascadeType.noAction || cascadeType == CascadeType.restrict || cascadeType == CascadeType.cascade);
    }
    public String createTempTable(Session session, TableInfo tableInfo) throws PersistenceException{
        return createTempTable(session.getConnection(), tableInfo.getTableName(), getTempTableDefinitionPart(tableInfo));
    }
    /**
     * The # prefix makes a local temporary table. A null name is replaced by a generated one.
     */
    private String createTempTable(Connection connection, String tableName, String definition) throws PersistenceException{
        Statement stmt = null;
        boolean nameExists;
        String sql = null;
        if(tableName == null){
            tableName = "#" + getTempTableName();
            nameExists = false;
        }else{
            tableName = "#" + tableName;
            nameExists = true;
        }
        try{
            stmt = connection.createStatement();
            sql = "create table " + tableName + definition;
            stmt.executeUpdate(sql);
        }catch(SQLException ex){
            // On error code 2714, a caller-given name returns the table name as if creation had
            // succeeded. A generated name retries with a fresh generated one, recursing until
            // creation succeeds or another error occurs.
            if(stmt != null && ex.getErrorCode() == 2714){
                if(nameExists) return tableName;
                else return createTempTable(connection, null, definition);
            }else{
                // The SQL text is attached when the failure came after the statement was built.
                throw sql != null ? (new PersistenceSQLException(sql, ex)) : (new PersistenceException(ex));
            }
        }finally{
            // The statement is closed on every path, including the early returns from the catch
            // block.
            IOUtils.close(stmt);
        }
        return tableName;
    }
    protected String createUnitFullTextSearchSql(String column, String word){
        // Single quotes in the search word are doubled so the word stays inside the quoted
        // contains argument.
        return "contains(" + column + ",'" + word.replaceAll("'", "''") + "')";
    }
    protected void initKeywords(Collection<String> keywords, PersistenceManager manager, Connection connection) throws PersistenceException{
        super.initKeywords(keywords, manager, connection);
        // These words are added on top of the base keyword set, so names equal to them get
        // bracket-quoted by transferKeyWord.
        keywords.add("file");
        keywords.add("read");
        keywords.add("option");
        keywords.add("rule");
        keywords.add("waitfor");
    }
    public String transferKeyWord(String word) throws PersistenceException{
        return "[" + word + "]";
    }
    public String clearKeyWordWrap(String word) throws PersistenceException{
        // Undoes transferKeyWord: "[order]" becomes "order". A word without both brackets is
        // returned unchanged.
        if(word.startsWith("[") && word.endsWith("]")) return word.substring(1, word.length() - 1);
        return word;
    }
    public String getSetColumnDefaultValueSql(ColumnInfo columnInfo, TableInfo tableInfo) throws PersistenceException{
        // Builds an unnamed default constraint, for example alter table t add default(0) for c.
        return "alter table " + tableInfo.getTableName() + " add default(" + columnInfo.getDefaultValue(this) + ") for " + columnInfo.getColumnName();
    }
    public String getRenameTableNameSql(String catalog, String schema, String oldTableName, String newTableName){
        // The old name is qualified as catalog.schema.name, while the new name stays bare.
        if(schema != null) oldTableName = schema + "." + oldTableName;
        if(catalog != null) oldTableName = catalog + "." + oldTableName;
        return "EXECUTE sp_rename N'" + oldTableName + "', N'" + newTableName + "'";
    }
    /**
     * With an alias the target is the alias and the table is named in a from clause. For example,
     * the table t with alias a gives update a set x=1 from t a where a.id=2. A null where updates
     * every row.
     */
    public String getUpdateSql(String tableName, String alias, String set, String where) throws PersistenceException{
        String sql = "update ";
        if(alias != null) sql += alias;
        else sql += tableName;
        sql += " set " + set;
        if(alias != null) sql += " from " + tableName + " " + alias;
        if(where == null) return sql;
        return sql + " where " + where;
    }
    /**
     * Follows the same alias rule as getUpdateSql, so the table t with alias a gives delete a from
     * t a, and a null where deletes every row.
     */
    public String getDeleteSql(String tableName, String alias, String where) throws PersistenceException{
        String sql = "delete ";
        if(alias != null) sql += alias;
        else sql += tableName;
        if(alias != null) sql += " from " + tableName + " " + alias;
        if(where == null) return sql;
        return sql + " where " + where;
    }
    public int getDefaultTransactionLevel(){
        // Read uncommitted is the default, so reads can see other transactions' uncommitted
        // changes.
        return Connection.TRANSACTION_READ_UNCOMMITTED;
    }
    public boolean isSupportPartition(){
        return false;
    }
    public boolean isRequirePartitionColumnInKeys(){
        return false;
    }
}
