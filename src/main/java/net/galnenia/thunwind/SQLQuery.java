/*
 * Runs SQL for one RealSession: list, single-row and paged queries, updates and deletes built from
 * maps, inserts, row locks and stored-procedure calls, and maps result rows onto maps,
 * collections, arrays, simple values or beans. Each method that takes statement text first
 * resolves a query name through QueryContainer and may run the template processor. The text then
 * either goes to the manager's parser (when nativeSql is false) or is used as is. Named arguments
 * become bound parameters through ParameterizedSql, and the dialect fills the statement on the
 * session connection. Row conversion runs through toList and toObject, which compute type
 * information once per result set via createTypeInfos and reuse it for every row. The varargs
 * overloads turn their arguments into a map with CollectionUtils.asMap and delegate to the
 * map-based forms.
 */
package net.galnenia.thunwind;

import java.lang.reflect.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.ListMap;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.QueryResult;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.sql.RealSqlExpression;
import net.galnenia.thunwind.sql.SqlMakeContext;
import net.galnenia.thunwind.sql.SqlQueryExpression;
import net.galnenia.thunwind.sql.ValueSqlExpression;
import net.galnenia.thunwind.templet.QueryTemplateProcessor;
import net.galnenia.thunwind.util.NativeSqlInfo;
import net.galnenia.thunwind.util.ParameterizedSql;
import net.galnenia.thunwind.util.ProcedureMeta;

/**
 * 会话SQL操作
 * 
 */
public class SQLQuery {
	/**
	 * Shared by every instance; it starts true and is cleared for good if the template processor
	 * fails to initialise, after which every statement skips templating.
	 */
	private static boolean useTemplate = true;
	static {
		// Catching Throwable keeps a failed template setup, including linkage errors, from
		// breaking class loading; queries then run untemplated.
		try {
			QueryTemplateProcessor.init();
		} catch (Throwable e) {
			useTemplate = false;
		}
	}

	/**
	 * Source of the connection, dialect, manager, query pack and object factory for every
	 * operation here.
	 */
	private RealSession session;
	/**
	 * When true, statement text reaches the database without the manager's parsing; it also
	 * selects how column names are quoted in the table-based update.
	 */
	private boolean nativeSql;

	/**
	 * Package-private; the session and the native flag are fixed for the lifetime of the instance.
	 */
	SQLQuery(RealSession session, boolean nativeSql) {
		this.session = session;
		this.nativeSql = nativeSql;
	}

