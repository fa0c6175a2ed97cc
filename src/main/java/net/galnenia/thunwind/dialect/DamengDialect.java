/*
 * Adapts the persistence layer's generic operations to the Dameng database by overriding hooks of
 * AbstractDialect: type names, function rewrites, paging, row locks, date formatting, and DDL for
 * comments, indexes, partitions, temporary tables and triggers. Metadata is read back from catalog
 * views. Where a schema is absent, the USER_* views scoped to the connected user are queried.
 * Otherwise the DBA_* views are filtered by an upper-cased owner. Generated SQL is assembled as
 * plain strings, so identifiers and fragments passed in are inserted verbatim, apart from single
 * quotes in comments and full-text words.
 */
package net.galnenia.thunwind.dialect;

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
import java.util.regex.Pattern;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.ConnectionProvider;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.SQLQuery;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.fulltext.QueryOperator;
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
import net.galnenia.thunwind.util.QueryDateFormat;
import net.galnenia.thunwind.util.SelectSqlStruct;

/**
 * 达梦数据库方言
 *
 */
public class DamengDialect extends AbstractDialect {

	/**
	 * Matches a whole date format built only from punctuation, whitespace and the multi-letter
	 * parts of QueryDateFormat.PARTS. The single-letter parts M, d, H, m and s are left out of the
	 * alternation, so a format holding one of them alone cannot match, and changeDateFormat
	 * returns null for it.
	 */
	private static final Pattern DATEFORMATPATTERN;
	static {

		StringBuilder buffer = new StringBuilder("(");
		// Characters that are special in regular expressions are escaped here because each entry
		// becomes one alternative in the compiled group.
		for (String s : new String[] { "~", "!", "@", "#", "\\$", "%", "\\^", "&", "\\*", "\\(", "\\)", "-", "\\+", "_", "=", "\\\\",
				"\\|", "\\{", "\\}", "\\[", "\\]", "\"", "'", ":", ";", "\\?", "/", "\\.", ",", "<", ">" }) {
			buffer.append(s).append("|");
		}
		for (String[] parts : QueryDateFormat.PARTS) {
			for (String part : parts) {
				if ("M".equals(part) || "d".equals(part) || "H".equals(part) || "m".equals(part) || "s".equals(part)) {
					continue;
				}
				buffer.append(part).append("|");
			}
		}
		// The trailing \s and the + let the group repeat, so the pattern accepts any sequence of
		// these tokens, such as a date part, a separator and another part.
		buffer.append("\\s)+");
		DATEFORMATPATTERN = Pattern.compile(buffer.toString());
	}

	/**
	 * 构造达梦方言
	 */
	public DamengDialect() {
		// Registers sysdate as the native value for the framework's sysdate placeholder.
		setSysValue("sysdate", "sysdate");
		initFunctions();

	}

	/**
	 * Maps framework function names either to a native name of the same arity or to a lambda that
	 * builds the SQL from the already-rendered argument strings p. For example, left(x,3) becomes
	 * substr(x,1,3), and right(x,3) becomes substr(x,length(x)-3+1,3), which starts at the third
	 * character from the end.
	 */
	private void initFunctions() {
		addNativeFunction("bit_and", p -> p[0] + "&" + p[1]);
		addNativeFunction("bit_or", p -> p[0] + "|" + p[1]);
		addNativeFunction("bit_xor", p -> p[0] + "^" + p[1]);
		addNativeFunction("concat", p -> p[0] + "||" + p[1]);
		addNativeFunction("substring", "substr");
		addNativeFunction("left", p -> "substr(" + p[0] + ",1," + p[1] + ")");
		addNativeFunction("right", p -> "substr(" + p[0] + ",length(" + p[0] + ")-" + p[1] + "+1," + p[1] + ")");
		addNativeFunction("instring", "instr");
		// isempty and notempty only test for null here; the argument is not compared with an empty
		// string.
		addNativeFunction("isempty", p -> p[0] + " is null");
		addNativeFunction("notempty", p -> p[0] + " is not null");
		addNativeFunction("date", "trunc");
		addNativeFunction("addmonth", "add_months");
		addNativeFunction("addday", ADDDAY);
		addNativeFunction("datediff", DATEDIFF);

		addNativeFunction("tochar", "to_char");
		addNativeFunction("tonumber", "to_number");
		// todate always parses with the fixed pattern yyyy-mm-dd hh24:mi:ss, so the argument must
		// be text in that layout.
		addNativeFunction("todate", p -> "to_date(" + p[0] + ",'yyyy-mm-dd hh24:mi:ss')");

		addNativeFunction("nvl", "nvl");
		addNativeFunction("coalesce", "coalesce");

		addNativeFunction("std", "stddev_pop");
		addNativeFunction("var", "var_pop");
		addNativeFunction("stdp", "stddev_samp");
		addNativeFunction("varp", "var_samp");

	}

