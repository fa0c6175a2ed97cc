/*
 * Produces primary-key values, either from a database sequence through the dialect or from a key
 * table with NAME and STARTWITH columns. In table mode, each id name reserves a block of `cache`
 * values in its own transaction and then gives them out from memory until the block is used up. A
 * SynchronizedObjects instance stored on the PersistenceManager supplies the lock for each
 * qualified name. The call that creates it also creates the key table if that table does not
 * exist. initId sets a default name or an identity producer, plus a length from column metadata
 * for String ids. wrapId converts the long result to the requested type.
 */
package net.galnenia.thunwind;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.transaction.Transaction;
import net.galnenia.commons.transaction.TransactionMode;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SynchronizedObjects;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.map.IdGeneratable;
import net.galnenia.thunwind.map.IdInfo;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.ObjectType;
import net.galnenia.thunwind.meta.PrimaryKeyConstraint;
import net.galnenia.thunwind.meta.TableInfo;
import net.galnenia.thunwind.util.NativeSqlInfo;

public class BaseIdGenerator implements IdGenerator {
	/**
	 * Shared instance with the defaults: sequences on, table "SEQUENCES", block size 20.
	 */
	public static final BaseIdGenerator INSTANCE = new BaseIdGenerator();
	
	private static final String SEQUENCES_SYNCHRONIZEDOBJECTS = "sequences_synchronizedObjects";
	
	/**
	 * The block reserved for one name. current is the next value to give out and last is one past
	 * the block's end, so current == last means the block is empty.
	 */
	private static class Cache {
		private long current;
		private long last;

		private Cache(long current, long last) {
			this.current = current;
			this.last = last;
		}
	}
	
	private boolean supportSequence = true;
	private String tableName = "SEQUENCES";

	/**
	 * The number of ids reserved per database round trip, also passed to the dialect when it
	 * fetches a sequence value.
	 */
	private int cache = 20;
	/**
	 * When true, initId checks whether integer id columns are identity columns.
	 */
	private boolean init;
	
	/**
	 * Created lazily while holding this, and keyed by the catalog- and schema-qualified id name.
	 */
	private Map<String, Cache> caches;
	
	public BaseIdGenerator() {
		
	}
	
	public BaseIdGenerator(String tableName, boolean supportSequence, int cache) {
		this.tableName = tableName;
		this.supportSequence = supportSequence;
		this.cache = cache;
	}
	
	public BaseIdGenerator(String tableName, boolean supportSequence) {
		this.tableName = tableName;
		this.supportSequence = supportSequence;
	}
	
	public BaseIdGenerator(String tableName, int cache) {
		this.tableName = tableName;
		this.cache = cache;
	}
	
	public BaseIdGenerator(String tableName) {
		this.tableName = tableName;
	}
	
	public BaseIdGenerator(boolean supportSequence, int cache) {
		this.supportSequence = supportSequence;
		this.cache = cache;
	}
	
	public BaseIdGenerator(boolean supportSequence) {
		this.supportSequence = supportSequence;
	}
	
	public BaseIdGenerator(int cache) {
		this.cache = cache;
	}
	
	public void setSupportSequence(boolean supportSequence) {
		this.supportSequence = supportSequence;
	}
	
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setCache(int cache) {
		this.cache = cache;
	}

	public void setInit(boolean init) {
		this.init = init;
	}

	public <T> T getId(String catalog, String schema, String name, int length, Class<T> c, Session session) throws PersistenceException {
		// Sequences are used only when both this generator and the session's dialect allow them.
		if (supportSequence && session.getDialect().isSupportSequence()) {
			return getIdWithSequence(catalog, schema, name, c, length, session);
		} else {
			return getIdWithTable(catalog, schema, name, c, length, session);
		}
	}

	/**
	 * For String, the decimal value is left-padded with '0' to length, so 42 with length 6 gives
	 * "000042". The int, short and byte casts keep only the low bits, so large values wrap. Any
	 * unlisted type gives null.
	 */
	protected <T> T wrapId(long value, Class<T> c, int length) {
		if (String.class == c) {
			String s = Long.toString(value);
			s = StringUtils.leftPad(s, length, '0');
			return (T)s;
		} else if (long.class == c || Long.class == c) {
			return (T) new Long(value);
		} else if (int.class == c || Integer.class == c) {
			return (T) new Integer((int)value);
		} else if (short.class == c || Short.class == c) {
			return (T) new Short((short)value);
		} else if (byte.class == c || Byte.class == c) {
			return (T) new Byte((byte)value);
		} else if (BigInteger.class == c) {
			return (T) new BigInteger(Long.toString(value));
		} else {
			return null;
		}
	}
	
