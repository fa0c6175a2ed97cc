/*
 * Adapts the generic dialect to MySQL. The constructor registers how portable function names are
 * rewritten into MySQL expressions. The overrides supply result-set date conversion, binary stream
 * binding, column type names, metadata lookups through "show tables" and "desc", "limit" paging,
 * DDL text for tables, columns and comments, temporary heap tables and backtick quoting of
 * reserved words. Transactions, schemas and partitions are reported as unsupported, and no row
 * lock SQL is given. Table definitions come back as a list whose first entry is the create table
 * statement, followed by one entry per index.
 */
package net.galnenia.thunwind.dialect;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.Constraint;
import net.galnenia.thunwind.meta.IndexInfo;
import net.galnenia.thunwind.meta.ObjectType;
import net.galnenia.thunwind.meta.PrimaryKeyConstraint;
import net.galnenia.thunwind.meta.TableInfo;
import net.galnenia.thunwind.util.ProcedureMeta;
import net.galnenia.thunwind.util.QueryOperator;
import net.galnenia.thunwind.util.SelectSqlStruct;

public class MySQL3Dialect extends AbstractDialect {

	/**
	 * sysdate is registered both as a system value and, in initFunctions, as a native function,
	 * and both map to current_timestamp.
	 */
	public MySQL3Dialect() {
		setSysValue("sysdate", "current_timestamp");
		initFunctions();
	}

	private void initFunctions() {

		// Bitwise functions map to infix operators on their first two arguments, so bit_and(a,b)
		// becomes a&b.
		addNativeFunction("bit_and", (parameters) -> {
			return parameters[0] + "&" + parameters[1];
		});
		addNativeFunction("bit_or", (parameters) -> {
			return parameters[0] + "|" + parameters[1];
		});
		addNativeFunction("bit_xor", (parameters) -> {
			return parameters[0] + "^" + parameters[1];
		});

		// truncate always takes the decimal places.
		addNativeFunction("trunc", (parameters) -> {
			// With one argument the decimal places default to 0, so trunc(x) becomes
			// truncate(x,0).
			return "truncate(" + parameters[0] + "," + (parameters.length > 1 ? parameters[1] : "0") + ")";
		});
		// inString maps to locate with the two parameters swapped.
		addNativeFunction("inString", "locate", 1, 0);
		// Sunday is 1, as in the other dialects.
		addNativeFunction("weekday", "dayofweek");
		addNativeFunction("sysdate", new ConstNativeFunction("current_timestamp"));
		// date(x) becomes date_format(x,'%Y-%m-%d'), a string holding year, month and day.
		addNativeFunction("date", (parameters) -> {
			return "date_format(" + parameters[0] + ",'%Y-%m-%d')";
		});

		// addmonth(d,3) becomes d+ interval 3 month; addday works the same way with day.
		addNativeFunction("addmonth", (parameters) -> {
			return parameters[0] + "+ interval " + parameters[1] + " month";
		});
		addNativeFunction("addday", (parameters) -> {
			return parameters[0] + "+ interval " + parameters[1] + " day";
		});

		// The day difference is the first argument's to_days minus the second's.
		addNativeFunction("datediff", (parameters) -> {
			return "to_days(" + parameters[0] + ")-to_days(" + parameters[1] + ")";
		});

		addNativeFunction("tochar", (parameters) -> {
			return "cast(" + parameters[0] + " as char)";
		});
		// tonumber and todate emit their argument unchanged.
		addNativeFunction("tonumber", (parameters) -> {
			return parameters[0];
		});
		addNativeFunction("todate", (parameters) -> {
			return parameters[0];
		});

		addNativeFunction("nvl", "ifnull");
		addNativeFunction("coalesce", "coalesce");

		// Sample standard deviation from sums. For values 1, 2, 3 the numerator is 14 - 36/3 = 2;
		// divided by 3-1 that gives 1, and the root is 1.
		addNativeFunction("std", (parameters) -> {
			String p = parameters[0];
			return "sqrt((sum(power(" + p + ",2))-power(sum(" + p + "),2)/count(" + p + "))/(count(" + p + ")-1))";
		});
		addNativeFunction("var", (parameters) -> {
			String p = parameters[0];
			return "(sum(power(" + p + ",2))-power(sum(" + p + "),2)/count(" + p + "))/(count(" + p + ")-1)";
		});
		// The population form divides by count instead. For 1, 2, 3 it is 14/3 - (6/3)^2, about
		// 0.667, before the root; varp is the same without sqrt.
		addNativeFunction("stdp", (parameters) -> {
			String p = parameters[0];
			return "sqrt(sum(power(" + p + ",2))/count(" + p + ")-power(sum(" + p + ")/count(" + p + "),2))";
		});
		addNativeFunction("varp", (parameters) -> {
			String p = parameters[0];
			return "sum(power(" + p + ",2))/count(" + p + ")-power(sum(" + p + ")/count(" + p + "),2)";
		});
		// identity yields last_insert_id(), the same call getIdentity runs.
		addNativeFunction("identity", new ConstNativeFunction("last_insert_id()"));

	}
	