	/**
	 * Returns null for any JDBC type not listed, so callers must handle unsupported types.
	 */
	@Override
	public String getDataTypeName(int sqlType, int length, int scale, boolean identity, String alter) {

		switch (sqlType) {
		case Types.VARCHAR:
		case Types.NVARCHAR:
			// A non-positive length falls back to varchar(4000).
			return "varchar(" + (length > 0 ? length : 4000) + ")";
		case Types.BIT:
		case Types.BOOLEAN:
			// Booleans are stored as tinyint, which fits isSupportBooleanResult returning false.
			return "tinyint";
		case Types.TINYINT:
			return "tinyint";
		case Types.SMALLINT:
			return "smallint";
		case Types.INTEGER:
			return "integer";
		case Types.BIGINT:
			return "bigint";
		case Types.FLOAT:
			return "float";
		case Types.REAL:
			return "real";
		case Types.DOUBLE:
			return "double";
		case Types.NUMERIC:
		case Types.DECIMAL:
			// Length and scale fall back to 20 and 5 independently; for example, length 0 and
			// scale -1 give numeric(20,5), and length 10 and scale 0 give numeric(10,0).
			return "numeric(" + (length > 0 ? length : 20) + "," + (scale >= 0 ? scale : 5) + ")";
		case Types.CHAR:
		case Types.NCHAR:
			// Unlike varchar, char has no default, so the length is used exactly as given.
			return "char(" + length + ")";
		case Types.DATE:
			return "date";
		case Types.TIME:
			return "time";
		case Types.TIMESTAMP:
			return "timestamp";
		case Types.BLOB:
			return "blob";
		case Types.LONGVARBINARY:
			return "image";
		case Types.CLOB:
		case Types.NCLOB:
			return "clob";
		case Types.BINARY:
			return "binary";
		case Types.VARBINARY:
			return "varbinary";
		case Types.LONGNVARCHAR:
		case Types.LONGVARCHAR:
			return "text";
		}
		return null;
	}

	/**
	 * Tries the inherited conversion first. Only if that throws does it retry Date, Timestamp and
	 * Calendar targets through rs.getDate.
	 */
	@Override
	protected Object getValue0(ResultSet rs, int index, Type gType, PersistenceManager manager) throws PersistenceException {

		try {
			return super.getValue0(rs, index, gType, manager);
		} catch (Exception e) {
			try {
				Class<?> type = BeanUtils.toClass(gType);
				if (type == Date.class) {
					return rs.getDate(index);
				} else if (type == Timestamp.class) {
					// A Timestamp built this way carries only what getDate returned, not a
					// separate time-of-day read.
					return new Timestamp(rs.getDate(index).getTime());
				} else if (type == Calendar.class) {
					Calendar c = Calendar.getInstance();
					c.setTime(rs.getDate(index));
					return c;
				}
			} catch (Exception ex) {

			}
			// Reached for every other target type, and for date types whose fallback failed.
			PersistenceManager.handleException(e);
			return null;
		}
	}

	@Override
	public boolean isSupportBooleanResult() {
		return false;
	}

	@Override
	public boolean isSupportSequence() {
		return true;
	}

	/**
	 * Single values are selected from the one-row dual table.
	 */
	@Override
	public String getValueSql(String sql) {
		return "select " + sql + " from dual";
	}

	/**
	 * Object names and type names are upper-cased before the lookup. Without a schema, only the
	 * current user's objects are searched; with one, the schema becomes the OWNER filter.
	 */
	@Override
	public boolean isObjectExists(String catalog, String sechma, String name, ObjectType type, Connection connection) throws PersistenceException {
		if (sechma == null) {
			return getValueWithSql(
					getExistsSql("from USER_OBJECTS where OBJECT_NAME=? and OBJECT_TYPE=?"),
					boolean.class, connection, name
							.toUpperCase(), type.toString().toUpperCase()).booleanValue();
		}
		return getValueWithSql(
				getExistsSql("from DBA_OBJECTS where OBJECT_NAME=? and OBJECT_TYPE=? and OWNER=?"),
				boolean.class, connection, name.toUpperCase(), type.toString()
						.toUpperCase(), sechma.toUpperCase()).booleanValue();

	}

	@Override
	public boolean isSupportIdentity() {
		return true;
	}

	/**
	 * Fetches nextval and creates the sequence on the first use. On creation, the method returns
	 * the initial value 1, and the sequence starts at 2, so the next call continues without
	 * repeating 1.
	 */
	@Override
	public long getSequence(String catalog, String schmea, String name, int length, int cache, Session session)
			throws PersistenceException {
		long value = 1;
		SQLQuery sqlQuery = session.getSQLQuery(true);
		if (schmea != null) {
			// A schema, when given, qualifies the sequence name as schema.name.
			name = schmea + "." + name;
		}
		try {
			value = sqlQuery.queryFirst("select " + name + ".nextval from dual", Long.class);
		} catch (PersistenceSQLException ex) {
			// Only this error code leads to creation; every other SQL error is rethrown unchanged.
			if (ex.getErrorCode() == -2207) {// 序列不存在
				long max;
				if (length > 0) {
					// The maximum is the largest number with length digits, e.g. length 6 gives
					// 10^6-1 = 999999; a non-positive length allows up to Long.MAX_VALUE.
					max = (long) Math.pow(10, length) - 1;
				} else {
					max = Long.MAX_VALUE;
				}
				// With cycle, the sequence wraps back to minvalue 1 after reaching max instead of
				// failing.
				sqlQuery.execute("create sequence " + name + " increment by 1 start with 2 maxvalue " + max
						+ " minvalue 1 cache " + cache + " cycle");
			} else {
				throw ex;
			}
		}
		return value;
	}