	protected <T> T getIdWithSequence(String catalog, String schmea, String name, Class<T> c, int length, Session session) throws PersistenceException {
		return wrapId(getIdWithSequence(catalog, schmea, name, length, session), c, length);
	}
	
	protected long getIdWithSequence(String catalog, String schmea, String name, int length, Session session) throws PersistenceException {
		return session.getDialect().getSequence(catalog, schmea, name, length, cache, session);
	}

	/**
	 * The length is not needed to read from the table; it is only used to pad a String result.
	 */
	protected <T> T getIdWithTable(String catalog, String schmea, String name, Class<T> c, int length, Session session) throws PersistenceException {
		return wrapId(getIdWithTable(catalog, schmea, name, session), c, length);
	}
	
	@SuppressWarnings("unchecked")
	protected long getIdWithTable(String catalog, String schema, String name, Session session) throws PersistenceException {
		PersistenceManager manager = session.getManager();
		Dialect dialect = manager.getDialect();
		// The schema and catalog prefixes are applied to this local copy, and all SQL in this call
		// uses this qualified name.
		String tableName = this.tableName;
		if (schema != null) {
			tableName = schema + "." + tableName;
		}
		if (catalog != null) {
			tableName = catalog + "." + tableName;
		}
		SynchronizedObjects<String> synchronizedObjects;
		// Holding the manager lock means only the first caller creates the SynchronizedObjects and
		// checks for the table. The check passes the unqualified table name, with catalog and
		// schema given separately.
		synchronized (manager) {
			synchronizedObjects = (SynchronizedObjects<String>)manager.getExtra(SEQUENCES_SYNCHRONIZEDOBJECTS);
			if (synchronizedObjects == null) {
				synchronizedObjects = new SynchronizedObjects<String>();
				manager.setExtra(SEQUENCES_SYNCHRONIZEDOBJECTS, synchronizedObjects);
				if (!dialect.isObjectExists(catalog, schema, this.tableName, ObjectType.table, session.getConnection())) {
					Transaction transaction = session.startTransaction(TransactionMode.not_supported);
					try {
						TableInfo tableInfo = new TableInfo(tableName, (catalog == null || schema != null));
						tableInfo.addColumn(new ColumnInfo("NAME", Types.VARCHAR, 100, 0));
						tableInfo.addColumn(new ColumnInfo("STARTWITH", Types.INTEGER, 20, 0));
						tableInfo.addConstraint(new PrimaryKeyConstraint("PK_" + tableInfo.getSimpleName(), 
								Collections.singletonList("NAME")));
						tableInfo.create(session.getConnection(), dialect);
					} finally {
						try {
							// A failure to close the DDL transaction is ignored.
							transaction.close();
						} catch (Throwable th) {}
					}
				}
			}
		}

		String s = name;
		if (schema != null) {
			s = schema + "." + s;
		}
		if (catalog != null) {
			s =  catalog + "." + s;
		}
		// Every read and update for this name runs inside the lock object that synchronizedObjects
		// returns for it.
		synchronized (synchronizedObjects.get(s)) {
		
			Cache cache;
			synchronized (this) {
				if (caches == null) {
					caches = new HashMap<String, BaseIdGenerator.Cache>();
				}
				// The in-memory cache is keyed by the qualified name, the same key as the lock.
				cache = caches.get(s);
				if (cache == null) {
					// A new entry starts empty (1, 1), so the first request for a name always
					// reads the table.
					cache = new Cache(1, 1);
					caches.put(s, cache);
				}
			}
			
			// Fast path: give out the next value from the reserved block without touching the
			// database.
			if (cache.current < cache.last) {
				return cache.current++;
			}
	
			String selectSql = "select STARTWITH from " + tableName + " where NAME = ?";
			SQLQuery sqlQuery = session.getSQLQuery(true);
					
			Transaction transaction = session.startTransaction(TransactionMode.required_new);
			try {
				// The select is turned into the dialect's row-lock form inside a new transaction,
				// so the read and the update below form one reservation.
				String sql = NativeSqlInfo.get(selectSql, dialect).getRowLockSql();
				List<Integer> ids = sqlQuery.query(sql, int.class, new Object[] { name });
				// The stored STARTWITH is the next free value. With STARTWITH 41 and cache 20,
				// this call and the next 19 return 41 to 60, and 61 is stored.
				if (!ids.isEmpty()) {
					cache.current = ids.get(0);
					cache.last = (cache.current + this.cache);
					String updateSql = "update " + tableName + " set STARTWITH=? where NAME=?";
					sqlQuery.update(updateSql, cache.last, name);
				} else {
					// For a new name, current is still 1, so ids 1 to cache are given out and
					// cache + 1 is stored, for example 1 to 20 with 21 stored.
					cache.last = (this.cache + 1);
					String insertSql = "insert into " + tableName + "(NAME,STARTWITH) values (?,?)";
					sqlQuery.update(insertSql, name, cache.last);
				}

				transaction.commit();
				// Returns the value, then moves current past it.
				return cache.current++;
			} catch (Throwable e) {
				// Emptying the block makes the next call read the table again instead of giving
				// out values whose reservation was not committed.
				cache.last = cache.current;
				try {
					transaction.rollback();
				} catch (Throwable th) {}
				PersistenceManager.handleException(e);
			} finally {
				try {
					transaction.close();
				} catch (Throwable e) {}
			}
			return 0;
		}
	}
	
