/*
 * Adapts the generic SQL dialect to PostgreSQL by translating portable function names, JDBC type
 * codes, date formats, limits, row locks and full-text queries into PostgreSQL SQL text. The
 * constructor registers the function translations once, and the other methods are called per
 * statement to build SQL strings or to query the catalog through a supplied connection or session.
 * Catalog lookups lowercase the names first, because PostgreSQL stores unquoted identifiers in
 * lowercase. Sequences and temporary tables are created on demand when the database reports them
 * missing or already present.
 */
package net.galnenia.thunwind.dialect;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.SQLQuery;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.fulltext.StringExpression;
import net.galnenia.thunwind.fulltext.TextQueryExpression;
import net.galnenia.thunwind.fulltext.TextQueryOperation;
import net.galnenia.thunwind.fulltext.WordExpression;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.ObjectType;
import net.galnenia.thunwind.meta.TableInfo;
import net.galnenia.thunwind.util.NativeFunction;
import net.galnenia.thunwind.util.QueryOperator;
import net.galnenia.thunwind.util.SelectSqlStruct;

public class PostgreSQLDialect extends AbstractDialect {

	/**
	 * Registers the sysdate value and the whole native function table, so every later translation
	 * can rely on them.
	 */
	public PostgreSQLDialect() {
		setSysValue("sysdate", "current_timestamp");
		initFunctions();
	}

	@SuppressWarnings("unchecked")
	private void initFunctions() {
		// PostgreSQL writes bitwise xor as '#', not '^', so each bit function becomes an infix
		// operator on its two arguments.
		addNativeFunction("bit_and", (NativeFunction)params->params[0]+"&"+params[1]);
		addNativeFunction("bit_or", (NativeFunction)params->params[0]+"|"+params[1]);
		addNativeFunction("bit_xor", (NativeFunction)params->params[0]+"#"+params[1]);

		addNativeFunction("concat", (NativeFunction)params->params[0]+"||"+params[1]);
		// The arguments are swapped because position takes the needle first: instring(s, 'x')
		// becomes position('x' in s).
		addNativeFunction("instring", (NativeFunction)params->"position("+params[1]+" in "+params[0]+")");
		addNativeFunction("substring", (NativeFunction)params->"substring("+params[0]+" from "+params[1]+" for "+params[2]+")");
		addNativeFunction("left", (NativeFunction)params->"substring("+params[0]+" from 1 for "+params[1]+")");
		// The start is counted back from the end; right(s, 3) becomes substring(s from
		// length(s)-3+1 for 3), which takes the last three characters.
		addNativeFunction("right",
				(NativeFunction)params->"substring("+params[0]+" from length("+params[0]+")-"+params[1]+"+1 for "
						+ params[1]+")");
		
		addNativeFunction("sysdate",new ConstNativeFunction("current_timestamp"));
		addNativeFunction("year", (NativeFunction)params->"extract(year from "+params[0]+")");
		addNativeFunction("month", (NativeFunction)params->"extract(month from "+params[0]+")");
		addNativeFunction("day", (NativeFunction)params->"extract(day from "+params[0]+")");
		// dow counts Sunday as 0 through Saturday as 6, and the +1 shifts this to the range 1 to
		// 7.
		addNativeFunction("weekday", (NativeFunction)params->"extract(dow  from "+params[0]+")+1");
		// date_trunc keeps the timestamp type but sets the time of day to midnight.
		addNativeFunction("date", (NativeFunction)params->"date_trunc('day',"+params[0]+")");
		// The count multiplies a one unit interval, so it may be any number expression.
		addNativeFunction("addmonth", (NativeFunction)params->params[0]+"+("+params[1]+")*interval '1 month'");
		addNativeFunction("addday", (NativeFunction)params->params[0]+"+("+params[1]+")*interval '1 day'");
		// Timestamps subtract to an interval; dates subtract to whole days.
		addNativeFunction("datediff", (NativeFunction)params->"(cast("+params[0]+" as date)-cast("+params[1]+" as date))");

		// to_char and to_number need a format; a cast converts without one.
		addNativeFunction("tochar", (NativeFunction)params->"cast("+params[0]+" as varchar)");
		addNativeFunction("tonumber", (NativeFunction)params->"cast("+params[0]+" as numeric)");
		// round and trunc to decimal places take numeric only.
		addNativeFunction("round", (NativeFunction)params->params.length==1?"round("+params[0]+")":"round(cast("+params[0]+" as numeric),"+params[1]+")");
		addNativeFunction("trunc", (NativeFunction)params->params.length==1?"trunc("+params[0]+")":"trunc(cast("+params[0]+" as numeric),"+params[1]+")");
		// log(base, x) of double precision values.
		addNativeFunction("log", LOG);
		// The fixed pattern means the input text must use year-month-day and a 24-hour time.
		addNativeFunction("todate", (NativeFunction)params->"to_date("+params[0]+",'yyyy-mm-dd hh24:mi:ss')");
		// nvl and coalesce map by name only, so all their arguments pass through unchanged.
		addNativeFunction("nvl", "coalesce");
		addNativeFunction("coalesce", "coalesce");

		// The short statistics names map to the sample (samp) and population (pop) variants.
		addNativeFunction("std", "stddev_samp");
		addNativeFunction("var", "var_samp");
		addNativeFunction("stdp", "stddev_pop");
		addNativeFunction("varp", "var_pop");
	}