	@Override
	protected Object getValue0(ResultSet rs, int i, Type type, PersistenceManager pmanager) throws PersistenceException {
		try {
			// java.util.Date is read through getTimestamp so the time of day is kept, and Calendar
			// is filled from the same timestamp. Types not listed here fall through to the
			// superclass.
			if (type == Date.class) {
				Timestamp timestamp = rs.getTimestamp(i);
				return timestamp == null ? null : new Date(timestamp.getTime());
			} else if (type == java.sql.Date.class) {
				return rs.getDate(i);
			} else if (type == Timestamp.class) {
				return rs.getTimestamp(i);
			} else if (type == Calendar.class) {
				Timestamp timestamp = rs.getTimestamp(i);
				if (timestamp == null) return null;
				Calendar clalendar = Calendar.getInstance();
				clalendar.setTime(timestamp);
				return clalendar;
			}
		} catch (SQLException e) {
			String message = e.getMessage();
			// A message quoting a '0000-00-00 value after its first character is taken as an empty
			// date and yields null instead of an exception.
			if (message != null && message.indexOf("'0000-00-00") > 0)
				return null;
			throw new PersistenceException("get value from resultset failed,index:" + i + ",datatype:" + type, e);
		}
		return super.getValue0(rs, i, type, pmanager);
	}

	@Override
	public void fillStatement(PreparedStatement stmt, int i, Object param, PersistenceManager pmanager)
	        throws PersistenceException {
		// mysql lob
		if (param instanceof InputStream) {
			// InputStream parameters are bound as binary streams, with the length taken from
			// available(); all other values go to the superclass binding.
			try {
				InputStream in = (InputStream) param;
				stmt.setBinaryStream(i, in, in.available());
				return;
			} catch (Exception e) {
				throw new PersistenceException("fill statement failed,index:" + i + ",value:" + param, e);
			}
		}
		super.fillStatement(stmt, i, param, pmanager);
	}

	@Override
	public String getDataTypeName(int datatype, int length, int scale, boolean identity, String defaultValue) {
		// Unknown type codes yield null, and identity and defaultValue play no part in the result.
		if (datatype == Types.BOOLEAN) {
			return "tinyint(1)";
		} else if (datatype == Types.BIT) {
			return "tinyint(" + (length <= 0 ? 1 : length) + ")";
		} else if (datatype == Types.TINYINT) {
			return "smallint(" + (length <= 0 ? 3 : length) + ")";
		} else if (datatype == Types.SMALLINT) {
			return "smallint(" + (length <= 0 ? 5 : length) + ")";
		} else if (datatype == Types.INTEGER) {
			return "int(" + (length <= 0 ? 9 : length) + ")";
		} else if (datatype == Types.BIGINT) {
			return "bigint(" + (length <= 0 ? 20 : length) + ")";
		} else if (datatype == Types.FLOAT || datatype == Types.REAL) {
			// Floating types with scale 0 become integer columns: length 8 gives int(8), length 12
			// gives bigint(12), and no length gives bigint(20).
			if (scale == 0) {
				if (length <= 0) return "bigint(20)";
				else if (length < 10) return "int(" + length + ")";
				else return "bigint(" + length + ")";
			}
			// Otherwise the type is decimal: length 8 with scale 2 gives decimal(8,2). A negative
			// scale becomes 5, and a missing length becomes 9 here or 20 in the decimal branch
			// below.
			return "decimal(" + (length <= 0 ? 9 : length) + "," + (scale < 0 ? 5 : scale) + ")";
		} else if (datatype == Types.DECIMAL || datatype == Types.DOUBLE || datatype == Types.NUMERIC) {
			if (scale == 0) {
				if (length <= 0) return "bigint(20)";
				else if (length < 10) return "int(" + length + ")";
				else return "bigint(" + length + ")";
			}
			return "decimal(" + (length <= 0 ? 20 : length) + "," + (scale < 0 ? 5 : scale) + ")";
		} else if (datatype == Types.CHAR || datatype == Types.NCHAR) {
			return "char(" + length + ")";
		} else if (datatype == Types.VARCHAR || datatype == Types.NVARCHAR) {
			// Lengths are clamped to 450: 1000 gives varchar(450), 0 or less gives varchar(450),
			// and 100 stays varchar(100).
			return "varchar(" + (length <= 0 ? 450 : (length <= 450 ? length : 450)) + ")";
		} else if (datatype == Types.TIMESTAMP) {
			return "datetime";
		} else if (datatype == Types.DATE) {
			return "date";
		} else if (datatype == Types.TIME) {
			return "time";
		} else if (datatype == Types.CLOB || datatype == Types.LONGVARCHAR || datatype == Types.NCLOB
		        || datatype == Types.LONGNVARCHAR) {
			return "longtext";
		} else if (datatype == Types.BLOB || datatype == Types.VARBINARY || datatype == Types.LONGVARBINARY
		        || datatype == Types.BINARY) {
			return "longblob";
		}
		return null;
	}