	public void initId(String catalog, String schema, String tableName, String column, 
			Class type, IdGeneratable idGeneratable, PersistenceManager manager) throws PersistenceException {
		IdInfo idInfo = idGeneratable.getIdInfo();
		String name = idInfo.getName();
		IdProducer producer = idInfo.getProducer();
		// Defaults are applied only when neither a name nor a producer is configured.
		if (StringUtils.isEmpty(name) && producer == null) {
			// If init is set and the id is an integer identity column, the identity producer is
			// set and the method returns early, skipping the default name and length.
			if (init && DataConvert.isInteger(type)) {
				Dialect dialect = manager.getDialect();
				ConnectionProvider connectionProvider = manager.getConnectionProvider();
				try {
					if (dialect.isIdentity(catalog, schema, tableName, column, connectionProvider.getConnection())) {
						idInfo.setName("identity(auto increment)");
						idInfo.setProducer(IdentityProducer.INSTANCE);
						return;
					}
				} catch (Exception e) {
					PersistenceManager.handleException(e);
				} finally {
					try {
						connectionProvider.close();
					} catch (Throwable th) {
						SystemConfig.error(th);
					}
				}
			}
			
			idInfo.setName(getDefaultIdName(tableName, column));
		}
		// A String id with no length takes its column size. Only CHAR and NCHAR columns report a
		// positive size; otherwise -1 comes back and the length is left unset.
		if (type == String.class && idInfo.getLength() <= 0) {
			int length = getDefaultIdLength(catalog, schema, tableName, column, manager);
			if (length > 0) {
				idInfo.setLength(length);
			}
		}
	}
	
	/**
	 * For example, table ORDERS and column ID give "ORDERS_ID".
	 */
	protected String getDefaultIdName(String table, String column) {
		return table + "_" + column;
	}
	
	protected int getDefaultIdLength(String catalog, String schema, String table, String column, PersistenceManager manager) throws PersistenceException {
		Dialect dialect = manager.getDialect();
		ConnectionProvider connectionProvider = manager.getConnectionProvider();
		ResultSet rs = null;
		try {
			Connection connection = connectionProvider.getConnection();
			// A null catalog or schema falls back to the one the dialect reports for the
			// connection.
			rs = connectionProvider.getConnection().getMetaData().getColumns(catalog == null ? 
					dialect.getCatalog(connection) : catalog,
					schema == null ? dialect.getSchema(connection) : schema, 
					table, column);
			if (rs.next()) {
				int dataType = rs.getInt("DATA_TYPE");
				if (dataType == java.sql.Types.CHAR || dataType == java.sql.Types.NCHAR) {
					return rs.getInt("COLUMN_SIZE");
				}
			}
		} catch (Exception e) {
			PersistenceManager.handleException(e);
		} finally {
			IOUtils.close(rs);
			try {
				// The provider is closed even when the lookup fails, and errors from closing it
				// are logged, not thrown.
				connectionProvider.close();
			} catch (Throwable th) {
				SystemConfig.error(th);
			}
		}
		return -1;
	}
}