	/**
	 * Returns null for any type code not listed, so callers must handle an unmapped type.
	 */
	public String getDataTypeName(int sqlType, int precision, int scale, boolean isIdentity, String defaultValue) {
		if (sqlType == Types.BOOLEAN) {
			return "boolean";
		} else if (sqlType == Types.BIT) {
			return "smallint";
		} else if (sqlType == Types.TINYINT) {
			return "smallint";
		} else if (sqlType == Types.SMALLINT) {
			return "smallint";
		} else if (sqlType == Types.INTEGER) {
			// serial and bigserial are what isIdentity later recognises through TYPE_NAME, so
			// identity columns made here are read back as identities.
			return isIdentity ? "serial" : "integer";
		} else if (sqlType == Types.BIGINT) {
			return isIdentity ? "bigserial" : "bigint";
		} else if (sqlType == Types.REAL) {
			return "real";
		} else if (sqlType == Types.FLOAT) {
			return "real";
		} else if (sqlType == Types.DOUBLE) {
			return "double precision";
		} else if (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) {
			// Whole decimals are narrowed by digit count: precision 4 gives smallint, 7 gives
			// integer, 12 gives bigint, and precision 0 or less gives integer.
			if (scale == 0) {
				if (precision > 0){
					if(precision<3)return "smallint";
					if(precision<5)return "smallint";
					if(precision<10)return "integer";
					return "bigint";
				}
				return "integer";
			}
			// Missing sizes take defaults: precision 0 with scale -1 gives numeric(20,5).
			return "numeric(" + (precision <= 0 ? 20 : precision) + "," + (scale < 0 ? 5 : scale) + ")";
		} else if (sqlType == Types.CHAR || sqlType == Types.NCHAR) {
			return "character(" + precision + ")";
		} else if (sqlType == Types.VARCHAR || sqlType == Types.NVARCHAR) {
			// A varchar without a precision gets a length of 1000.
			return "character varying(" + (precision <= 0 ? 1000 : precision) + ")";
		} else if (sqlType == Types.DATE) {
			return "date";
		} else if (sqlType == Types.TIME) {
			return "time";
		} else if (sqlType == Types.TIMESTAMP) {
			return "timestamp";
		} else if (sqlType == Types.BINARY) {
			// A sized binary becomes a bit string with that many bits, and an unsized one becomes
			// bytea.
			return precision > 0 ? "bit(" + precision + ")" : "bytea";
		} else if (sqlType == Types.VARBINARY) {
			return precision > 0 ? "bit varying(" + precision + ")" : "bytea";
		} else if (sqlType == Types.BLOB || sqlType == Types.LONGVARBINARY) {
			return "bytea";
		} else if (sqlType == Types.LONGVARCHAR || sqlType == Types.NCLOB || sqlType == Types.CLOB
				|| sqlType == Types.LONGNVARCHAR) {
			return "text";
		} else {
			return null;
		}
	}