	@Override
	public boolean isSupportTransaction() {
		return false;
	}

	@Override
	public boolean isSupportSchema() {
		return false;
	}

	@Override
	public boolean isObjectExists(String catalog, String schmea, String name, ObjectType type, Connection connection)
	        throws PersistenceException {
		if (type != ObjectType.table && type != ObjectType.view) return false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Without a catalog the name is matched with "show tables like"; with one, the tables of
		// that catalog are matched. Other object types always report false.
		String sql = catalog == null ? "show tables like ?"
		        : "show tables from " + catalog + " like ?";
		try {
			stmt = connection.prepareStatement(sql);
			// The name is bound as a LIKE pattern, so % and _ in it also match other names; any
			// returned row counts as existing.
			stmt.setString(1, name);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			throw new PersistenceSQLException(sql, e);
		} finally {
			IOUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean isIdentity(String catalog, String schema, String tableName, String column, Connection connection)
	        throws PersistenceException {
		// Table existence is checked first. Then desc on the column returns its row, whose EXTRA
		// value must equal auto_increment exactly.
		if (!isObjectExists(catalog, schema, tableName, ObjectType.table, connection)) return false;

		if (null != catalog) tableName = catalog + "." + tableName;
		// Only the column is wrapped in backticks; a catalog-qualified table name such as
		// shop.orders passes through as written.
		String sql = "desc " + tableName + " `" + column + "`";
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) return "auto_increment".equals(rs.getString("EXTRA"));
			else return false;
		} catch (SQLException e) {
			throw new PersistenceSQLException(sql, e);
		} finally {
			IOUtils.close(rs, stmt);
		}
	}

	@Override
	public <T> T getIdentity(String catalog, String schema, String tableName, String column, Class<T> type,
	        Session session) throws PersistenceException {
		// last_insert_id() reports the latest auto_increment value of the connection it runs on,
		// whatever table and column are passed.
		return getValueWithSql("select last_insert_id()", type, session);
	}

	@Override
	public String createLimitSql(SelectSqlStruct struct, String start, String count, String end, boolean subQuery) {
		// limit is appended to the full select: start 10 with count 5 gives "... limit 10,5", and
		// a null or "0" start gives "... limit 5".
		StringBuilder buffer = new StringBuilder(struct.toString());
		buffer.append(" limit ");
		if (start != null && !"0".equals(start)) buffer.append(start).append(",");
		buffer.append(count);
		return buffer.toString();
	}

	@Override
	public String getRowLockSql(SelectSqlStruct struct) {
		return null;
	}

	@Override
	public ProcedureMeta getProcedureMeta(String name, Session session) throws PersistenceException {
		// The exact-class test rejects only this dialect itself, so subclasses reach the
		// superclass lookup.
		if (getClass() == MySQL3Dialect.class) throw new PersistenceException("mysql3 unsupport procedure");
		return super.getProcedureMeta(name, session);
	}