	/**
	 * Appends a limit clause to the rendered select. For example, start "20" and count "10" give
	 * "... limit 20,10", while a null or "0" start gives just "limit 10".
	 */
	@Override
	public String createLimitSql(SelectSqlStruct struct, String start, String count, String end, boolean subQuery) {
		StringBuilder buffer = new StringBuilder(struct.toString());
		buffer.append(" limit ");
		if (start != null && !"0".equals(start)) {
			buffer.append(start).append(",");
		}
		buffer.append(count);
		return buffer.toString();
	}

	/**
	 * The schema is taken to be the connection's user name, as reported by the JDBC metadata.
	 */
	@Override
	public String getSchema(Connection connection) throws PersistenceException {
		try {
			return connection.getMetaData().getUserName();
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Row locking appends for update to the select text.
	 */
	@Override
	public String getRowLockSql(SelectSqlStruct struct) {
		return struct.getSql() + " for update";
	}

	/**
	 * Converts a Java-style pattern into Dameng to_char format codes, but only when the whole
	 * string matches DATEFORMATPATTERN. The replacements run in order and the result is
	 * lower-cased last. For example, yyyy-MM-dd HH:mm:ss becomes yyyy-MM-dd hh24:mi:ss after the
	 * HH and mm steps, then yyyy-mm-dd hh24:mi:ss after lower-casing.
	 */
	@Override
	public String changeDateFormat(String format) {
		if (DATEFORMATPATTERN.matcher(format).matches()) {
			return format.replaceAll("hh", "hh12").replaceAll("HH", "hh24").replaceAll("S", "ff3").replaceAll("mm", "mi").replaceAll("a", "am").replaceAll("E", "day").replaceAll("MMM", "mon").toLowerCase();
		}
		return null;
	}

	@Override
	public String createDateFormatSql(String dateSql, String format) {
		// The format is inserted between single quotes as given, so it must already be in native
		// form, such as the output of changeDateFormat.
		return "to_char(" + dateSql + ",'" + format + "')";
	}

	/**
	 * Month, day, hour, minute and second parts are returned as numbers. Month and day use
	 * extract; hour, minute and second use to_number over to_char. Every other part is formatted
	 * as text through to_char.
	 */
	@Override
	public String createDatePartFormatSql(String dateSql, String part) {
		if ("M".equals(part)) {
			return "extract(month from " + dateSql + ")";
		}
		if ("d".equals(part)) {
			return "extract(day from " + dateSql + ")";
		}
		if ("H".equals(part)) {
			return "to_number(to_char(" + dateSql + ",'hh24'))";
		}
		if ("h".equals(part)) {
			return "to_number(to_char(" + dateSql + ",'hh'))";
		}
		if ("m".equals(part)) {
			return "to_number(to_char(" + dateSql + ",'mi'))";
		}
		if ("s".equals(part)) {
			return "to_number(to_char(" + dateSql + ",'ss'))";
		}

		// Multi-letter or text parts are mapped to native format codes. Anything not listed, such
		// as yyyy, passes through and is only lower-cased.
		if ("hh".equals(part)) {
			part = "hh";
		} else if ("HH".equals(part)) {
			part = "hh24";
		} else if ("S".equals(part)) {
			part = "ff3";
		} else if ("mm".equals(part)) {
			part = "mi";
		} else if ("E".equals(part)) {
			part = "day";
		} else if ("MMM".equals(part)) {
			part = "mon";
		} else if ("a".equals(part)) {
			part = "am";
		}
		return "to_char(" + dateSql + ",'" + part.toLowerCase() + "')";
	}

	/**
	 * Rebuilds unique constraints from unique indexes. Each result row is one index column, and
	 * rows with the same INDEX_NAME are gathered into one UniqueConstraint.
	 */
	@Override
	protected void getUniqueKeys(TableInfo tableInfo, Connection connection) throws Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			if (tableInfo.getSchema() == null) {
				stmt = connection.prepareStatement(
						"select c.INDEX_NAME,c.COLUMN_NAME from USER_IND_COLUMNS c join USER_INDEXES i  on c.INDEX_NAME=i.INDEX_NAME where i.TABLE_NAME=? and i.UNIQUENESS='UNIQUE'");
				// In the USER_ branch, the full table name is bound. In the DBA_ branch, the
				// schema and the simple name are bound separately.
				stmt.setString(1, tableInfo.getTableName().toUpperCase());
			} else {
				stmt = connection.prepareStatement(
						"select c.INDEX_NAME,c.COLUMN_NAME from DBA_IND_COLUMNS c join DBA_INDEXES i  on c.INDEX_NAME=i.INDEX_NAME and c.INDEX_OWNER=i.OWNER where i.TABLE_OWNER=? and i.TABLE_NAME=? and i.UNIQUENESS='UNIQUE'");
				stmt.setString(1, tableInfo.getSchema().toUpperCase());
				stmt.setString(2, tableInfo.getSimpleName().toUpperCase());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				String name = rs.getString("INDEX_NAME");
				if (name == null || name.length() == 0) {
					continue;
				}
				boolean primaryKey = false;
				UniqueConstraint uniqueKey = null;
				// Looks for a constraint already on tableInfo with this index name. A primary key
				// means the index backs it and is skipped. An existing unique constraint receives
				// the column. With no match, a new constraint is created.
				for (Constraint constraint : tableInfo.getConstraints()) {
					if (!constraint.getName().equals(name)) {
						continue;
					}
					if (constraint instanceof PrimaryKeyConstraint) {
						primaryKey = true;
						break;
					} else if (constraint instanceof UniqueConstraint) {
						uniqueKey = (UniqueConstraint) constraint;
						break;
					}
				}
				if (primaryKey) {
					continue;
				}
				if (uniqueKey == null) {
					// The new constraint is added to tableInfo before its column, so later rows
					// for the same index find it in the loop above.
					tableInfo.addConstraint(uniqueKey = new UniqueConstraint(name));
				}
				uniqueKey.addColumn(rs.getString("COLUMN_NAME"));
			}
		} finally {
			IOUtils.close(rs, stmt);
		}
	}