	/**
	 * Lowercases the name to match how the catalogs store unquoted identifiers, then counts
	 * matching rows in the view for that object type.
	 */
	public boolean isObjectExists(String catalog, String schema, String name, ObjectType objectType,
			java.sql.Connection connection) throws PersistenceException {
		name = name.toLowerCase();
		// Without a schema the lookup is limited to current_schema(); with one, the schema is
		// bound as a second parameter.
		if (schema == null) {
			// Procedures and functions go to the inherited lookup in both branches.
			if (objectType == ObjectType.procedure || objectType == ObjectType.function) {
				return super.isObjectExists(catalog, schema, name, objectType, connection);
			} else {
				String sql = null;
				if (objectType == ObjectType.table) {
					sql = "from pg_tables where tablename=? and schemaname=current_schema()";
				} else if (objectType == ObjectType.view) {
					sql = "from pg_views where viewname=? and schemaname=current_schema()";
				} else if (objectType == ObjectType.procedure || objectType == ObjectType.function) {
					sql = "from pg_proc where proname=? and proowner=user";
				} else if (objectType == ObjectType.trigger) {
					sql = "from pg_trigger join pg_statio_all_tables on tgrelid=relid where tgname=? and schemaname=current_schema()";
				} else if (objectType == ObjectType.sequence) {
					sql = "from pg_statio_all_sequences where relname=? and schemaname=current_schema()";
				}
				// Each string is only the from clause; getExistsSql builds the query from it and
				// the result is read as a boolean.
				return getValueWithSql(getExistsSql(sql), boolean.class, connection, name.toLowerCase()).booleanValue();
			}
		} else {
			schema = schema.toLowerCase();
			if (objectType == ObjectType.procedure || objectType == ObjectType.function) {
				return super.isObjectExists(catalog, schema, name, objectType, connection);
			} else {
				String sql = null;
				if (objectType == ObjectType.table) {
					sql = "from pg_tables where tablename=? and schemaname=?";
				} else if (objectType == ObjectType.view) {
					sql = "from pg_views where viewname=? and schemaname=?";
				} else if (objectType == ObjectType.procedure || objectType == ObjectType.function) {
					sql = "from pg_proc where proname=? and proowner=user";
				} else if (objectType == ObjectType.trigger) {
					sql = "from pg_trigger join pg_statio_all_tables on tgrelid=relid where tgname=? and schemaname=?";
				} else if (objectType == ObjectType.sequence) {
					sql = "from pg_statio_all_sequences where relname=? and schemaname=?";
				}
				return getValueWithSql(getExistsSql(sql), boolean.class, connection, name.toLowerCase(),
						schema.toLowerCase()).booleanValue();
			}
		}
	}

	/**
	 * The inherited behaviour is kept unchanged.
	 */
	public <T> T getIdentity(String catalog, String schmea, String tableName, String column, Class<T> identityType,
			Session session) throws PersistenceException {
		return super.getIdentity(catalog, schmea, tableName, column, identityType, session);
	}

	public boolean isSupportSequence() {
		return true;
	}