	/**
	 * 执行查询
	 * 
	 * @param sql        查询语句，可以是SQL语句、SQL脚本节点（PersistenceManager已解析）或查询名
	 * @param returnType 返回类型
	 * @param args       查询参数
	 * @return 返回结果集
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> query(String sql, Class<T> returnType, Map args) throws PersistenceException {
		// A query name is looked up in the session's pack; other text is taken as the statement
		// itself.
		sql = QueryContainer.getQuery(sql, session.getPack());
		// Templating and parameter binding run only when there are arguments, so a null or empty
		// map leaves the text untouched.
		boolean hasArgs = args != null && !args.isEmpty();
		if (hasArgs && useTemplate)
			sql = QueryTemplateProcessor.process(sql, args);

		SqlMakeContext context = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			if (!nativeSql) {
				PersistenceManager manager = session.getManager();

				// Only value-producing expressions are accepted; anything else is rejected before
				// a connection is touched.
				RealSqlExpression expression = manager.parseSql(sql);
				if (!(expression instanceof ValueSqlExpression))
					throw new PersistenceException("not a query statement:" + sql);

				// The context is kept so the finally block can clear it. A value expression that
				// is not a full query is passed to the dialect's getValueSql to get a statement
				// that can be executed.
				sql = expression.getSql(context = new SqlMakeContext(args, session));
				if (!(expression instanceof SqlQueryExpression))
					sql = manager.getDialect().getValueSql(sql);
			}

			List parameters = null;
			// parameters stays null without arguments, so fillStatement is skipped and the
			// statement runs with no bindings.
			if (hasArgs) {
				parameters = new ArrayList();
				sql = ParameterizedSql.getNativeSql(sql, args, parameters, session.getDialect());
			}

			// This method opens the session connection itself and closes it in finally, so it
			// works without a connection already open.
			session.openConnection();
			pstmt = session.getConnection().prepareStatement(sql);
			if (parameters != null)
				session.getDialect().fillStatement(pstmt, parameters, session.getManager());
			rs = pstmt.executeQuery();
			// The whole result set is converted here, before the finally block closes it.
			return toList(returnType, rs);
		} catch (SQLException e) {
			// sql holds the last form of the statement, so the exception reports what was actually
			// sent.
			throw new PersistenceSQLException(sql, e);
		} finally {
			// Result set and statement close first. Failures while closing the connection or
			// clearing the context are swallowed, so they cannot replace an exception already in
			// flight.
			IOUtils.close(rs, pstmt);
			try {
				session.closeConnection();
			} catch (Throwable e) {
			}
			if (context != null)
				try {
					context.clear();
				} catch (Throwable e) {
				}
		}
	}

	/**
	 * 执行分页查询
	 * 
	 * @param sql        查询语句，可以是SQL语句、SQL脚本节点（PersistenceManager已解析）或查询名
	 * @param pageSize   页码大小
	 * @param pageNo     页码
	 * @param returnType 返回类型
	 * @param args       查询参数
	 * @return 返回结果集
	 * @see net.galnenia.commons.util.QueryResult
	 */
	@SuppressWarnings("unchecked")
	public <T> QueryResult<T> query(String sql, int pageSize, int pageNo, Class<T> returnType, Map args)
			throws PersistenceException {
		// Unlike the list query, templating here runs even when args is null or empty.
		sql = QueryContainer.getQuery(sql, session.getPack());
		if (useTemplate)
			sql = QueryTemplateProcessor.process(sql, args);

		SqlMakeContext context = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			NativeSqlInfo nativeSqlInfo;
			// Both branches yield a NativeSqlInfo, which produces the count statement, the page
			// statement and the row-lock statement from the same source.
			if (nativeSql) {
				nativeSqlInfo = NativeSqlInfo.get(sql, session.getDialect());
			} else {
				PersistenceManager manager = session.getManager();
				RealSqlExpression expression = manager.parseSql(sql);

				// Paging needs a full query expression; a plain value expression is rejected here,
				// unlike in the list query.
				if (!(expression instanceof SqlQueryExpression))
					throw new PersistenceException("not a query statement:" + sql);

				// A parse failure gets the source text attached before it is rethrown, so the
				// error names the failing query.
				try {
					nativeSqlInfo = ((SqlQueryExpression) expression).getNativeSql(context = new SqlMakeContext(args, session));
				} catch (QueryParseException e) {
					e.setQuery(sql);
					throw e;
				}
			}

			// The record count is fetched first because it decides whether a page query runs at
			// all.
			List countParameters = new ArrayList();
			String countSql = nativeSqlInfo.getCountSql(args, countParameters);

			// This method uses the session connection as it is, without opening or closing it.
			Connection connection = session.getConnection();

			// Kept so the fallback path can rebuild the full unpaged statement; sql itself now
			// tracks the statement being run, for error reports.
			String originalSql = sql;
			sql = countSql;
			pstmt = connection.prepareStatement(countSql);
			if (countParameters != null)
				session.getDialect().fillStatement(pstmt, countParameters, session.getManager());
			rs = pstmt.executeQuery();
			// A count query returns one row, read here as an int from column 1.
			rs.next();
			int recordCount = rs.getInt(1);

			// The count resources are closed and nulled, so the finally block will not close them
			// twice and can hold the page statement instead.
			IOUtils.close(rs, pstmt);
			pstmt = null;
			rs = null;

			// Zero-based offset of the page. Example: pageSize 10 and pageNo 3 give start 20; with
			// 25 records end is 30 and count is 25 - 20 = 5, while with 40 records count stays 10.
			// A start beyond the record count returns an empty page that still reports the total.
			int start = (pageNo - 1) * pageSize;
			if (start > recordCount)
				return new QueryResult<T>(new ArrayList<T>(0), pageSize, pageNo, recordCount);

			int end = pageNo * pageSize;
			int count = end > recordCount ? recordCount - start : pageSize;

			List parameters = new ArrayList();
			// A null from getSql means the dialect offers no paging SQL, and the rows before the
			// page must be skipped by hand.
			String pageSql = nativeSqlInfo.getSql(args, parameters, start, count);
			if (pageSql != null) {
				sql = pageSql;
				pstmt = connection.prepareStatement(pageSql);
				if (parameters != null)
					session.getDialect().fillStatement(pstmt, parameters, session.getManager());
				rs = pstmt.executeQuery();
				return new QueryResult<T>(toList(returnType, rs), pageSize, pageNo, recordCount);
			} else {
				// no paging sql from the dialect, move through the full result to the page
				start = start + 1;
				// start and end become one-based row numbers for ResultSet positioning. With start
				// 20 and end 30 the page covers rows 21 through 30, and end stays exclusive.
				end = end + 1;
				List<T> list = new ArrayList<T>(pageNo);

				// A page that starts after the last record is left empty without running the full
				// query.
				if (start <= recordCount) {
					// For parsed SQL the source is parsed again and rendered with the context
					// created earlier, so both renderings use the same arguments.
					String fullSql = nativeSql ? originalSql : session.getManager().parseSql(originalSql).getSql(context);
					parameters = new ArrayList();
					if (args != null && !args.isEmpty())
						fullSql = ParameterizedSql.getNativeSql(fullSql, args, parameters, session.getDialect());
					// A scrollable result can jump straight to the first row of the page;
					// otherwise every row before it is read one by one.
					boolean scroll = session.getDialect().isSupportScrollResult();
					if (scroll) {
						sql = fullSql;
						pstmt = connection.prepareStatement(fullSql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
					} else {
						sql = fullSql;
						pstmt = connection.prepareStatement(fullSql);
					}
					if (parameters != null)
						session.getDialect().fillStatement(pstmt, parameters, session.getManager());
					rs = pstmt.executeQuery();

					boolean found = false;
					if (scroll) {
						// absolute(start) returns false when that row does not exist, which leaves
						// found false and the list empty.
						found = rs.absolute(start);
					} else {
						// Calling next start times lands on row start, for example 21 calls for
						// row 21; the loop stops early if the result runs out.
						for (int i = 0; i < start; i++) {
							if (!(found = rs.next()))
								break;
						}
					}

					if (found) {
						ResultSetMetaData meta = rs.getMetaData();
						// Same rule as toList: with no type and more than one column, rows become
						// maps.
						if (returnType == null && meta.getColumnCount() > 1)
							returnType = (Class<T>) Map.class;

						// Type info is computed once and reused for every row of the page.
						Object typeInfos = createTypeInfos(returnType, meta, session.getDialect());
						// The first row of the page is already current, so each pass converts a
						// row before advancing. At most end - start rows are taken, and fewer if
						// next reports the end.
						for (int i = start; i < end; i++) {
							list.add(toObject(returnType, rs, meta, typeInfos));
							if (!rs.next())
								break;
						}
					}
				}
				return new QueryResult<T>(list, pageSize, pageNo, recordCount);
			}
		} catch (SQLException e) {
			throw new PersistenceSQLException(sql, e);
		} finally {
			// Only statement resources are closed; this path leaves the connection open.
			IOUtils.close(rs, pstmt);
			if (context != null)
				try {
					context.clear();
				} catch (Throwable e) {
				}
		}
	}