	/**
	 * Collects plain indexes, skipping any index whose name equals a constraint already on
	 * tableInfo. The exclusion therefore depends on constraints, including those from
	 * getUniqueKeys, being loaded first.
	 */
	@Override
	protected void getIndexs(TableInfo tableInfo, Connection connection) throws Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			if (tableInfo.getSchema() == null) {
				stmt = connection.prepareStatement(
						"select i.INDEX_NAME,COLUMN_NAME,UNIQUENESS from USER_IND_COLUMNS c join USER_INDEXES i on c.INDEX_NAME=i.INDEX_NAME and c.TABLE_NAME=i.TABLE_NAME where i.TABLE_NAME=? and i.TABLE_OWNER=? order by COLUMN_POSITION");
				stmt.setString(1, tableInfo.getTableName().toUpperCase());
				// Without a schema, the owner filter uses the connection's user name exactly as
				// the metadata reports it, without upper-casing.
				stmt.setString(2, connection.getMetaData().getUserName());
			} else {
				stmt = connection.prepareStatement(
						"select i.INDEX_NAME,COLUMN_NAME,UNIQUENESS from DBA_IND_COLUMNS c join DBA_INDEXES i on c.INDEX_NAME=i.INDEX_NAME and c.TABLE_NAME=i.TABLE_NAME and c.TABLE_OWNER=i.TABLE_OWNER where i.TABLE_OWNER=? and i.TABLE_NAME=? order by COLUMN_POSITION");
				stmt.setString(1, tableInfo.getSchema().toUpperCase());
				stmt.setString(2, tableInfo.getSimpleName().toUpperCase());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				String name = rs.getString("INDEX_NAME");
				if (name == null || name.length() == 0) {
					continue;
				}
				boolean isConstraint = false;
				for (Constraint constraint : tableInfo.getConstraints()) {
					if (constraint.getName().equals(name)) {
						isConstraint = true;
						break;
					}
				}
				if (isConstraint) {
					continue;
				}
				// Rows from different indexes may interleave, so the index is looked up by name
				// rather than assumed to be the previous one.
				IndexInfo indexInfo = null;
				for (IndexInfo indexInfo1 : tableInfo.getIndexs()) {
					if (indexInfo1.getName().equals(name)) {
						indexInfo = indexInfo1;
						break;
					}
				}
				if (indexInfo == null) {
					// Uniqueness is read from the first row seen for each index only.
					tableInfo.addIndex(indexInfo = new IndexInfo(name).setUnique("UNIQUE".equals(rs.getString("UNIQUENESS"))));
				}
				indexInfo.addColumn(rs.getString("COLUMN_NAME"));
			}
		} finally {
			IOUtils.close(rs, stmt);
		}
	}

	/**
	 * Keeps the inherited column definition and adds the identity keyword after it for identity
	 * columns.
	 */
	@Override
	protected void getColumnDefinition(ColumnInfo column, TableInfo tableInfo, StringBuilder buffer,
			List<String> tableDefinitions) throws PersistenceException {
		super.getColumnDefinition(column, tableInfo, buffer, tableDefinitions);
		if (column.isIdentity()) {
			buffer.append(" identity");
		}
	}

	@Override
	protected String getConstraintDefinition(Constraint constraint, TableInfo tableInfo, List<String> tableDefinitions)
			throws PersistenceException {

		// Check constraints are rendered here as constraint name check(condition). All other
		// constraint kinds use the inherited definition.
		if (constraint instanceof CheckConstraint) {
			CheckConstraint check = (CheckConstraint) constraint;
			StringBuilder buffer = new StringBuilder();
			buffer.append("constraint ").append(constraint.getName()).append(" check");
			buffer.append("(");
			try {
				// Asks for the condition translated through this dialect. If that fails, the raw
				// stored condition is used unchanged.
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

	/**
	 * Qualifies the index name with the schema, or, only when there is no schema, with the
	 * catalog; both are never applied together.
	 */
	@Override
	public String getIndexDefinition(IndexInfo indexInfo, TableInfo tableInfo) {
		String name = indexInfo.getName();
		if (tableInfo.getSchema() != null) {
			name = tableInfo.getSchema() + "." + name;
		} else if (tableInfo.getCatalog() != null) {
			name = tableInfo.getCatalog() + "." + name;
		}
		return super.getIndexDefinition(indexInfo, tableInfo, name);
	}

	@Override
	public String getAddTableCommentsSql(TableInfo tableInfo) {
		// Single quotes in the comment are doubled so the text stays one SQL string literal; for
		// example, it's becomes 'it''s'.
		return "comment on table " + tableInfo.getTableName() + " is '"
				+ tableInfo.getComments().replaceAll("'", "''") + "'";
	}

	@Override
	public String getAddColumnCommentsSql(ColumnInfo columnInfo, TableInfo tableInfo) {
		return "comment on column " + tableInfo.getTableName() + "." + columnInfo.getColumnName() + " is '"
				+ columnInfo.getComments().replaceAll("'", "''") + "'";
	}

	@Override
	public String getModifyColumnSql(String catalog, String schema, String tableName, String column, String dataType) {
		if (schema != null) {
			tableName = schema + '.' + tableName;
		}
		if (catalog != null) {
			tableName = catalog + '.' + tableName;
		}
		return "alter table " + tableName + " modify " + column + " " + dataType;
	}

	/**
	 * First tries a direct alter table ... modify. The temporary-column approach runs when the
	 * direct statement fails with one of the three error codes listed. It also runs when no direct
	 * SQL was produced. Any other SQL error is wrapped and thrown.
	 */
	@Override
	public void modifyColumn(String catalog, String schema, String tableName, String column, String dataType,
			Connection connection) throws PersistenceException {
		Statement stmt = null;
		String sql = null;
		try {
			stmt = connection.createStatement();
			sql = getModifyColumnSql(catalog, schema, tableName, column, dataType);
			boolean b = false;
			if (sql != null) {
				try {
					stmt.execute(sql);
					// b is set only after execute returns, so a tolerated error leaves it false
					// and triggers the fallback.
					b = true;
				} catch (SQLException e) {
					if (e.getErrorCode() != 1439 && e.getErrorCode() != 1440 && e.getErrorCode() != 22858) {
						throw new PersistenceSQLException("alter column failed", sql, e);
					}
				}
			}
			if (!b) {
				modifyColumnWithTempColumn(catalog, schema, tableName, column, dataType, stmt);
			}
		} catch (SQLException e) {
			// sql may still be null here if creating the statement itself failed.
			throw new PersistenceSQLException("alter column failed", sql, e);
		} finally {
			IOUtils.close(stmt);
		}
	}

	@Override
	public String getDropConstraintSql(String catalog, String schema, String tableName, String constraint) {
		// Constraints are dropped with cascade appended to the inherited statement.
		return super.getDropConstraintSql(catalog, schema, tableName, constraint) + " cascade";
	}

	/**
	 * Caps generated object names at 30 characters.
	 */
	@Override
	protected int getMaxObjectNameLength() {
		return 30;
	}

	/**
	 * Every cascade type is supported except setDefault and restrict.
	 */
	@Override
	protected boolean isSupportCascade(CascadeType cascadeType) {
		return cascadeType != CascadeType.setDefault && cascadeType != CascadeType.restrict;
	}

	/**
	 * Temporary tables keep their rows across commits ("on commit preserve rows") until the
	 * session ends or the table is dropped.
	 */
	@Override
	public String createTempTable(Session session, TableInfo tableInfo, boolean global) throws PersistenceException {
		return createTempTable(session.getConnection(), tableInfo.getTableName(),
				getTempTableDefinitionPart(tableInfo) + "on commit preserve rows", global);
	}

	/**
	 * A null tableName means a name is generated, and this affects retries. On the error code
	 * checked below, a caller-supplied name is returned as if the table were created. A generated
	 * name is discarded and the method recurses with a fresh one until it succeeds or hits another
	 * error.
	 */
	private String createTempTable(Connection connection, String tableName, String definition, boolean global)
			throws PersistenceException {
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
			stmt = connection.createStatement();
			stmt.executeUpdate(sql = "create " + (global ? "global" : "global") + " temporary table " + tableName
					+ definition);
		} catch (SQLException e) {
			if (stmt != null && e.getErrorCode() == -2124) {
				if (nameExists) {
					return tableName;
				}
				return createTempTable(connection, null, definition, global);
			}
			// The SQL text is attached to the exception only when it had already been built.
			throw sql == null ? new PersistenceException(e) : new PersistenceSQLException(sql, e);
		} finally {
			IOUtils.close(stmt);
		}
		return tableName;
	}

	@Override
	public void dropTempTable(Session session, String tableName) throws PersistenceException {
		SQLQuery query = session.getSQLQuery();
		// The table is truncated before being dropped, in that order, through the session's SQL
		// query.
		query.execute("truncate table " + tableName);
		query.execute("drop table " + tableName);
	}

	@Override
	protected String createFullTextSearchSql(String column, TextQueryExpression expression) {
		return "contains(" + column + ",'" + getFullTextSearchWord(expression) + "')>0";
	}

	/**
	 * Renders the expression tree recursively. A not uses only its second operand, and an or joins
	 * its operands without brackets. An and brackets any or operand, and when its right side is a
	 * not it joins with a space instead of and. For example, and(or(a,b), not(c)) becomes (a or b)
	 * not (c).
	 */
	private String getFullTextSearchWord(TextQueryExpression expression) {
		if (expression instanceof TextQueryOperation) {
			TextQueryOperation queryOperation = (TextQueryOperation) expression;
			QueryOperator operator = queryOperation.getOperator();
			if (operator == QueryOperator.not) {
				return "not (" + getFullTextSearchWord(queryOperation.getExpression2()) + ")";
			} else if (operator == QueryOperator.or) {
				return getFullTextSearchWord(queryOperation.getExpression1()) + " or "
						+ getFullTextSearchWord(queryOperation.getExpression2()) + "";
			} else {
				String s1 = getFullTextSearchWord(queryOperation.getExpression1());
				if (queryOperation.getExpression1() instanceof TextQueryOperation
						&& ((TextQueryOperation) queryOperation.getExpression1()).getOperator() == QueryOperator.or) {
					s1 = "(" + s1 + ")";
				}
				String s2 = getFullTextSearchWord(queryOperation.getExpression2());
				if (queryOperation.getExpression2() instanceof TextQueryOperation
						&& ((TextQueryOperation) queryOperation.getExpression2()).getOperator() == QueryOperator.or) {
					s2 = "(" + s2 + ")";
				}
				if (queryOperation.getExpression2() instanceof TextQueryOperation
						&& ((TextQueryOperation) queryOperation.getExpression2()).getOperator() == QueryOperator.not) {
					return s1 + " " + s2;
				} else {
					return s1 + " and " + s2;
				}
			}
		} else if (expression instanceof WordExpression) {
			// Quotes inside words and phrases are doubled because the whole query sits in a
			// single-quoted literal.
			return ((WordExpression) expression).getWord().replaceAll("'", "''");
		} else {
			// Any expression that is neither an operation nor a word is cast to StringExpression
			// and quoted as a phrase.
			return "\"" + ((StringExpression) expression).getText().replaceAll("'", "''") + "\"";
		}
	}

	/**
	 * Wraps a word in double quotes unless it already starts and ends with one, so repeated calls
	 * do not double-wrap.
	 */
	@Override
	public String transferKeyWord(String word) throws PersistenceException {
		if (word.startsWith("\"") && word.endsWith("\"")) {
			return word;
		} else {
			return "\"" + word + "\"";
		}
	}

	/**
	 * Reverses transferKeyWord by dropping one surrounding pair of double quotes, if present.
	 */
	@Override
	public String clearKeyWordWrap(String word) throws PersistenceException {
		if (word.startsWith("\"") && word.endsWith("\"")) {
			return word.substring(1, word.length() - 1);
		} else {
			return word;
		}
	}

	/**
	 * Adds words beyond the inherited set that this dialect treats as keywords, so identifiers
	 * with these names get quoted.
	 */
	@Override
	protected void initKeywords(Collection<String> keywords, PersistenceManager manager, Connection connection)
			throws PersistenceException {
		super.initKeywords(keywords, manager, connection);
		keywords.add("id");
		keywords.add("name");
		keywords.add("object");
		keywords.add("admin");
		keywords.add("interval");
		keywords.add("exception");
		keywords.add("record");
		keywords.add("link");
		keywords.add("read");
		keywords.add("distributed");
		keywords.add("limit");
		keywords.add("domain");
		keywords.add("usage");
		keywords.add("audit");
		keywords.add("os");
		keywords.add("list");
	}

	@Override
	public boolean isSupportPartition() {
		return true;
	}

	@Override
	public boolean isRequirePartitionColumnInKeys() {
		return true;
	}

	/**
	 * Builds partition by type(columns), adds partitions n when a count is set, then an optional
	 * subpartition clause. When subpartitions are listed explicitly they become a template.
	 * Explicit primary partitions come last.
	 */
	@Override
	public String getPartitionDefinition(PartitionByInfo partitionBy, TableInfo tableInfo,
			List<String> tableDefinitions) {

		StringBuilder buffer = new StringBuilder();
		buffer.append("partition by ");
		buffer.append(partitionBy.getType().name().toLowerCase());

		buffer.append("(");
		StringUtils.concat(partitionBy.getColumns(), ",", buffer);
		buffer.append(")");

		if (partitionBy.getPartitionsCount() > 0) {
			buffer.append(" partitions ").append(partitionBy.getPartitionsCount());
		}

		buffer.append("\r\n");

		PartitionByInfo subPartitionBy = partitionBy.getSubPartitionBy();
		if (subPartitionBy != null) {

			buffer.append("subpartition by ");
			buffer.append(subPartitionBy.getType().name().toLowerCase());

			buffer.append("(");
			StringUtils.concat(subPartitionBy.getColumns(), ",", buffer);
			buffer.append(")");
			if (subPartitionBy.getPartitionsCount() > 0) {
				buffer.append(" subpartitions ").append(subPartitionBy.getPartitionsCount());
			}

			buffer.append("\r\n");
			// 子分区是手动定义
			List<PartitionInfo> partitions = subPartitionBy.getPartitions();
			if (partitions != null && partitions.size() > 0) {
				// Listed subpartitions on the subpartition definition are emitted once as a
				// template shared by every partition.
				buffer.append("subpartition template\r\n");
				getPartitionsDefinition(partitions, subPartitionBy, buffer, true);
			}

		}
		// 主分区是手动定义
		List<PartitionInfo> partitions = partitionBy.getPartitions();
		if (partitions != null && partitions.size() > 0) {
			getPartitionsDefinition(partitions, partitionBy, buffer, false);
		}

		return buffer.toString();
	}

	/**
	 * Writes a bracketed, comma-separated list of partition or subpartition entries and recurses
	 * into each partition's own subpartitions. A nameless entry is named p plus its 1-based
	 * position, e.g. p3 for the third.
	 */
	protected void getPartitionsDefinition(List<PartitionInfo> partitions, PartitionByInfo partitionBy,
			StringBuilder buffer, boolean subPartition) {

		PartitionByInfo subPartitionBy = partitionBy.getSubPartitionBy();
		buffer.append("(");
		int size = partitions.size();
		for (int i = 0; i < size; i++) {
			PartitionInfo partition = partitions.get(i);
			if (i > 0) {
				buffer.append(",");
			}
			buffer.append("\r\n");
			if (subPartition) {
				buffer.append("subpartition ");
			} else {
				buffer.append("partition ");
			}
			String name = partition.getName();
			if (StringUtils.isEmpty(name)) {
				name = "p" + (i + 1);
			}
			buffer.append(name);
			switch (partitionBy.getType()) {
				case LIST:

					buffer.append(" values(");
					String[] values = partition.getValues();
					if (values == null || values.length == 0) {
						// A list partition without values is written as values(default).
						buffer.append("default");
					} else {
						StringUtils.concat(values, ",", buffer);
					}
					buffer.append(")");
					break;
				case RANGE:
					buffer.append(" values less than (");
					String[] lessThan = partition.getLessThan();
					if (lessThan == null || lessThan.length == 0) {

						// A range partition without bounds gets one maxvalue per partition column;
						// for example, two columns give values less than (maxvalue,maxvalue).
						int columnsCount = partitionBy.getColumns().length;
						for (int j = 0; j < columnsCount; j++) {
							if (j > 0) {
								buffer.append(",");
							}
							buffer.append("maxvalue");
						}

					} else {
						StringUtils.concat(lessThan, ",", buffer);
					}
					buffer.append(")");
					break;
				// Hash and other types write only the partition name, with no values clause.
				default:
					break;
			}
			if (subPartitionBy != null) {
				List<PartitionInfo> subPartitions = partition.getSubPartitions();
				if (subPartitions != null && subPartitions.size() > 0) {
					getPartitionsDefinition(subPartitions, subPartitionBy, buffer, true);
				}
			}
		}
		buffer.append(")");
	}

	/**
	 * Reconstructs the table's partitioning from the catalog in up to four queries. The first
	 * reads the types and counts. The others read the partition columns, the subpartition columns
	 * when present, and the individual partitions. If the first query finds no row, tableInfo is
	 * left unpartitioned.
	 */
	@Override
	protected void getPartitions(TableInfo tableInfo, Connection connection) throws Exception {
		String schema = tableInfo.getSchema();
		String tableName = tableInfo.getTableName();
		// 主分区
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String partitionType = null;
		String subPartitionType = null;
		// Both counts stay -1 when no row is found.
		int partitionsCount = -1;// hash分区分区数量
		int subPartitionsCount = -1;// hash子分区分区数量
		try {
			if (StringUtils.isEmpty(schema)) {
				pstmt = connection.prepareStatement(
						"select PARTITIONING_TYPE,SUBPARTITIONING_TYPE,PARTITION_COUNT,"
								+ "DEF_SUBPARTITION_COUNT from USER_PART_TABLES where TABLE_NAME=?");
				pstmt.setString(1, tableName);
			} else {
				pstmt = connection.prepareStatement(
						"select PARTITIONING_TYPE,SUBPARTITIONING_TYPE,PARTITION_COUNT,"
								+ "DEF_SUBPARTITION_COUNT from DBA_PART_TABLES where OWNER=? and TABLE_NAME=?");
				pstmt.setString(1, schema);
				pstmt.setString(2, tableName);
			}
			rs = pstmt.executeQuery();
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
			// valueOf requires the catalog's type string to match a PartitionType constant name
			// exactly, or it throws.
			partitionBy.setType(PartitionType.valueOf(partitionType));
			List<String> columns = new ArrayList<String>();
			PartitionByInfo subPartitionBy = null;
			// 主分区列
			try {
				if (StringUtils.isEmpty(schema)) {
					pstmt = connection.prepareStatement(
							"select COLUMN_NAME from USER_PART_KEY_COLUMNS where NAME=? order by COLUMN_POSITION");
					pstmt.setString(1, tableName);
				} else {
					pstmt = connection.prepareStatement(
							"select COLUMN_NAME from DBA_PART_KEY_COLUMNS where OWNER=? and NAME=? order by COLUMN_POSITION");
					pstmt.setString(1, schema);
					pstmt.setString(2, tableName);
				}
				rs = pstmt.executeQuery();
				while (rs.next()) {
					columns.add(rs.getString(1));
				}
			} finally {
				IOUtils.close(rs, pstmt);
			}
			partitionBy.setColumns(columns.toArray(new String[columns.size()]));

			// NONE marks a table without subpartitions.
			if (!"NONE".equals(subPartitionType)) {// 有子分区
				subPartitionBy = new PartitionByInfo();
				subPartitionBy.setType(PartitionType.valueOf(subPartitionType));

				// 子分区列
				List<String> subPartitionColumns = new ArrayList<String>();
				try {
					if (StringUtils.isEmpty(schema)) {
						pstmt = connection.prepareStatement(
								"select COLUMN_NAME from USER_SUBPART_KEY_COLUMNS where NAME=? order by COLUMN_POSITION");
						pstmt.setString(1, tableName);
					} else {
						pstmt = connection.prepareStatement(
								"select COLUMN_NAME from DBA_SUBPART_KEY_COLUMNS where OWNER=? and NAME=? order by COLUMN_POSITION");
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

			// hash分区查出了分区个数，直接按个数排列
			if ("HASH".equals(partitionType) && partitionsCount > 20) {
				partitionBy.setPartitionsCount(partitionsCount);
			} else {
				// 其他分区，获取分区定义语句
				try {
					if (StringUtils.isEmpty(schema)) {
						pstmt = connection.prepareStatement(
								"select PARTITION_NAME,HIGH_VALUE from USER_TAB_PARTITIONS where TABLE_NAME=? order by PARTITION_POSITION");
						pstmt.setString(1, tableName);
					} else {
						pstmt = connection.prepareStatement(
								"select PARTITION_NAME,HIGH_VALUE from DBA_TAB_PARTITIONS where OWNER=? and TABLE_NAME=? order by PARTITION_POSITION");
						pstmt.setString(1, schema);
						pstmt.setString(2, tableName);
					}
					rs = pstmt.executeQuery();
					while (rs.next()) {
						PartitionInfo partition = new PartitionInfo();
						partition.setName(rs.getString(1));
						// Hash partitions have no bounds, so only list and range partitions read
						// HIGH_VALUE.
						if (!"HASH".equals(partitionType)) {
							String high_value = rs.getString(2);
							// An empty or MAXVALUE bound leaves values unset;
							// getPartitionsDefinition then writes default or maxvalue back.
							if (!StringUtils.isEmpty(high_value) && !"MAXVALUE".equals(high_value)) {

								// The bound is split on commas, so a bound whose own text contains
								// commas is split into several values.
								String[] values = high_value.split(",");
								if ("LIST".equals(partitionType)) {
									partition.setValues(values);
								} else {
									partition.setLessThan(values);
								}
							}
						}
						partitionBy.addPartition(partition);
					}
				} finally {
					IOUtils.close(rs, pstmt);
				}
			}

			// The subpartition count is kept only for hash subpartitions and only when it is greater
			// than 1.
			if (subPartitionBy != null && subPartitionsCount > 1 && "HASH".equals(subPartitionType)) {
				subPartitionBy.setPartitionsCount(subPartitionsCount);
			}

			tableInfo.setPartition(partitionBy);
		}

	}

	/**
	 * Returns null without building SQL if a trigger with this name already exists. Otherwise it
	 * returns a row-level after-delete trigger that copies the deleted key, plus the partition
	 * column when given, into deleteTableName. The copy happens only when that key is not already
	 * recorded there.
	 */
	@Override
	public String createDeleteTriggerSql(String tableName, String deleteTableName, String keyColumn, String triggerName,
			String partitionColumn, PersistenceManager manager) throws PersistenceException {
		ConnectionProvider connectionProvider = null;
		try {
			connectionProvider = manager.getConnectionProvider();
			// The existence check runs against the current user's objects only, because catalog
			// and schema are passed as null.
			if (isObjectExists(null, null, triggerName, ObjectType.trigger, connectionProvider.getConnection())) {
				return null;
			}
			StringBuilder builder = new StringBuilder();
			builder.append("create trigger ").append(triggerName).append("\n");
			builder.append("  after delete on ").append(tableName).append("  \n");
			builder.append("  for each row\n");
			builder.append("declare\n");
			builder.append("begin\n");

			builder.append("insert into ").append(deleteTableName).append("(").append(keyColumn);
			if (!StringUtils.isEmpty(partitionColumn)) {
				builder.append(",").append(partitionColumn);
			}
			builder.append(") select :old.").append(keyColumn);
			if (!StringUtils.isEmpty(partitionColumn)) {
				builder.append(",:old.").append(partitionColumn);
			}
			builder.append(" from dual where :old.").append(keyColumn).append(" not in (select ").append(keyColumn)
					.append(" from ").append(deleteTableName).append(");\n");
			builder.append("end ").append(triggerName).append(";\n");
			return builder.toString();
		} catch (Exception e) {
			// On failure the exception goes to handleException, and null is returned if that call
			// returns.
			PersistenceManager.handleException(e);
			return null;
		} finally {
			// The provider is closed even after an early return, and any error from closing is
			// ignored.
			if (connectionProvider != null) {
				try {
					connectionProvider.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Builds a row-level before-update trigger that sets columnName to sysdate unless the update
	 * itself assigns that column. Like the delete trigger, it returns null when a trigger with
	 * this name already exists.
	 */
	@Override
	public String createUpdateTimeTriggerSql(String tableName, String columnName, String triggerName,
			PersistenceManager manager) throws PersistenceException {
		ConnectionProvider connectionProvider = null;
		try {
			connectionProvider = manager.getConnectionProvider();
			if (isObjectExists(null, null, triggerName, ObjectType.trigger, connectionProvider.getConnection())) {
				return null;
			}
			StringBuilder builder = new StringBuilder();
			builder.append("create trigger ").append(triggerName).append("\n");
			builder.append("  before update on ").append(tableName).append("  \n");
			builder.append("  for each row\n");
			builder.append("declare\n");
			builder.append("begin\n");
			builder.append(" if not updating('").append(columnName).append("') then\n");
			builder.append("  :new.").append(columnName).append(":=sysdate;\n");
			builder.append("end if;\n");
			builder.append("end ").append(triggerName).append(";\n");
			return builder.toString();
		} catch (Exception e) {
			PersistenceManager.handleException(e);
			return null;
		} finally {
			if (connectionProvider != null) {
				try {
					connectionProvider.close();
				} catch (Throwable e) {
				}
			}
		}
	}
}