	/**
	 * Returns the next value of the sequence, prefixed with the schema when one is given, and
	 * creates the sequence if it is missing.
	 */
	public long getSequence(String catalog, String schmea, String name, int length, int cache, Session session)
			throws PersistenceException {
		// If the sequence is missing, the catch creates it and this 1 is returned as its first
		// value.
		long value = 1;
		SQLQuery sqlQuery = session.getSQLQuery(true);
		if (schmea != null)
			name = schmea + "." + name;
		try {
			value = sqlQuery.queryFirst("select nextval('" + name + "')", Long.class).longValue();
		} catch (PersistenceSQLException ex) {
			// Only the missing-sequence error is recognised, by the driver message (which may end
			// with the error position); every other failure propagates unchanged.
			if (!ex.getCause().getMessage().contains("does not exist"))
				throw ex;
			// length caps the digit count: length 4 gives a maxvalue of 9999, and with cycle the
			// sequence wraps back to minvalue 1 after it.
			long max;
			if (length > 0)
				max = (long) Math.pow(10, length) - 1;
			else
				max = Long.MAX_VALUE;
			// the missing sequence is created starting at 2, since 1 is returned for this call
			sqlQuery.execute("create sequence " + name + " increment by 1 start with 2 maxvalue " + max
					+ " minvalue 1 cache " + cache + " cycle");
		}
		return value;
	}
	/**
	 * Only the first column row matching the table and column is checked, with the schema pattern
	 * left null; a missing column gives false.
	 */
	public boolean isIdentity(String catalog, String schema, String tableName, String column,
			java.sql.Connection connection) throws PersistenceException {
		ResultSet rs = null;
		try {
			rs = connection.getMetaData().getColumns(catalog, null, tableName, column);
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

	/**
	 * With start "20" and count "10", the query gets " limit 10 offset 20"; a null or "0" start
	 * leaves out the offset.
	 */
	public String createLimitSql(SelectSqlStruct struct, String start, String count, String end, boolean subQuery) {
		StringBuilder buffer = new StringBuilder(struct.toString());
		buffer.append(" limit ").append(count);
		if (start != null && !"0".equals(start))
			buffer.append(" offset ").append(start);
		return buffer.toString();
	}

	public String getRowLockSql(SelectSqlStruct struct) {
		// Appends for update so the selected rows stay locked until the transaction ends.
		return struct.getSql() + " for update";
	}

	/**
	 * Converts a Java-style date pattern to to_char codes; each replaceAll sees the output of the
	 * one before it, so the order matters, and the result is lowercased last.
	 */
	public String changeDateFormat(String format) {
		return format.replaceAll("hh", "hh12").replaceAll("HH", "hh24").replaceAll("S", "ms").replaceAll("mm", "mi")
				.replaceAll("a", "am").replaceAll("E", "day").replaceAll("MMM", "mon").toLowerCase();
	}

	public String createDateFormatSql(String dateSql, String format) {
		// The format is placed inside a quoted literal as given, so it should already be in
		// to_char form.
		return "to_char(" + dateSql + ",'" + format + "')";
	}
	
	public String createDatePartFormatSql(String dateSql, String format) {
		throw new UnsupportedOperationException("Method not implemented.");
	}

	public String getRealQueryOperator(QueryOperator operator) {
		// except and intersect get "all" added, which keeps duplicate rows; other operators pass
		// through unchanged.
		return operator == QueryOperator.except || operator == QueryOperator.intersect ? (operator.toString() + " all")
				: operator.toString();
	}

	public boolean isSupportPredicate(String predicate, int scope) {
		// Only scope 0 is reported as supported, whatever the predicate.
		return scope == 0;
	}

	public String getSchema(java.sql.Connection connection) throws PersistenceException {
		return getValueWithSql("select current_schema()",String.class,connection);
	}

	public TableInfo getTableInfo(String tableName, Connection connection) throws PersistenceException {
		// Lowercased so the metadata lookup matches the catalog's stored table names.
		return super.getTableInfo(tableName.toLowerCase(), connection);
	}

	@Override
	protected boolean isIdentity(TableInfo tableInfo, String columnName, ResultSet metaRs, Connection connection)
		throws Exception {
		String typeName = metaRs.getString("TYPE_NAME");
		return "serial".equals(typeName) || "bigserial".equals(typeName);
	}

	@Override
	public String createFullTextSearchSql(String[] columns, TextQueryExpression expression, String originalText) {
		// Joins the columns with spaces into one document and matches it against a tsquery built
		// from the expression tree.
		return "to_tsvector(concat_ws(' ',"+StringUtils.concat(columns,",")+")) @@ to_tsquery('"+getFullTextSearchWord(expression)+"')";
	}
	
	/**
	 * Walks the expression tree and writes tsquery syntax, adding parentheses only where operator
	 * precedence needs them.
	 */
	private String getFullTextSearchWord(TextQueryExpression expression){
		if(expression instanceof TextQueryOperation){
			TextQueryOperation queryOperation = (TextQueryOperation)expression;
			net.galnenia.thunwind.fulltext.QueryOperator operator = queryOperation.getOperator();
			if(operator == net.galnenia.thunwind.fulltext.QueryOperator.not){
				TextQueryExpression expression2 = queryOperation.getExpression2();
				String e = getFullTextSearchWord(expression2);
				// Single words and phrases need no parentheses, but a compound operand does;
				// not(and(a,b)) gives !(a & b).
				if(!(expression2 instanceof WordExpression || expression2 instanceof StringExpression)){
					e="("+e+")";
				}
				return "!"+e;
			}else if(operator == net.galnenia.thunwind.fulltext.QueryOperator.and){
				return makeAnd(queryOperation.getExpression1())+" & "+makeAnd(queryOperation.getExpression2());
			}else{
				// Any operator other than not and and is written as or.
				return makeOr(queryOperation.getExpression1())+" | "+makeOr(queryOperation.getExpression2());
			}
		}else if(expression instanceof WordExpression){
			// Quotes are doubled because the result is placed inside the to_tsquery string
			// literal.
			return ((WordExpression)expression).getWord().replaceAll("'","''");
		}else{
			return "\""+((StringExpression)expression).getText().replaceAll("'","''")+"\"";
		}
	}
	
	/**
	 * An or operand inside an and is grouped: and(or(a,b),c) gives (a | b) & c.
	 */
	private String makeAnd(TextQueryExpression expression){
		String s = getFullTextSearchWord(expression);
		if(expression instanceof TextQueryOperation &&
				((TextQueryOperation)expression).getOperator() == net.galnenia.thunwind.fulltext.QueryOperator.or) s="("+s+")";
		return s;
	}
	/**
	 * An and operand inside an or is grouped the same way, so the result does not depend on
	 * tsquery precedence.
	 */
	private String makeOr(TextQueryExpression expression){
		String s = getFullTextSearchWord(expression);
		if(expression instanceof TextQueryOperation &&
				((TextQueryOperation)expression).getOperator() == net.galnenia.thunwind.fulltext.QueryOperator.and) s="("+s+")";
		return s;
	}

	@Override
	public String getSetColumnDefaultValueSql(ColumnInfo columnInfo, TableInfo tableInfo)
		throws PersistenceException {
		// Builds, for example, alter table t alter c set default 0, with the value as rendered by
		// the column for this dialect.
		return "alter table "+tableInfo.getTableName()
				+" alter "+columnInfo.getColumnName()+" set default "+columnInfo.getDefaultValue(this);
	}

	@Override
	public String getAddTableCommentsSql(TableInfo tableInfo) {
		// Single quotes in the comment are doubled so the text stays within one SQL literal.
		return "comment on table "+tableInfo.getTableName()+" is '"+tableInfo.getComments().replaceAll("'", "''")+"'";
	}

	@Override
	public String getAddColumnCommentsSql(ColumnInfo columnInfo, TableInfo tableInfo) {
		return "comment on column "+tableInfo.getTableName()+"."+columnInfo.getColumnName()+" is '"+columnInfo.getComments().replaceAll("'", "''")+"'";
	}
	
	@Override
	public String createTempTable(Session session, TableInfo tableInfo, boolean isGlobal) throws PersistenceException {
		// Creates the table through the session's own connection, because temporary tables are
		// visible only to that connection.
		return createTempTable(session.getConnection(),tableInfo.getTableName(),getTempTableDefinitionPart(tableInfo), isGlobal);
	}
	
	/**
	 * A null name means a generated name is used, and the actual name is returned so the caller
	 * can refer to the table.
	 */
	private String createTempTable(java.sql.Connection connection,String tableName,String defineSql, boolean isGlobal) throws PersistenceException{
		boolean isSpecName = true;
		if(tableName==null){
			isSpecName = false;
			tableName = getTempTableName();
		}
		Statement stmt = null;
		String sql = null;
		try{
			try{
				stmt = connection.createStatement();
				stmt.executeUpdate(sql = "create "+(isGlobal ? "global":"local")+" temp table "+tableName+defineSql);
				return tableName;
			}catch(SQLException ex){
				// a generated name that is already taken is replaced by a new one
				if(stmt != null && "42P07".equals(ex.getSQLState())){
					if(isSpecName){
						return tableName;
					}
					return createTempTable(connection, null, defineSql, isGlobal);
				}else throw ex;
			}
		}catch(SQLException ex){
			// sql is still null only if the statement could not be created, so only failures that
			// have SQL text are reported with it.
			throw sql==null?new PersistenceException(ex):new PersistenceSQLException(sql,ex);
		}finally{
			IOUtils.close(stmt);
		}
	}

	/**
	 * Words are returned without quoting, so reserved words are not wrapped.
	 */
	public String transferKeyWord(String word) throws PersistenceException {
		return word;
	}
	
	public String clearKeyWordWrap(String word) throws PersistenceException {
		return word;
	}

	@Override
	public boolean isSupportPartition() {
		// Partitioning is reported as unsupported, so callers should not emit partition clauses
		// for this dialect.
		return false;
	}

	@Override
	public boolean isRequirePartitionColumnInKeys() {
		return false;
	}
}