	@Override
	public String changeDateFormat(String format) {
		// Order matters here. % is doubled first so the % signs added later stay single, and
		// longer patterns run before their shorter forms (MMM before MM, yyyy before yy).
		// yyyy-MM-dd HH:mm:ss becomes %Y-%m-%d %H:%i:%s, and fff becomes a literal 000.
		format = format.replaceAll("%", "%%");
		format = format.replaceAll("E", "%W");
		format = format.replaceAll("MMM", "%b");
		format = format.replaceAll("a", "%p");
		format = format.replaceAll("yyyy", "%Y");
		format = format.replaceAll("yy", "%y");
		format = format.replaceAll("MM", "%m");
		format = format.replaceAll("dd", "%d");
		format = format.replaceAll("HH", "%H");
		format = format.replaceAll("hh", "%h");
		format = format.replaceAll("mm", "%i");
		format = format.replaceAll("ss", "%s");
		format = format.replaceAll("fff", "000");

		return format;
	}

	@Override
	public String createDateFormatSql(String dateSql, String format) {
		// The formatted date is cast to char, with format placed between single quotes unchanged.
		return "cast(date_format(" + dateSql + ",'" + format + "') as char)";
	}

	@Override
	public String createDatePartFormatSql(String dateSql, String part) {
		throw new UnsupportedOperationException("Method not implemented.");
	}

	@Override
	public String getRealQueryOperator(QueryOperator operator) {
		// Only union and union all pass through by name; any other operator yields null.
		if (operator == QueryOperator.union || operator == QueryOperator.unionall) return operator.toString();
		return null;
	}

	@Override
	public TableInfo getTableInfo(String tableName, Connection connection) throws PersistenceException {
		TableInfo tableInfo = super.getTableInfo(tableName, connection);
		PrimaryKeyConstraint primaryKey = tableInfo.getPrimaryKey();
		// The primary key is renamed to PK_ plus the table name, such as PK_orders.
		if (primaryKey != null) primaryKey.setName("PK_" + tableName);
		return tableInfo;
	}

	@Override
	public List<String> getTableDefinition(TableInfo tableInfo) throws PersistenceException {
		List<String> definitions = new ArrayList<>();
		// Slot 0 is held open so the create table statement stays first, even though the column
		// and constraint helpers receive the list before the statement is finished.
		definitions.add(null);
		StringBuilder buffer = new StringBuilder("create table ");
		buffer.append(tableInfo.getTableName()).append("(\n");

		boolean first = true;
		for (ColumnInfo column : tableInfo.getColumns()) {
			if (first) first = false;
			else buffer.append(",\n");
			getColumnDefinition(column, tableInfo, buffer, definitions);
		}

		for (Constraint constraint : tableInfo.getConstraints()) {
			String string = getConstraintDefinition(constraint, tableInfo, definitions);
			if (string != null) buffer.append(",\n").append(string);
		}

		buffer.append("\n)");
		// Single quotes in comments are doubled so the quoted literal stays intact.
		if (tableInfo.getComments() != null) buffer.append("comment='").append(tableInfo.getComments().replaceAll("'", "''")).append("'");

		definitions.set(0, buffer.toString());
		// Index statements follow the table statement, one per index.
		for (IndexInfo index : tableInfo.getIndexs())
			definitions.add(getIndexDefinition(index, tableInfo));

		return definitions;
	}

	@Override
	protected void getColumnDefinition(ColumnInfo column, TableInfo tableInfo,
	        StringBuilder buffer, List<String> definitions) throws PersistenceException {
		String columnName = column.getColumnName();
		int maxLength = column.getPrecision();
		// A primary key column's length is capped at 380 before its type name is chosen, so a
		// 450-long key becomes varchar(380).
		if (maxLength > 380 && tableInfo.isPrimaryKey(columnName)) maxLength = 380;

		buffer.append(warpKeyWord(columnName, null)).append(" ");
		buffer.append(getDataTypeName(column.getDataType(), maxLength, column.getScale(), column.isIdentity(),
		        column.getDefaultValue()));
		if (column.getDefaultValue() != null) {
			buffer.append(" default ");
			try {
				// The default is rendered through this dialect first; if that throws a
				// PersistenceException, the raw default text is written instead.
				buffer.append(column.getDefaultValue(this));
			} catch (PersistenceException e) {
				buffer.append(column.getDefaultValue());
			}
		}
		if (!column.isNullable()) buffer.append(" not null");
		// This method never reads the definitions list, which is why getModifyColumnSql can pass
		// null.
		if (column.isIdentity()) buffer.append(" auto_increment");
		if (column.getComments() != null) buffer.append(" comment '").append(column.getComments().replaceAll("'", "''")).append("'");
	}