	/**
	 * 执行查询(取第一个)
	 * 
	 * @param sql        查询语句，可以是SQL语句、SQL节点或查询名
	 * @param returnType 返回类型
	 * @param args       查询参数
	 * @return 返回结果集
	 */
	public <T> T queryFirst(String sql, Class<T> returnType, Map args) throws PersistenceException {
		sql = QueryContainer.getQuery(sql, session.getPack());
		boolean hasArgs = args != null && !args.isEmpty();
		if (hasArgs && useTemplate)
			sql = QueryTemplateProcessor.process(sql, args);

		SqlMakeContext context = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			if (!nativeSql) {
				PersistenceManager manager = session.getManager();
				RealSqlExpression expression = manager.parseSql(sql);
				if (!(expression instanceof ValueSqlExpression))
					throw new PersistenceException("not a query statement:" + sql);

				sql = expression.getSql(context = new SqlMakeContext(args, session));
				if (!(expression instanceof SqlQueryExpression))
					sql = manager.getDialect().getValueSql(sql);
			} else { // nativeSql
				// Native text is trimmed so that the prefix check sees the first word. For
				// example, "exists t where a = 1" becomes getExistsSql("from t where a = 1"): the
				// seven characters of "exists " are dropped and "from " is added in front.
				sql = sql.trim();
				// handle "exists ..." statements
				if (sql.toLowerCase().startsWith("exists "))
					sql = session.getDialect().getExistsSql("from " + sql.substring(7));
			}

			List parameters = null;
			if (hasArgs) {
				parameters = new ArrayList();
				sql = ParameterizedSql.getNativeSql(sql, args, parameters, session.getDialect());
			}

			session.openConnection();
			pstmt = session.getConnection().prepareStatement(sql);
			if (parameters != null)
				session.getDialect().fillStatement(pstmt, parameters, session.getManager());
			rs = pstmt.executeQuery();
			// Only the first row is converted and an empty result gives null; toObject switches to
			// Map when no type is given and there are several columns.
			return rs.next() ? toObject(returnType, rs) : null;
		} catch (SQLException e) {
			throw new PersistenceSQLException(sql, e);
		} finally {
			IOUtils.close(rs, pstmt);
			try {
				session.closeConnection();
			} catch (Throwable e) {
			}
			if (context != null) {
				try {
					context.clear();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * 根据提供的SQL语句返回的单行查询结果填充到对象内，结果集有多行时只取第一行
	 * 
	 * @param sql  查询语句，可以是SQL语句、SQL节点或查询名
	 * @param obj  填充对象
	 * @param args 查询参数
	 */
	public void queryFirstToObject(String sql, Object obj, Map args) throws PersistenceException {
		sql = QueryContainer.getQuery(sql, session.getPack());
		boolean hasArgs = args != null && !args.isEmpty();
		if (hasArgs && useTemplate)
			sql = QueryTemplateProcessor.process(sql, args);

		SqlMakeContext context = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			if (!nativeSql) {
				PersistenceManager manager = session.getManager();
				RealSqlExpression expression = manager.parseSql(sql);
				// Here the parsed expression must be a full query, so a plain value expression
				// that queryFirst would accept is rejected.
				if (!(expression instanceof SqlQueryExpression))
					throw new PersistenceException("not a query statement:" + sql);

				sql = expression.getSql(context = new SqlMakeContext(args, session));
			} else { // nativeSql
				sql = sql.trim();
				// handle "exists ..." statements
				if (sql.toLowerCase().startsWith("exists "))
					sql = session.getDialect().getExistsSql("from " + sql.substring(7));
			}

			List parameters = null;
			if (hasArgs) {
				parameters = new ArrayList();
				sql = ParameterizedSql.getNativeSql(sql, args, parameters, session.getDialect());
			}
			// The connection is used as the session holds it; this method neither opens nor closes
			// it.
			pstmt = session.getConnection().prepareStatement(sql);
			if (parameters != null)
				session.getDialect().fillStatement(pstmt, parameters, session.getManager());

			rs = pstmt.executeQuery();
			// With no row, the target object is left unchanged.
			if (rs.next())
				fillObject(obj, rs);
		} catch (SQLException e) {
			throw new PersistenceSQLException(sql, e);
		} finally {
			IOUtils.close(rs, pstmt);
			if (context != null) {
				try {
					context.clear();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * 判断结果是否存在，根据提供的查询名和参数返回数据库中的的存在性
	 * 
	 * @param sql        查询语句，可以是SQL语句、SQL节点或查询名
	 * @param args       查询参数
	 * @return 是否存在
	 */
	public boolean exists(String sql, Map args) throws PersistenceException {
		// Relies on queryFirst converting the first column of the first row to Boolean.
		return queryFirst(sql, Boolean.class, args);
	}

	/**
	 * 判断结果是否存在
	 * 
	 * @param sql        查询语句，可以是SQL语句、SQL节点或查询名
	 * @param args       查询参数
	 * @return 是否存在
	 */
	public boolean exists(String sql, Object... args) throws PersistenceException {
		// The array reaches the varargs queryFirst, which turns it into a map before running the
		// map-based form.
		return queryFirst(sql, Boolean.class, args);
	}

	/**
	 * 更新操作，根据提供的操作语句和参数，返回更新的记录数
	 * 
	 * @param sql        查询语句，可以是SQL语句、SQL节点或查询名
	 * @param args       查询参数
	 * @return 更新的记录数
	 */
	public int update(String sql, Map args) throws PersistenceException {
		sql = QueryContainer.getQuery(sql, session.getPack());
		boolean hasArgs = args != null && !args.isEmpty();
		if (hasArgs && useTemplate)
			sql = QueryTemplateProcessor.process(sql, args);

		SqlMakeContext context = null;
		PreparedStatement pstmt = null;
		try {
			if (!nativeSql) {
				PersistenceManager manager = session.getManager();

				RealSqlExpression expression = manager.parseSql(sql);
				// Value-producing expressions are refused; update accepts only statements that
				// change data.
				if (expression instanceof ValueSqlExpression)
					throw new PersistenceException("cannot update with a query statement:" + sql);

				// A null rendering means the expression produced nothing to run; this is reported
				// as zero rows without touching the database.
				sql = expression.getSql(context = new SqlMakeContext(args, session));
				if (sql == null)
					return 0;
			}

			List parameters = null;
			if (hasArgs) {
				parameters = new ArrayList();
				sql = ParameterizedSql.getNativeSql(sql, args, parameters, session.getDialect());
			}

			pstmt = session.getConnection().prepareStatement(sql);

			if (parameters != null)
				session.getDialect().fillStatement(pstmt, parameters, session.getManager());
			// Returns the JDBC update count of the single statement.
			return pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new PersistenceSQLException(sql, e);
		} finally {
			IOUtils.close(pstmt);
			if (context != null)
				try {
					context.clear();
				} catch (Throwable e) {
				}
		}
	}

	/**
	 * 执行SQL语句
	 * 
	 * @param sql 执行的SQL语句
	 */
	public int execute(String sql) throws PersistenceException {
		// The text runs directly on a plain Statement, with no query lookup, templating, parsing
		// or parameter binding.
		Connection connection = session.getConnection();
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			return stmt.executeUpdate(sql);
		} catch (SQLException e) {
			throw new PersistenceSQLException(sql, e);
		} finally {
			IOUtils.close(stmt);
		}
	}

	/**
	 * 插入语句，插入指定表和字段的数据（字段值为null时，忽略该字段）
	 * 
	 * @param table  数据库表名
	 * @param values 数据
	 * @exception PersistenceException 发生错误时抛出异常
	 */
	public void insert(String table, Map<String, Object> values) throws PersistenceException {
		Connection connection = session.getConnection();

		// The column list and the value list are built in step, so the nth column matches the nth
		// value.
		StringBuilder sql = new StringBuilder("insert into ").append(table).append("(");
		StringBuilder valueSql = new StringBuilder();
		Object value;
		List valueList = new ArrayList(values.size());
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			value = entry.getValue();
			// Null entries are left out, so the column is not named in the insert.
			if (value == null)
				continue;

			// A comma is needed only after something has been written; valueSql grows for every
			// entry kept, so its length serves as the flag.
			if (valueSql.length() > 0) {
				sql.append(",");
				valueSql.append(",");
			}

			// Column names are wrapped by the dialect, so reserved words can be used as column
			// names.
			sql.append(session.getDialect().warpKeyWord(entry.getKey(), session.getManager()));
			// Three value kinds: a database system value is written as the dialect's SQL for it, a
			// SysValue null marker becomes a literal null, and anything else becomes a ? bound
			// from valueList in order. Example: {a: 1, b: null, c: null marker} gives columns a,c
			// with values ?,null and one bound value.
			if (value instanceof SysValue.DatabaseValue)
				valueSql.append(session.getDialect().getSysValue(((SysValue.DatabaseValue) value).getName()));
			else if (SysValue.isNull(value))
				valueSql.append("null");
			else {
				valueSql.append("?");
				valueList.add(value);
			}

		}
		sql.append(")values(").append(valueSql).append(")");

		PreparedStatement pstmt = null;
		try {
			pstmt = connection.prepareStatement(sql.toString());
			if (valueList != null)
				session.getDialect().fillStatement(pstmt, valueList, session.getManager());
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new PersistenceSQLException(sql.toString(), e);
		} finally {
			IOUtils.close(pstmt);
		}

	}

	/**
	 * 更新，将Map更新至指定表数据中。<br/>
	 * table 数据库表名<br/>
	 * values 主数据<br/>
	 * keys 条件数据<br/>
	 * 其中：<br/>
	 * &nbsp;&nbsp;values中值为null的字段不更新<br/>
	 * &nbsp;&nbsp;keys作为更新条件<br/>
	 * 
	 * @param table  更新数据库表名
	 * @param values 待更新数据
	 * @param keys   验证关键字
	 * @return 更新的数据库记录数，为0表示找不到该数据
	 */
	public int update(String table, Map<String, ?> values, Map<String, ?> keys) throws PersistenceException {
		// A null condition makes the keys map serve as the where clause.
		return update(table, null, values, keys);
	}

	/**
	 * 更新，将Map更新至指定表数据中。<br/>
	 * table 数据库表名<br/>
	 * condition 条件语句<br/>
	 * values 主数据<br/>
	 * args 条件数据<br/>
	 * 其中：<br/>
	 * &nbsp;&nbsp;values中值为null的字段不更新<br/>
	 * &nbsp;&nbsp;condition为null时，args作为更新条件<br/>
	 * 
	 * @param table     更新数据库表名
	 * @param condition 条件语句
	 * @param values    待更新数据
	 * @param args      条件参数
	 * @return 更新的数据库记录数，为0表示找不到该数据
	 */
	public int update(String table, String condition, Map<String, ?> values, Map<String, ?> args) throws PersistenceException {
		Map parameters;

		// With no condition, the where clause is the single named parameter condition$, whose
		// value is the whole args map; the column values sit in the same map under their own
		// names.
		if (condition == null) {
			condition = ":condition$";
			parameters = new HashMap();
			parameters.put("condition$", args);
			parameters.putAll(values);
		} else {
			// With a condition, its parameters and the column values share one read-only view. On
			// a name present in both maps the column value wins, and a null args map means values
			// alone is used.
			parameters = args == null ? values : new CollectionUtils.SimpleMap() {
				public boolean isEmpty() {
					return values.isEmpty() && args.isEmpty();
				}

				public boolean containsKey(Object key) {
					return values.containsKey(key) || args.containsKey(key);
				}

				public Object get(Object key) {
					if (values.containsKey(key))
						return values.get(key);
					else
						return args.get(key);
				}

				// The map-based update only reads this view, so writes are refused.
				public Object put(String key, Object value) {
					throw new UnsupportedOperationException("Method not implemented.");
				}
			};
		}

		StringBuilder sql = new StringBuilder("update ").append(table).append(" set ");
		Object value;
		boolean hasValue = false;
		String key;
		for (Map.Entry<String, ?> entry : values.entrySet()) {
			value = entry.getValue();
			// Null values are skipped, so those columns keep their current contents.
			if (value == null)
				continue;
			if (hasValue)
				sql.append(",");
			else
				hasValue = true;
			key = entry.getKey();
			// Non-native SQL wraps the column in backquotes for the manager's parser, while native
			// SQL lets the dialect wrap the name.
			if (!nativeSql)
				sql.append("`");
			if (nativeSql)
				sql.append(session.getDialect().warpKeyWord(key, session.getManager()));
			else
				sql.append(key);
			if (!nativeSql)
				sql.append("`");

			sql.append("=");
			// Ordinary values become named parameters :key, so the column name doubles as the
			// parameter name and must be found in parameters. Example: values {name: "x"} yields
			// set `name`=:name in parsed mode.
			if (value instanceof SysValue.DatabaseValue)
				sql.append(session.getDialect().getSysValue(((SysValue.DatabaseValue) value).getName()));
			else if (SysValue.isNull(value))
				sql.append("null");
			else
				sql.append(":").append(key);
		}

		// The condition is appended unchanged; the whole text then goes through the map-based
		// update, which handles lookup, templating, parsing and binding.
		sql.append(" where ").append(condition);

		return update(sql.toString(), parameters);
	}

	/**
	 * 插入或更新，将Map插入或更新至指定表数据中。 先按关键字更新，未更新到数据时插入
	 * 
	 * @param table  更新数据库表名
	 * @param values 待更新数据
	 * @param keys   验证关键字
	 * @return 是否为更新，插入时返回false
	 */
	public boolean insertOrUpdate(String table, Map<String, ?> values, Map<String, ?> keys) throws PersistenceException {
		// Zero updated rows triggers an insert of values and keys together. Keys are put last, so
		// for a name present in both maps the key's value is used.
		if (update(table, values, keys) == 0) {
			Map<String, Object> allValues = new HashMap();
			allValues.putAll(values);
			allValues.putAll(keys);

			insert(table, allValues);
			return false;
		}
		return true;
	}

	/**
	 * 删除数据
	 * 
	 * @param table     更新数据库表名
	 * @param condition 删除条件
	 * @return 删除的记录数, 0表示对应数据不存在
	 */
	public int delete(String table, String condition, Map args) throws PersistenceException {
		Map parameters;
		// Same null-condition convention as the table update: the args map becomes the value of
		// condition$.
		if (condition == null) {
			condition = ":condition$";
			parameters = Collections.singletonMap("condition$", args);
		} else
			parameters = args;
		// Goes through the map-based update, so a parsed delete gets the same lookup, templating
		// and value-expression check.
		return update("delete from " + table + " where " + condition, parameters);
	}

	/**
	 * 删除数据
	 * 
	 * @param table     更新数据库表名
	 * @param condition 删除条件
	 * @return 删除的记录数, 0表示对应数据不存在
	 */
	public int delete(String table, String condition, Object... args) throws PersistenceException {
		Map argMap = CollectionUtils.asMap(1, args);
		return delete(table, condition, argMap);
	}

	/**
	 * 调用存储过程<br/>
	 * 
	 * @param method 调用的存储过程
	 * @param args   指定存储过程入参对应的值，不用填写存储过程参数名
	 * @return 如果有返回值，则以参数方式自动适配返回；不是数据集调用时返回第一个OUT参数的值；数据集调用时以List返回
	 * @exception PersistenceSQLException 调用出现异常时，如：返回类型不适配、数据库错误等
	 */
	public <T> T call(String method, Class<?> returnType, boolean cursor, Object... args) throws PersistenceException {
		// The session supplies the procedure's parameter metadata and the call statement text.
		ProcedureMeta meta = session.getProcedureMeta(method);
		String sql = meta.getCallSql();

		ResultSet rs = null;
		CallableStatement cstmt = null;
		try {
			try {
				cstmt = session.getConnection().prepareCall(sql);

				Dialect dialect = session.getDialect();
				int index = 0;
				Object value;
				// Arguments are consumed in order by IN parameters that have a non-empty name. OUT
				// parameters are registered at their own index, so an INOUT parameter both takes
				// an argument and is registered.
				for (ProcedureMeta.Parameter parameter : meta.getParamerters()) {
					if (parameter.isIn() && !StringUtils.isEmpty(parameter.getName())) {
						// Too few arguments raises an error that names the procedure and every IN
						// parameter, for example "missing parameter b when calling p(a,b)".
						if (args.length <= index) {
							StringBuilder buffer = new StringBuilder("missing parameter ").append(parameter.getName()).append(" when calling ").append(method)
									.append("(");
							boolean hasName = false;
							for (ProcedureMeta.Parameter parameter2 : meta.getParamerters()) {
								if (parameter2.isIn()) {
									if (hasName)
										buffer.append(",");
									else
										hasName = true;
									buffer.append(parameter2.getName());
								}
							}
							buffer.append(")");
							throw new PersistenceException(buffer.toString());
						}

						value = args[index++];
						// A null argument becomes setNull only for a pure IN parameter; for an
						// INOUT parameter nothing is bound and only the OUT registration below
						// applies.
						if (value != null)
							dialect.fillStatement(cstmt, parameter.getIndex(), value, session.getManager());
						else if (!parameter.isOut()) {
							cstmt.setNull(parameter.getIndex(), parameter.getType());
						}
					}
					if (parameter.isOut())
						cstmt.registerOutParameter(parameter.getIndex(), parameter.getType());
				}

				// If the first result is a result set, cursor chooses between a list of all rows
				// and the first row alone, both converted with the same row rules as queries.
				if (cstmt.execute() && (rs = cstmt.getResultSet()) != null) // first return is a result set
					return cursor ? (T) toList(returnType, rs) : (T) toObject(returnType, rs);
				else { // first return not a result
					if (cursor) { // cursor result
						// For a cursor call without a direct result set, the first OUT parameter
						// with no type class is read as a ResultSet and converted to a list; if
						// there is none, null is returned.
						for (ProcedureMeta.Parameter parameter : meta.getOutParameters()) {
							if (parameter.isOut() && parameter.getTypeClass() == null) {
								rs = (ResultSet) dialect.getValue(cstmt, parameter.getIndex(), ResultSet.class, session.getManager());
								return (T) toList(returnType, rs);
							}
						}
						return null;
					}

					List<ProcedureMeta.Parameter> outParameters = meta.getOutParameters();
					if (outParameters.size() == 0)
						return null;

					// With no return type, a single OUT parameter is returned as its own value,
					// typed by its type class, while several OUT parameters go into a map.
					if (returnType == null) {
						if (outParameters.size() == 1) {
							ProcedureMeta.Parameter parameter = outParameters.get(0);
							return (T) dialect.getValue(cstmt, parameter.getIndex(), parameter.getTypeClass(), session.getManager()); // not
																																		// a
																																		// return
																																		// type,
																																		// use
																																		// parameter
																																		// type
																																		// as
																																		// return
																																		// type
						}
						returnType = Map.class;
					}
					if (returnType == void.class)
						return null;

					// A map result holds every OUT parameter under its name.
					if (returnType == Map.class) { // map result
						Map<String, Object> result = new CollectionUtils.IgnoreIdentityCaseMap();
						for (ProcedureMeta.Parameter parameter : outParameters)
							result.put(parameter.getName(), dialect.getValue(cstmt, parameter.getIndex(), parameter.getTypeClass(), session.getManager()));
						return (T) result;
					} else if (DataConvert.isBaseType(returnType) || char[].class == returnType || byte[].class == returnType
							|| AdvancedEnum.class.isAssignableFrom(returnType)) { // base type result
						// Simple types, char and byte arrays and AdvancedEnum types take only the
						// first OUT parameter.
						ProcedureMeta.Parameter parameter = outParameters.get(0);
						return (T) dialect.getValue(cstmt, parameter.getIndex(), returnType, session.getManager());
					} else if (returnType.isArray()) { // array type result
						// Other arrays get one element per OUT parameter, in order; an Object
						// element type lets each parameter keep its own type class.
						Class elementType = returnType.getComponentType();
						int n = outParameters.size();
						Object array = Array.newInstance(elementType, n);
						index = 0;
						Object element;
						for (ProcedureMeta.Parameter parameter : outParameters) {
							element = dialect.getValue(cstmt, parameter.getIndex(), elementType == Object.class ? parameter.getTypeClass() : elementType,
									session.getManager());
							Array.set(array, index++, element);
						}
						return (T) array;
					} else {
						try {
							// Beans are created by the session and filled from the properties that
							// meta.getProperties lines up with OUT parameters by position; a null
							// property skips that parameter.
							Object result = session.createObject(returnType);
							List<PropertyInfo> properties = meta.getProperties(returnType);
							int n = outParameters.size();
							for (int i = 0; i < n; i++) {
								PropertyInfo property = properties.get(i);
								if (property != null) {
									ProcedureMeta.Parameter parameter = outParameters.get(i);
									property.set(result, dialect.getValue(cstmt, parameter.getIndex(), property.getType(), session.getManager()));
								}
							}
							return (T) result;
						} catch (Exception e) {
							throw new PersistenceException("change callablestatment result to object failed", e);
						}
					}
				}
			} catch (SQLException e) {
				// SQL errors carry the procedure name and the call text.
				throw new PersistenceSQLException("call procedure " + method + " fail", sql, e);
			}
		} finally {
			// rs may be a direct result set or a cursor read from an OUT parameter; either is
			// closed together with the statement.
			IOUtils.close(rs, cstmt);
		}
	}

	/**
	 * 执行查询
	 * 
	 * @param sql        查询语句，可以是SQL语句、SQL脚本节点（PersistenceManager已解析）或查询名
	 * @param returnType 返回类型
	 * @param args        查询参数
	 * @return 返回结果集
	 */
	public <T> List<T> query(String sql, Class<T> returnType, Object... args) throws PersistenceException {
		return query(sql, returnType, CollectionUtils.asMap(1, args));
	}

	/**
	 * 执行查询(不确定返回类型)
	 * 
	 * @param sql  查询语句，可以是SQL语句、SQL脚本节点（PersistenceManager已解析）或查询名
	 * @param args 查询参数
	 * @return 返回结果集
	 */
	public <T> List<T> query(String sql, Object... args) throws PersistenceException {
		// A null type lets conversion return a single column's value per row, or a Map per row
		// when there are several columns.
		return query(sql, null, CollectionUtils.asMap(1, args));
	}

	/**
	 * 执行查询(不确定返回类型)
	 * 
	 * @param sql  查询语句，可以是SQL语句、SQL脚本节点（PersistenceManager已解析）或查询名
	 * @param args 查询参数
	 * @return 返回结果集
	 */
	public <T> List<T> query(String sql, Map args) throws PersistenceException {
		return query(sql, null, args);
	}

	/**
	 * 执行分页查询
	 * 
	 * @param sql        查询语句，可以是SQL语句、SQL节点或查询名
	 * @param pageSize   页码大小
	 * @param pageNo     页码
	 * @param returnType 返回类型
	 * @param args       查询参数
	 * @return 返回结果集
	 */
	public <T> QueryResult<T> query(String sql, int pageSize, int pageNo, Class<T> returnType, Object... args) throws PersistenceException {
		return query(sql, pageSize, pageNo, returnType, CollectionUtils.asMap(1, args));
	}

	/**
	 * 执行分页查询(不确定返回类型)
	 * 
	 * @param sql      查询语句，可以是SQL语句、SQL节点或查询名
	 * @param pageSize 页码大小
	 * @param pageNo   页码
	 * @param args     查询参数
	 * @return 返回结果集
	 */
	public <T> QueryResult<T> query(String sql, int pageSize, int pageNo, Object... args) throws PersistenceException {
		return query(sql, pageSize, pageNo, null, args);
	}

	/**
	 * 执行分页查询(不确定返回类型)
	 * 
	 * @param sql      查询语句，可以是SQL语句、SQL节点或查询名
	 * @param pageSize 页码大小
	 * @param pageNo   页码
	 * @param args     查询参数
	 * @return 返回结果集
	 */
	public <T> QueryResult<T> query(String sql, int pageSize, int pageNo, Map args) throws PersistenceException {
		return query(sql, pageSize, pageNo, null, args);
	}

	/**
	 * 执行查询(取第一个)
	 * 
	 * @param sql        查询语句，可以是SQL语句、SQL节点或查询名
	 * @param returnType 返回类型
	 * @param args       查询参数
	 * @return 返回结果集
	 */
	public <T> T queryFirst(String sql, Class<T> returnType, Object... args) throws PersistenceException {
		return queryFirst(sql, returnType, CollectionUtils.asMap(1, args));
	}

	/**
	 * 执行查询(取第一个,不指定返回类型）
	 * 
	 * @param sql  查询语句，可以是SQL语句、SQL节点或查询名
	 * @param args 查询参数
	 * @return 返回结果集
	 */
	public <T> T queryFirst(String sql, Object... args) throws PersistenceException {
		return queryFirst(sql, null, args);
	}

	/**
	 * 执行查询(取第一个,不指定返回类型）
	 * 
	 * @param sql  查询语句，可以是SQL语句、SQL节点或查询名
	 * @param args 查询参数
	 * @return 返回结果集
	 */
	public <T> T queryFirst(String sql, Map args) throws PersistenceException {
		return queryFirst(sql, null, args);
	}

	/**
	 * 将SQL查询语句查询的第一个返回结果集填充到对象内
	 * 
	 * @param sql  查询语句，可以是SQL语句、SQL节点或查询名
	 * @param obj  填充对象
	 * @param args 查询参数
	 */
	public void queryFirstToObject(String sql, Object obj, Object... args) throws PersistenceException {
		queryFirstToObject(sql, obj, CollectionUtils.asMap(1, args));
	}

	/**
	 * 更新操作，根据提供的操作语句和参数，返回更新的记录数
	 * 
	 * @param sql        查询语句，可以是SQL语句、SQL节点或查询名
	 * @param args       查询参数
	 * @return 更新的记录数
	 */
	public int update(String sql, Object... args) throws PersistenceException {
		return update(sql, CollectionUtils.asMap(1, args));
	}

	/**
	 * 更新，将Map更新至指定表数据中。<br/>
	 * table 数据库表名<br/>
	 * condition 条件语句<br/>
	 * values 主数据<br/>
	 * args 条件参数<br/>
	 * 其中：<br/>
	 * &nbsp;&nbsp;values中值为null的字段不更新<br/>
	 * 
	 * @param table     更新数据库表名
	 * @param condition 条件语句
	 * @param values    待更新数据
	 * @param args      条件参数
	 * @return 更新的数据库记录数
	 */
	public int update(String table, String condition, Map<String, ?> values, Object... args) throws PersistenceException {
		Map argMap = CollectionUtils.asMap(1, args);
		return update(table, condition, values, argMap);
	}

	/**
	 * 是否使用本地的SQL语句查询，所有SQL语句不再作转换
	 * 
	 * @return 是否使用本地SQL
	 */
	public boolean isNativeSql() {
		return nativeSql;
	}

	/**
	 * Fills an existing target from the current row without moving the cursor. A Map gets each
	 * column label mapped to its value, replacing any entry with the same label; a Collection gets
	 * the values appended in column order; any other object has its matching writable properties
	 * set.
	 */
	public void fillObject(Object obj, ResultSet rs) throws PersistenceException {
		try {
			ResultSetMetaData meta = rs.getMetaData();
			Dialect dialect = session.getDialect();
			if (obj instanceof Map) {
				Class[] types = createResultTypes(meta, dialect);
				Map map = (Map) obj;
				int n = meta.getColumnCount();
				for (int i = 1; i <= n; i++) {
					map.put(meta.getColumnLabel(i), dialect.getValue(rs, i, types[i - 1], session.getManager()));
				}
			} else if (obj instanceof Collection) {
				Class[] types = createResultTypes(meta, dialect);
				int n = meta.getColumnCount();
				Collection c = (Collection) obj;
				for (int i = 0; i < n; i++)
					c.add(dialect.getValue(rs, i + 1, types[i], session.getManager()));
			} else {
				List<PropertyInfo> properties = createProperties(obj.getClass(), meta);
				int n = properties.size();
				PropertyInfo property;
				for (int i = 0; i < n; i++) {
					property = properties.get(i);
					if (property != null)
						property.set(obj, dialect.getValue(rs, i + 1, property.getType(), session.getManager()));
				}
			}
		} catch (Exception e) {
			throw new PersistenceException("fill rs to object failed", e);
		}
	}

	/**
	 * Converts the current row. typeInfos must have the shape createTypeInfos gives for the same
	 * type: a Class, a Class array, a property list or null. When it is null, the needed info is
	 * computed from meta for this row only.
	 */
	@SuppressWarnings("unchecked")
	private <T> T toObject(Class<T> type, ResultSet rs, ResultSetMetaData meta, Object typeInfos) throws PersistenceException {
		try {
			if (meta == null)
				meta = rs.getMetaData();
			Dialect dialect = session.getDialect();
			// With no type, only column 1 is read, typed from typeInfos or else from the column's
			// class as the dialect reports it.
			if (type == null) {
				type = (Class<T>) typeInfos;
				if (type == null)
					type = dialect.getColumnClass(meta, 1);
				return (T) dialect.getValue(rs, 1, type, session.getManager());
			} else if (Map.class.isAssignableFrom(type)) {
				Class[] types = (Class[]) typeInfos;
				if (types == null)
					types = createResultTypes(meta, dialect);

				Map map;
				// Exactly Map.class gives a CollectionUtils.IgnoreIdentityCaseMap; any other Map
				// type is instantiated through CollectionUtils.createMap.
				if (type == Map.class)
					map = new CollectionUtils.IgnoreIdentityCaseMap();
				else
					map = CollectionUtils.createMap((Class) type);
				int n = meta.getColumnCount();
				for (int i = 1; i <= n; i++) {
					map.put(meta.getColumnLabel(i), dialect.getValue(rs, i, types[i - 1], session.getManager()));
				}
				return (T) map;
			} else if (Collection.class.isAssignableFrom(type)) {
				Class[] types = (Class[]) typeInfos;
				if (types == null)
					types = createResultTypes(meta, dialect);
				int n = meta.getColumnCount();

				Collection c = CollectionUtils.createCollection(type, n);
				for (int i = 0; i < n; i++)
					c.add(dialect.getValue(rs, i + 1, types[i], session.getManager()));
				return (T) c;
			} else if (DataConvert.isBaseType(type) || byte[].class == type || char[].class == type || AdvancedEnum.class.isAssignableFrom(type))
				return (T) dialect.getValue(rs, 1, type, session.getManager());
			else if (type.isArray()) {
				// Arrays get one element per column. For Object[] each element keeps its column's
				// own class; for other element types, types stays null and every column is
				// converted to the element type.
				Class elementType = type.getComponentType();
				int n = meta.getColumnCount();
				Object array = Array.newInstance(elementType, n);
				Class[] types = (Class[]) typeInfos;
				if (elementType == Object.class && types == null)
					types = createResultTypes(meta, dialect);

				Object element;
				for (int i = 0; i < n; i++) {
					if (types == null)
						element = dialect.getValue(rs, i + 1, elementType, session.getManager());
					else
						element = dialect.getValue(rs, i + 1, types[i], session.getManager());
					Array.set(array, i, element);
				}

				return (T) array;
			} else {
				// Beans are filled by position: entry i of the property list serves column i+1,
				// and null entries skip their column.
				T result = session.createObject(type);
				List<PropertyInfo> properties = (List<PropertyInfo>) typeInfos;
				if (properties == null)
					properties = createProperties(type, meta);
				int n = properties.size();
				PropertyInfo property;
				for (int i = 0; i < n; i++) {
					property = properties.get(i);
					if (property != null)
						property.set(result, dialect.getValue(rs, i + 1, property.getType(), session.getManager()));
				}
				return result;
			}
		} catch (Exception e) {
			throw new PersistenceException("change rs to object failed", e);
		}
	}

	/**
	 * 将当前游标行转为对应类型的对象。 类型不为null时使用类型适配值，否则使用数据库返回类型作为类型适配 支持Map、数组、基本类型、动态类型等
	 * 
	 * @param type 结果类型
	 * @param rs   数据
	 * @return 转换后的对象
	 */
	public <T> T toObject(Class<T> type, ResultSet rs) throws PersistenceException {
		// Single-row conversion that builds no reusable type info; several columns with no type
		// produce a Map.
		ResultSetMetaData meta;
		try {
			meta = rs.getMetaData();
			if (type == null && meta.getColumnCount() > 1)
				type = (Class<T>) Map.class;
		} catch (SQLException e) {
			throw new PersistenceException("change rs to object failed", e);
		}
		return toObject(type, rs, meta, null);
	}

	/**
	 * 将所有行转为对应类型的列表对象。 类型不为null时使用类型适配值，否则使用数据库返回类型作为类型适配， 支持Map、数组、基本类型、动态类型等
	 * 
	 * @param type 结果类型
	 * @param rs   数据
	 * @return 转换后的对象列表
	 */
	public <T> List<T> toList(Class<T> type, ResultSet rs) throws PersistenceException {
		// Type info is built once before the loop and reused for each row; an empty result gives
		// an empty list.
		List<T> list = new ArrayList();
		try {
			ResultSetMetaData meta = rs.getMetaData();
			if (type == null && meta.getColumnCount() > 1)
				type = (Class<T>) Map.class;
			Object typeInfos = createTypeInfos(type, meta, session.getDialect());
			while (rs.next())
				list.add(toObject(type, rs, meta, typeInfos));
			return list;
		} catch (SQLException e) {
			throw new PersistenceException("change rs to object failed", e);
		}
	}

	/**
	 * Precomputes per-column conversion info in the shape toObject expects: column 1's class for
	 * no type; column classes for maps, collections and Object arrays; null for simple types,
	 * enums and other arrays; a property list for beans.
	 */
	private static Object createTypeInfos(Class type, ResultSetMetaData meta, Dialect dialect) throws PersistenceException {
		if (type == null)
			return dialect.getColumnClass(meta, 1);
		else if (type.isArray())
			return type.getComponentType() == Object.class ? createResultTypes(meta, dialect) : null;
		else if (Collection.class.isAssignableFrom(type))
			return createResultTypes(meta, dialect);
		else if (Map.class.isAssignableFrom(type))
			return createResultTypes(meta, dialect);
		else if (DataConvert.isBaseType(type) || AdvancedEnum.class.isAssignableFrom(type))
			return null;
		else
			return createProperties(type, meta);
	}

	/**
	 * Asks the dialect for each column's Java class; index i holds column i+1.
	 */
	private static Class[] createResultTypes(ResultSetMetaData meta, Dialect dialect) throws PersistenceException {
		try {
			int n = meta.getColumnCount();
			Class[] types = new Class[n];
			for (int i = 0; i < n; i++)
				types[i] = dialect.getColumnClass(meta, i + 1);
			return types;
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Matches each column label to a writable bean property, ignoring case, either as the label
	 * stands or with its underscores removed. Example: label USER_NAME matches property userName
	 * through USERNAME. A column with no match gets a null entry, which keeps the list aligned
	 * with the columns.
	 */
	private static List<PropertyInfo> createProperties(Class type, ResultSetMetaData meta) throws PersistenceException {
		try {
			int n = meta.getColumnCount();
			List<PropertyInfo> properties = new ArrayList(n);
			List<PropertyInfo> beanProperties = null;
			try {
				beanProperties = BeanUtils.getProperties(type, null);
			} catch (Exception e) {
				ExceptionUtils.wrapException(e);
			}

			PropertyInfo propertyInfo;
			for (int i = 1; i <= n; i++) {
				String name = meta.getColumnLabel(i).toUpperCase();
				String name1 = name.replaceAll("_", "");
				propertyInfo = null;
				// The first writable match wins; the property list is scanned again for every
				// column.
				for (PropertyInfo beanProperty : beanProperties) {
					String propertyName = beanProperty.getName().toUpperCase();
					if ((propertyName.equals(name) || propertyName.equals(name1)) && beanProperty.isWritable()) {
						propertyInfo = beanProperty;
						break;
					}
				}
				properties.add(propertyInfo);
			}
			return properties;
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * 根据数据库以及表结构信息
	 * 
	 * @param name 表名
	 * @return 返回数据库中指定表的索引信息
	 */
	public List<? extends Map> getTableMetaData(String name) throws PersistenceException {
		// Reads index information for the table from JDBC metadata, using the connection's user
		// name as the schema, with only unique indexes and approximate values allowed; each row
		// becomes a ListMap.
		ResultSet rs = null;
		try {
			Connection connection = session.getConnection();
			DatabaseMetaData databaseMetaData = connection.getMetaData();

			rs = connection.getMetaData().getIndexInfo(null, databaseMetaData.getUserName(), name, true, true);
			return toList(ListMap.class, rs);
		} catch (SQLException e) {
			throw new PersistenceException("get table meta data failed:" + name, e);
		} finally {
			IOUtils.close(rs);
		}
	}

	/**
	 * 锁定指定数据
	 * 
	 * @param sql  查询语句，可以是SQL语句、SQL脚本节点（PersistenceManager已解析）或查询名
	 * @param args 查询参数
	 */
	public void lock(String sql, Map args) throws PersistenceException {
		// Locking is skipped entirely for dialects without transaction support.
		if (!session.getDialect().isSupportTransaction())
			return;

		sql = QueryContainer.getQuery(sql, session.getPack());
		// As in the paged query, templating runs whether or not there are arguments.
		if (useTemplate)
			sql = QueryTemplateProcessor.process(sql, args);

		SqlMakeContext context = null;
		PreparedStatement pstmt = null;
		try {
			NativeSqlInfo nativeSqlInfo;
			if (nativeSql) {
				nativeSqlInfo = NativeSqlInfo.get(sql, session.getDialect());
			} else {
				PersistenceManager manager = session.getManager();
				RealSqlExpression expression = manager.parseSql(sql);

				if (!(expression instanceof SqlQueryExpression))
					throw new PersistenceException("not a query statement:" + sql);

				try {
					nativeSqlInfo = ((SqlQueryExpression) expression).getNativeSql(context = new SqlMakeContext(args, session));
				} catch (QueryParseException e) {
					e.setQuery(sql);
					throw e;
				}
			}

			List parameters = new ArrayList();
			// The dialect may offer no row-lock form for this statement, in which case nothing is
			// run.
			sql = nativeSqlInfo.getRowLockSql(args, parameters);
			if (sql == null)
				return;

			pstmt = session.getConnection().prepareStatement(sql);
			if (parameters != null)
				session.getDialect().fillStatement(pstmt, parameters, session.getManager());
			// The statement runs only for its locking effect; any result it produces is not read.
			pstmt.execute();
		} catch (SQLException e) {
			throw new PersistenceSQLException(sql, e);
		} finally {
			IOUtils.close(pstmt);
			if (context != null)
				try {
					context.clear();
				} catch (Throwable e) {
				}
		}
	}

	/**
	 * 锁定指定数据
	 * 
	 * @param sql  查询语句，可以是SQL语句、SQL脚本节点（PersistenceManager已解析）或查询名
	 * @param args 查询参数
	 */
	public void lock(String sql, Object... args) throws PersistenceException {
		lock(sql, CollectionUtils.asMap(1, args));
	}

}
