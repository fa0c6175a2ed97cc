/*
 * Caches, per dialect and query text, the derived forms of one select statement: paged,
 * first-page, count and row-locking SQL. Each form is built lazily from the parsed SelectSqlStruct
 * through the dialect and stored as a shared ParameterizedSql, so later calls only bind arguments.
 * The paging forms refer to the named parameters recordStart$, recordCount$ and recordEnd$, which
 * getPageArgs layers over the caller's arguments.
 */
package net.galnenia.thunwind.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.dialect.Dialect;

public class NativeSqlInfo
{
	/**
	 * Two-level cache, dialect then exact SQL text; entries are never removed.
	 */
	private static final Map<Dialect, Map<String, NativeSqlInfo>> sqls = new HashMap<>();

	public static final String START = "recordStart$", END = "recordEnd$", COUNT = "recordCount$";

	private String sql;
	
	private ParameterizedSql firstPageSql, pageSql, countSql;

	private SelectSqlStruct sqlStruct;

	private Dialect dialect;

	private String rowLockString;
	
	private ParameterizedSql rowLockSql;
	
	private NativeSqlInfo(String sql, Dialect dialect)
	{
		this.sql = sql;
		sqlStruct = new SelectSqlStruct(sql);
		this.dialect = dialect;
	}

	public NativeSqlInfo(SelectSqlStruct sqlStruct, Dialect dialect)
	{
		this.sqlStruct = sqlStruct;
		this.dialect = dialect;
	}

	public synchronized ParameterizedSql getFirstPageSql()
	{
		// The first-page form passes no start parameter, only count and end.
		if (firstPageSql == null && dialect.isSupportLimit()) firstPageSql = ParameterizedSql.getParameterizedSql(dialect.createLimitSql(sqlStruct, null, ":" + COUNT, ":" + END, false));
		return firstPageSql;
	}

	public synchronized ParameterizedSql getPageSql()
	{
		if (pageSql == null && dialect.isSupportLimit()) pageSql = ParameterizedSql.getParameterizedSql(dialect.createLimitSql(sqlStruct, ":" + START, ":" + COUNT, ":" + END, false));
		return pageSql;
	}

	public synchronized ParameterizedSql getCountSql()
	{
		if (countSql == null) countSql = ParameterizedSql.getParameterizedSql(sqlStruct.getCountSql());
		return countSql;
	}

	public static NativeSqlInfo get(String sql, Dialect dialect)
	{
		NativeSqlInfo nativeSqlInfo;
		Map<String, NativeSqlInfo> map;
		// The outer lock is held only to find or create the dialect's map. Lookups within one
		// dialect then lock that map, so the same text and dialect always yield one instance.
		synchronized (sqls)
		{
			map = sqls.get(dialect);
			if (map == null) sqls.put(dialect, map = new HashMap<String, NativeSqlInfo>());
		}

		synchronized (map)
		{
			nativeSqlInfo = map.get(sql);
			if (nativeSqlInfo == null) map.put(sql, nativeSqlInfo = new NativeSqlInfo(sql, dialect));
		}

		return nativeSqlInfo;
	}

	public String getCountSql(final Map args, List<Object> parameters) throws PersistenceException
	{
		return getCountSql().getNativeSql(args, parameters, dialect);
	}

	/**
	 * Read-only view that answers the paging keys itself and forwards every other key to args. For
	 * example, start 20 and count 10 give recordStart$ 20, recordCount$ 10 and recordEnd$ 30; args
	 * must be non-null whenever other keys are asked for.
	 */
	public static Map getPageArgs(final Map args, final int start, final int count)
	{
		return new CollectionUtils.SimpleMap()
		{
			@Override
			public boolean isEmpty()
			{
				// Reported as non-empty because the paging keys are always present.
				return false;
			}

			@Override
			public boolean containsKey(Object key)
			{
				return START.equals(key) || END.equals(key) || COUNT.equals(key) || args.containsKey(key);
			}

			@Override
			public Object get(Object key)
			{
				if (COUNT.equals(key)) return count;
				if (START.equals(key)) return start;
				if (END.equals(key)) return start + count;
				return args.get(key);
			}

			@Override
			public Object put(String key, Object value)
			{
				throw new UnsupportedOperationException("Method not implemented.");
			}
		};
	}
	
	public String getSql(Map args, List<Object> parameters, int start, int count) throws PersistenceException
	{
		ParameterizedSql firstPageSql = getFirstPageSql();
		// Null means the dialect cannot limit rows, so no paged SQL exists.
		if (firstPageSql == null) return null;
		// Starts below 1 use the form without a start parameter.
		if (start < 1) return firstPageSql.getNativeSql(getPageArgs(args, start, count), parameters, dialect);
		return getPageSql().getNativeSql(getPageArgs(args, start, count), parameters, dialect);
	}
	
	public String getSql()
	{
		return sql;
	}

	public synchronized String getRowLockSql()
	{
		if (rowLockString == null)
		{
			rowLockString = dialect.getRowLockSql(sqlStruct);
			// Dialects without a row-lock form fall back to the plain query text, which an
			// instance made from a struct has only in the struct.
			if (rowLockString == null) rowLockString = sql != null ? sql : sqlStruct.getSql();
		}
		return rowLockString;
	}

	public synchronized ParameterizedSql getParameterizedRowLockSql()
	{
		if (rowLockSql == null) rowLockSql = ParameterizedSql.getParameterizedSql(getRowLockSql());
		return rowLockSql;
	}

	public synchronized String getRowLockSql(Map args, List<Object> parameters) throws PersistenceException
	{
		return getParameterizedRowLockSql().getNativeSql(args, parameters, dialect);
	}
}