	@Override
	public String getAddTableCommentsSql(TableInfo tableInfo) {
		return "alter table " + tableInfo.getTableName() + " comment '" + tableInfo.getComments().replaceAll("'", "''") + "'";
	}

	@Override
	public String createTempTable(Session session, TableInfo tableInfo, boolean isolate) throws PersistenceException {
		// Heap storage is requested by appending type=heap after the definition part.
		return createTempTable(session.getConnection(), tableInfo.getTableName(), getTempTableDefinitionPart(tableInfo) + "type=heap");
	}

	protected String createTempTable(Connection con, String tableName, String definition) throws PersistenceException {
		boolean nameExists;
		// A null name is replaced by a generated one; a name the caller gives is accepted even if
		// it already exists.
		if (tableName == null) {
			tableName = getTempTableName();
			nameExists = false;
		} else nameExists = true;
		Statement stmt = null;
		String sql = null;
		try {
			stmt = con.createStatement();
			stmt.executeUpdate(sql = "create temporary table " + tableName + definition);
			return tableName;
		} catch (SQLException e) {
			// Error 1050 is the name clash noted inline. A caller-given name is returned as if
			// created, while a generated name leads to another call with null, so getTempTableName
			// is asked again.
			if (stmt != null && e.getErrorCode() == 1050) {//重名
				if (nameExists) return tableName;
				else return createTempTable(con, null, definition) ;
			}
			// sql is still null when createStatement itself failed, so there is no statement text
			// to report.
			throw sql == null ? new PersistenceException(e) : new PersistenceSQLException(sql, e);
		} finally {
			IOUtils.close(stmt);
		}
	}

	@Override
	protected void initKeywords(Collection<String> keywords, PersistenceManager pmanager, Connection connection)
	        throws PersistenceException {
		// These MySQL reserved words are added to the keyword collection this dialect builds.
		keywords.add("condition");
		keywords.add("read");
		keywords.add("explain");
		keywords.add("database");
		keywords.add("require");
		keywords.add("describe");
		keywords.add("sql");
		keywords.add("virtual");
		keywords.add("limit");
		keywords.add("option");
		keywords.add("using");
		keywords.add("repeat");
		keywords.add("change");
		keywords.add("maxvalue");
		keywords.add("minvalue");
		keywords.add("show");
		keywords.add("sort");
		keywords.add("interval");
		keywords.add("usage");
	}

	@Override
	public String transferKeyWord(String keyword) throws PersistenceException {
		return "`" + keyword + "`";
	}

	@Override
	public String clearKeyWordWrap(String word) throws PersistenceException {
		// Backticks are removed only when the word both starts and ends with one.
		if (word.startsWith("`") && word.endsWith("`")) return word.substring(1, word.length() - 1);
		return word;
	}

	@Override
	public String getDeleteSql(String from, String alias, String condition) throws PersistenceException {
		// Builds the multi-table delete form. Alias a, from orders and condition x=1 give delete a
		// from orders a where x=1; without an alias the result is delete  from orders.
		String sql = "delete ";
		if (alias != null) sql += alias;
		sql += " from " + from;
		if (alias != null) sql += " " + alias;
		if (condition != null) sql += " where " + condition;
		return sql;
	}

	@Override
	public String getModifyColumnSql(ColumnInfo column, TableInfo tableInfo) throws PersistenceException {
		// modify defines the column anew, so its null, default and comment are written again
		StringBuilder buffer = new StringBuilder();
		getColumnDefinition(column, tableInfo, buffer, null);
		return "alter table " + tableInfo.getTableName() + " modify " + buffer;
	}

	@Override
	public String getModifyColumnSql(String catalog, String schema, String tableName, String columnName, String sqlDefinition) {
		// The table name is qualified with catalog and schema, and the definition text is appended
		// as given.
		return "alter table " + getQualifiedName(catalog, schema, tableName) + " modify " + columnName + " " + sqlDefinition;
	}

	@Override
	public String getSetColumnDefaultValueSql(ColumnInfo columnInfo, TableInfo tableInfo) throws PersistenceException {
		// alter column changes only the default, leaving type and nullability as they are.
		return "alter table " + tableInfo.getTableName() + " alter column " + columnInfo.getColumnName() + " set default " + columnInfo.getDefaultValue(this);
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
