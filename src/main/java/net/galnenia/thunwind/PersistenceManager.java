/*
 * Acts as the hub for one database configuration: it holds the connection factory, dialect,
 * per-thread session, entity maps, parsed query caches, ID producers, value encoders and
 * field-signature checks. Class-level state is shared by every manager: a registry of dialects by
 * lowercase name, the JDBC data converter list, and the factory that finds managers by name or
 * entity class. Entity lookups by name go through namedEntityMaps and packMap, using the caller's
 * package from getPack to choose among same-named classes. A miss falls back to loading pack.name,
 * then to the registered providers, then to the other managers. SQL is parsed once per text, and
 * OQL once per package and text; the parsed expressions are reused from LRU caches.
 */
package net.galnenia.thunwind;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import net.galnenia.commons.collections.LRU;
import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.log.EmptyLog;
import net.galnenia.commons.log.LightLog;
import net.galnenia.commons.log.Log;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.Enumerated;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.Null;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.ThreadContext;
import net.galnenia.thunwind.connection.DataSourceConnectionFactory;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.fulltext.FullTextEngine;
import net.galnenia.thunwind.fulltext.FullTextIndexGenerator;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.map.DefaultEntityMapParser;
import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.map.EntityMapParser;
import net.galnenia.thunwind.map.FieldSignInfo;
import net.galnenia.thunwind.map.FieldSigner;
import net.galnenia.thunwind.map.MemberMap;
import net.galnenia.thunwind.map.TableNameMapper;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.oql.OqlParseContext;
import net.galnenia.thunwind.oql.OqlParser;
import net.galnenia.thunwind.oql.RealOqlExpression;
import net.galnenia.thunwind.sql.RealSqlExpression;
import net.galnenia.thunwind.sql.SqlParseContext;
import net.galnenia.thunwind.sql.SqlParser;
import net.galnenia.thunwind.util.ProcedureMeta;

public class PersistenceManager {

	/**
	 * An empty table name maps to the type's upper-cased simple name, so class Order with no table
	 * name gives "ORDER"; a non-empty name is returned unchanged.
	 */
	public static final TableNameMapper DEFAULTTABLENAMEMAPPER = (tableName, type, manager) -> StringUtils.isEmpty(tableName) ? type.getSimpleName().toUpperCase() : tableName;

	/**
	 * This is the prefix collection handed to the stack-trace lookup in getPack.
	 */
	private static final Collection<String> PACK = Collections.singleton("net.galnenia");
	/**
	 * Maps a lowercase dialect name to either a Dialect instance or a fully qualified class-name
	 * String; getDialect replaces the String with an instance on first use. Every access after
	 * class initialisation synchronizes on this map.
	 */
	private static final Map<String, Object> dialects;
	/**
	 * Shared by all managers and null until the first converter is added. Readers copy the
	 * reference into a local once and iterate that list.
	 */
	private static List<JdbcDataConverter> dataConverters;
	/**
	 * Filled lazily from SystemConfig by getFactory unless setFactory has put one in first.
	 */
	private static PersistenceManagerFactory factory;
	/**
	 * This ThreadContext key holds the calling thread's default manager name, which is used when a
	 * lookup name is empty.
	 */
	private static final String DEFAULT_THREAD_NAME = PersistenceManager.class.getName() + "#default";


	private String name;
	private ConnectionFactory connectionFactory;
	private Dialect dialect;
	/**
	 * Holds at most one RealSession per thread for this manager; getSession discards a closed one
	 * and closeSession clears the slot.
	 */
	private ThreadLocal<RealSession> sessionLocal = new ThreadLocal<>();
	private Log log;
	private IdGenerator idGenerator;
	private TableNameMapper tableNameMapper;

	private EntityMapParser entityParser;
	private EntityFactory entityFactory;

	/**
	 * A null value records that the class was already tried and gave no map, so containsKey, not
	 * get, is what tells a cached miss from an unseen class.
	 */
	private final Map<Class, EntityMap> entityMaps = new HashMap<>();
	/**
	 * Each map is listed under its entity name and under its class's full name; a simple name can
	 * list several maps from different packages.
	 */
	private final Map<String, List<EntityMap>> namedEntityMaps = new HashMap<>();
	/**
	 * For each entity class, the caller packages already resolved to it; a later lookup from one
	 * of those packages picks it without comparing packages.
	 */
	private final Map<Class, Collection<String>> packMap = new HashMap<>();
	private List<EntityClassProvider> entityClassProviders;

	private Map<String, Object> extras;

	private boolean nativeSql;
	private int defaultTransactionLevel = -1;
	private Map<String, ProcedureMeta> procedureMetas;
	/**
	 * Parsed SQL is cached by raw SQL text; a fresh SqlParseContext is used for both the parse and
	 * the initSql call.
	 */
	private final LRU<String, RealSqlExpression> sqlExpressions = new LRU<String, RealSqlExpression>(3000) {
		@Override
		protected RealSqlExpression load(String sql, RealSqlExpression expression) throws Exception {
			// An expression that is passed in is returned as is, so nothing is parsed again.
			if (expression != null) {
				return expression;
			}
			try {
				SqlParseContext context=new SqlParseContext(PersistenceManager.this);
				expression = SqlParser.INSTANCE.parse(sql, context);
				expression.initSql(context);
				return expression;
			} catch (GrammarException ex) {
				// Grammar errors are wrapped with the SQL text, and a QueryParseException thrown
				// by the parser has the text attached before it is rethrown.
				throw new QueryParseException(ex, sql);
			}catch(QueryParseException ex){
				ex.setQuery(sql);
				throw ex;
			}
		}

		@Override
		protected void release(String sql, RealSqlExpression s) {
			// Releasing an entry only writes a log line.
			PersistenceManager.this.log("sql release:" + sql);
		}
	};

	/**
	 * OQL names resolve relative to the caller's package, so the key carries the package and the
	 * same text from two packages is parsed into two entries.
	 */
	private final LRU<String, RealOqlExpression> oqlExpressions = new LRU<String, RealOqlExpression>(3000) {
		@Override
		protected RealOqlExpression load(String s, RealOqlExpression expression) throws Exception {
			if (expression != null) {
				return expression;
			}
			// key is "<pack>:<oql>"
			int index = s.indexOf(':');
			// The key is split at its first colon, so colons inside the OQL stay in the query
			// part; for example "com.a:select x where y=':'" gives the pack "com.a".
			String pack = s.substring(0, index);
			String oql = s.substring(index + 1);
			try {
				OqlParseContext context=new OqlParseContext(PersistenceManager.this,pack);
				expression = OqlParser.INSTANCE.parse(oql, context);
				// init and then initSql both run on the same context, in that order, before the
				// expression is cached.
				expression.init(context);
				expression.initSql(context);
				return expression;
			} catch (GrammarException ex) {
				throw new QueryParseException(ex, oql);
			}catch(QueryParseException ex){
				ex.setQuery(oql);
				throw ex;
			}
		}

		@Override
		protected void release(String s, RealOqlExpression t) {
			PersistenceManager.this.log("oql release:" + s);
		}
	};

	private FullTextEngine fullTextEngine;
	/**
	 * Parsed Enumerated values are kept per enum type, and access is guarded by locking on this
	 * map.
	 */
	private final Map<Class<? extends Enum>, Enumerated> enumeratedMap = new HashMap<>();

	private final Map<Class<? extends IdProducer>, IdProducer> idProducerMap = new HashMap<>();
	/**
	 * Producers are indexed here by name, while idProducerMap indexes them by class; getIdProducer
	 * tries the name first.
	 */
	private final Map<String, IdProducer> idProducerMap1 = new HashMap<>();
	/**
	 * Encoders are tried in the order they were added, by both encodeValue and decodeValue.
	 */
	private List<ValueEncoder> valueEncoders;

	static {
		// Built-in dialects are registered by class name only, and no dialect class is loaded
		// until getDialect asks for it.
		dialects = new HashMap<>();
		supportDialect("oracle", "Oracle");
		supportDialect("oracle8", "Oracle8");
		supportDialect("db2", "DB2");
		supportDialect("mysql", "MySQL");
		supportDialect("mysql3", "MySQL3");
		supportDialect("sqlserver", "SQLServer");
		supportDialect("sqlserver2k", "SQLServer2k");
		supportDialect("access", "Access");
		supportDialect("postgresql", "PostgreSQL");
		supportDialect("hsql", "Hsql");
		supportDialect("h2", "H2");
		supportDialect("derby", "Derby");
		supportDialect("dameng", "Dameng");
		supportDialect("oscar", "Oscar");
		supportDialect("kingbase", "KingBaseES");

		// The Java 8 time converter is added first, so it is consulted before any converter added
		// later.
		addConverter(Java8TimeJdbcDataConverter.INSTANCE);
		// Any Throwable raised while touching JodaTimeJdbcDataConverter, such as a linkage error,
		// is swallowed, and only that registration is skipped.
		try {
			addConverter(JodaTimeJdbcDataConverter.INSTANCE);
		} catch (Throwable ex) {
		}
	}

	/**
	 * The constructor sets the default parser and table-name mapper and registers the three
	 * built-in ID producers under their classes and their own names.
	 */
	public PersistenceManager() {
		entityParser = DefaultEntityMapParser.getInstance();
		tableNameMapper = DEFAULTTABLENAMEMAPPER;

		addIdProducer(IdentityProducer.INSTANCE);
		addIdProducer(UuidProducer.INSTANCE);
		addIdProducer(TimeMillisIdProducer.INSTANCE);
	}

	/**
	 * The name also selects a named FullTextEngine from SystemConfig when no engine has been set.
	 */
	public PersistenceManager(String name) {
		this();
		this.name = name;
	}

	public String getName() {
		return name;
	}

	//------------ statics -------------------
	public static synchronized PersistenceManagerFactory getFactory() {
		try {
			if (factory == null) {
				factory = SystemConfig.getInstance().get(PersistenceManagerFactory.class);
			}
		} catch (Exception ex) {
			ExceptionUtils.logException(ex);
		}
		return factory;
	}

	public static void setFactory(PersistenceManagerFactory factory) {
		PersistenceManager.factory = factory;
	}

	/**
	 * A null or empty name falls back to the thread's default manager name, which may itself be
	 * null.
	 */
	private static String getManagerName1(String name) {
		if (StringUtils.isEmpty(name)) {
			return getLocalDefaultManager();
		}
		return name;
	}

	/**
	 * Returns null when no factory can be obtained, instead of throwing.
	 */
	public static PersistenceManager getManager(String name) throws Exception {
		PersistenceManagerFactory factory = getFactory();
		return factory == null ? null : factory.getManager(getManagerName1(name));
	}

	public static PersistenceManager getManager(Class c) throws Exception {
		PersistenceManagerFactory factory = getFactory();
		// The factory maps the class to a manager name first; an empty result then falls back to
		// the thread default.
		return factory == null ? null : factory.getManager(getManagerName1(factory.getManagerName(c)));
	}

	private static void supportDialect(String name, String className) {
		// For example, "mysql" is registered as "net.galnenia.thunwind.dialect.MySQLDialect".
		dialects.put(name, "net.galnenia.thunwind.dialect." + className + "Dialect");
	}

	public static void addDialect(String name, String className) {
		synchronized (dialects) {
			// The name is lowercased to match getDialect's lowercased lookup, and it replaces any
			// existing entry, including a built-in one.
			dialects.put(name.toLowerCase(), className);
		}
	}

	public static void addDialect(String name, Dialect dialect) {
		synchronized (dialects) {
			dialects.put(name.toLowerCase(), dialect);
		}
	}

	public static void addDialect(Dialect dialect) {
		addDialect(dialect.getName(), dialect);
	}

	/**
	 * The name must not be null; an unknown name gives null.
	 */
	public static Dialect getDialect(String name) {
		name = name.toLowerCase();
		Dialect dialect;
		synchronized (dialects) {
			Object obj = dialects.get(name);
			if (obj instanceof String) {
				try {
					// The put runs only if instantiation succeeds, so after a failure the entry
					// keeps its String and a later call tries again.
					dialects.put(name, dialect = (Dialect) Class.forName((String) obj).newInstance());
				} catch (Exception ex) {
					ExceptionUtils.wrapException(ex);
					return (Dialect) null;
				}
			} else {
				dialect = (Dialect) obj;
			}
		}
		return dialect;
	}

	public static String[] getDialects() {
		String[] ss;
		synchronized (dialects) {
			// The keys are copied under the lock, so the returned array is a snapshot.
			ss = dialects.keySet().toArray(new String[dialects.size()]);
		}
		return ss;
	}

	/**
	 * A null converter is ignored. The first converter is stored as a singleton list, and later
	 * ones are appended after the existing ones, so earlier converters keep priority in the lookup
	 * loops.
	 */
	public static synchronized void addConverter(JdbcDataConverter converter) {
		// copy-on-write so readers can iterate without locking
		if (converter != null) {
			if (dataConverters == null) {
				dataConverters = Collections.singletonList(converter);
			} else {
				List<JdbcDataConverter> converters = new ArrayList<>(dataConverters);
				converters.add(converter);
				dataConverters = converters;
			}
		}
	}

	//------------ getter & setter -------------------

	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public void setDataSource(DataSource dataSource) {
		connectionFactory = new DataSourceConnectionFactory(dataSource);
	}

	/**
	 * Checked exceptions from the factory are wrapped in ConnectFailException, and runtime
	 * exceptions pass through unchanged.
	 */
	public ConnectionProvider getConnectionProvider() throws ConnectFailException {
		try {
			return connectionFactory.getConnectionProvider();
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ConnectFailException(ex);
		}
	}

	/**
	 * Uses the same exception mapping as getConnectionProvider, but calls the factory's
	 * newConnectionProvider.
	 */
	public ConnectionProvider newConnectionProvider() throws ConnectFailException {
		try {
			return connectionFactory.newConnectionProvider();
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ConnectFailException(ex);
		}
	}

	/**
	 * Always throws: persistence, Error and runtime exceptions are rethrown unchanged, and any
	 * other exception is wrapped with its message.
	 */
	public static void handleException(Throwable ex) throws PersistenceException {
		if (ex instanceof PersistenceException) {
			throw ((PersistenceException) ex);
		} else if (ex instanceof Error) {
			throw ((Error) ex);
		} else if (ex instanceof RuntimeException) {
			throw (RuntimeException) ex;
		} else {
			throw new PersistenceException(ex.getMessage(), ex);
		}
	}

	public Dialect getDialect() {
		return dialect;
	}

	public void setDialect(Dialect dialect) {
		this.dialect = dialect;
	}

	/**
	 * An unregistered name leaves this manager with a null dialect.
	 */
	public void setDialect(String name) {
		dialect = getDialect(name);
	}

	/**
	 * Fetched lazily from SystemConfig; if that throws, the error is logged, null is returned and
	 * the next call tries again.
	 */
	public synchronized EntityFactory getEntityFactory() {
		try {
			if (entityFactory == null) {
				entityFactory = SystemConfig.getInstance().get(EntityFactory.class);
			}
		} catch (Exception ex) {
			ExceptionUtils.logException(ex);
		}
		return entityFactory;
	}

	public void setEntityFactory(EntityFactory entityFactory) {
		this.entityFactory = entityFactory;
	}

	//------------ session methods ---------------------

	public Session getSession() throws PersistenceException {
		// The first call on a thread creates the RealSession and returns it directly; later calls
		// while it is open get a SessionProxy around that same session.
		RealSession session = sessionLocal.get();
		if (session != null && session.isClosed()) {
			sessionLocal.set(null);
			session = null;
		}
		if (session == null) {
			session = new RealSession(this);
			sessionLocal.set(session);
			return session;
		} else {
			return new SessionProxy(session);
		}

	}

	/**
	 * Never creates a session; it may return null or a session that is already closed.
	 */
	public Session currentSession() {
		return sessionLocal.get();
	}

	/**
	 * Clears only the calling thread's slot.
	 */
	void closeSession() {
		sessionLocal.set(null);
	}

	/**
	 * Each enum type is parsed by the entity parser once and served from enumeratedMap afterwards.
	 */
	public <E extends Enum> Enumerated<E> getEnumerated(Class<E> enumType) throws PersistenceException {
		synchronized (enumeratedMap) {
			Enumerated<E> enumerated = enumeratedMap.get(enumType);
			if (enumerated == null) {
				enumeratedMap.put(enumType, enumerated = entityParser.parseEnumerated(enumType));
			}
			return enumerated;
		}
	}

	public Log getLog() {
		return log;
	}

	public void setLog(Log log) {
		// EmptyLog is stored as null, so log() stays silent and error() falls back to System.err.
		if (log == EmptyLog.INSTANCE) {
			log = null;
		}
		this.log = log;
	}

	public void log(String s) {
		LightLog log = this.log;
		if (log != null) {
			log.info(s);
		}
	}

	/**
	 * Without a log, the message and stack trace go to the standard error stream.
	 */
	public void error(String s, Throwable th) {
		LightLog log = this.log;
		if (log != null) {
			log.error(s, th);
		} else {
			System.err.println(s);
			th.printStackTrace();
		}
	}

	public IdGenerator getIdGenerator() {
		return idGenerator;
	}

	public void setIdGenerator(IdGenerator idGenerator) {
		this.idGenerator = idGenerator;
	}

	public void setEntityParser(EntityMapParser entityParser) {
		this.entityParser = entityParser;
	}

	public void setTableNameMapper(TableNameMapper tableNameMapper) {
		this.tableNameMapper = tableNameMapper;
	}

	public TableNameMapper getTableNameMapper() {
		return tableNameMapper;
	}

	//------------ entity maps -------------------

	public <T> EntityMap<T> getEntityMap(String name) throws PersistenceException {
		return getEntityMap(name, null);
	}

	/**
	 * The local lookup runs first with created set to true; if it misses, getEntityMapFromOthers
	 * either finds a map or throws, so this method never returns null.
	 */
	public <T> EntityMap<T> getEntityMap(String name, String pack) throws PersistenceException {
		EntityMap<T> entityMap = getEntityMap(name, pack, true);
		return entityMap != null ? entityMap : getEntityMapFromOthers(name, pack);
	}

	/**
	 * Looks up an entity map by simple or fully qualified name. When created is true, a miss is
	 * resolved by loading pack + "." + name, then by asking the providers; the public lookups then
	 * ask the other managers, outside this lock, and finally throw. When created is false, a miss
	 * returns null, which keeps the lookup across managers from recursing back into them.
	 */
	private synchronized EntityMap getEntityMap(String name, String pack, boolean created) throws PersistenceException {
		// A name with a dot after its first character is tried as a class name first; if no such
		// class exists, the lookup goes on by name, since full class names are also keys of
		// namedEntityMaps.
		if (name.indexOf(".") > 0) {
			try {
				Class c = BeanUtils.getClassForName(name);
				return getEntityMap(c);
			} catch (ClassNotFoundException ex) {
			}
		}
		List<EntityMap> entityMaps = namedEntityMaps.get(name);
		if (entityMaps == null || entityMaps.isEmpty()) {
			if (created) {
				if (pack == null) {
					pack = getPack();
				}
				// On a miss, the class is resolved from pack + "." + name or from the providers,
				// and the package is recorded so the next lookup from it finds this class in
				// packMap.
				Class c = getEntityClass(name, pack);
				if (c != null) {
					addPack(pack, c);
					return getEntityMap(c);
				}
			}
			return null;
		}
		// A single candidate is returned whatever the caller's package is.
		if (entityMaps.size() == 1) {
			return entityMaps.get(0);
		}
		if (pack == null) {
			pack = getPack();
		}
		// A candidate already resolved from this package wins before any scoring.
		for (EntityMap entityMap : entityMaps) {
			Collection<String> packs = packMap.get(entityMap.getType());
			if (packs != null && packs.contains(pack)) {
				return entityMap;
			}
		}

		// pick the entity whose package is closest to the requested one
		int value = Integer.MIN_VALUE;
		EntityMap ret = null;
		for (EntityMap entityMap : entityMaps) {
			String otherPack = entityMap.getType().getPackage().getName();
			// Scores come from comparePack, and an exact package match ends the search at once.
			int v = comparePack(pack, otherPack);
			if (v == Integer.MAX_VALUE) {
				ret = entityMap;
				break;
			} else if (v > value) {
				value = v;
				ret = entityMap;
			}
		}
		assert ret != null : "it's impossible!";
		// The winner is remembered for this package, so the next lookup stops at the packMap check
		// above.
		addPack(pack, ret.getType());
		return ret;
	}

	/**
	 * This method is reached without holding this manager's lock, so each other manager is asked
	 * while only its own lock is taken.
	 */
	private EntityMap getEntityMapFromOthers(String name, String pack) throws PersistenceException {
		if (pack == null) {
			pack = getPack();
		}
		// fall back to the entity maps known by the other managers
		PersistenceManagerFactory factory = getFactory();
		if (factory != null) {
			// The manager list is copied before iterating.
			List<PersistenceManager> managers = new ArrayList<>(factory.getManagers());
			for (PersistenceManager manager : managers) {
				if (manager != this) {
					// Passing false makes the other manager answer only from what it has already
					// registered, so it never calls back into this lookup.
					EntityMap entityMap = manager.getEntityMap(name, pack, false);
					if (entityMap != null) {
						synchronized (this) {
							// The map is adopted only if it is not already the registered one for
							// its class, which keeps namedEntityMaps lists from gaining repeats.
							if (entityMaps.get(entityMap.getType()) != entityMap) {
								addEntityMap0(entityMap);
							}
							addPack(pack, entityMap.getType());
						}
						return entityMap;
					}
				}
			}
		}
		throw new PersistenceException("cannot find entity class for name " + name + " in package " + pack);
	}

	/**
	 * Scores: an equal package gives MAX_VALUE; a package under pack1 gives 100000 minus its
	 * length, so "com.a" against "com.a.b" gives 99993; an enclosing package gives 50000 plus its
	 * length, so "com.a.b" against "com.a" gives 50005; otherwise the score is the common prefix
	 * length, so "com.a" against "com.b" gives 4. The prefix test works on characters, so "com.ab"
	 * counts as under "com.a".
	 */
	private static int comparePack(String pack1, String pack2) {
		if (pack1.equals(pack2)) {
			return Integer.MAX_VALUE;
		}
		if (pack2.startsWith(pack1)) {
			return 100000 - pack2.length();
		}
		if (pack1.startsWith(pack2)) {
			return 50000 + pack2.length();
		}
		int n = Math.min(pack1.length(), pack2.length());
		for (int i = 0; i < n; i++) {
			if (pack1.charAt(i) != pack2.charAt(i)) {
				return i;
			}
		}
		return n;
	}

	/**
	 * Throws instead of returning null when the class gives no map.
	 */
	public <T> EntityMap<T> getEntityMap(Class<T> c) throws PersistenceException {
		EntityMap<T> entityMap = fetchEntityMap(c);
		if (entityMap == null) {
			throw new PersistenceException("cannot create entity map for " + c.getName());
		}
		return entityMap;
	}

	/**
	 * Returns null for a null class. A failed parse is cached as null before the exception is
	 * thrown, so later calls return null without trying again. NoClassDefFoundError is rethrown
	 * unchanged, and anything else is wrapped.
	 */
	public synchronized <T> EntityMap<T> fetchEntityMap(Class<T> c) throws PersistenceException {
		if (c == null) {
			return null;
		}
		EntityMap<T> entityMap;
		if (entityMaps.containsKey(c)) {
			entityMap = entityMaps.get(c);
		} else {
			try {
				entityMap = createEntityMap(c);
			} catch (Throwable ex) {
				entityMaps.put(c, null);
				if (ex instanceof NoClassDefFoundError) {
					throw (NoClassDefFoundError) ex;
				}
				throw new PersistenceMapException("cannot create entity map for " + c.getName(), ex);
			}
			if (entityMap != null) {
				// The map is registered before init, so any lookup of this class made on this
				// thread while init runs finds it instead of parsing the class again.
				addEntityMap0(entityMap);
				entityMap.init(this);
			} else {
				entityMaps.put(c, null);
			}
		}
		return entityMap;
	}

	/**
	 * Returns false for null and for classes already cached as non-entities; the first failed
	 * attempt still throws.
	 */
	public boolean isEntityClass(Class<?> c) throws PersistenceException {
		return fetchEntityMap(c) != null;
	}

	/**
	 * Non-null maps are copied under the lock into a new list owned by the caller.
	 */
	public Collection<EntityMap> getEntityMaps() {
		List<EntityMap> result = new ArrayList<>();
		synchronized (this) {
			for (EntityMap entityMap : entityMaps.values()) {
				if (entityMap != null) {
					result.add(entityMap);
				}
			}
		}
		return result;
	}

	/**
	 * Every map in the batch is registered before any init runs, so maps in the batch can find
	 * each other while initialising.
	 */
	public synchronized void addEntityMap(Collection<EntityMap> entityMaps) throws PersistenceException {
		for (EntityMap entityMap : entityMaps) {
			addEntityMap0(entityMap);
		}
		for (EntityMap entityMap : entityMaps) {
			entityMap.init(this);
		}
	}

	public synchronized void addEntityMap(EntityMap entityMap) throws PersistenceException {
		addEntityMap0(entityMap);
		entityMap.init(this);
	}

	/**
	 * The map is resolved first, and the calling package is then recorded so name lookups from
	 * that package prefer this class.
	 */
	public void addEntityClass(Class c) throws PersistenceException {
		getEntityMap(c);
		synchronized (this) {
			addPack(getPack(), c);
		}
	}

	/**
	 * The same package is not added twice for a class.
	 */
	private void addPack(String pack, Class c) {
		Collection<String> packs = packMap.get(c);
		if (packs == null) {
			packs = new ArrayList<>();
			packMap.put(c, packs);
		}
		if (!packs.contains(pack)) {
			packs.add(pack);
		}
	}

	/**
	 * Each map is registered three times: by class, by entity name and by full class name.
	 */
	private void addEntityMap0(EntityMap entityMap) {
		entityMaps.put(entityMap.getType(), entityMap);
		addEntityMap0(entityMap.getName(), entityMap);
		addEntityMap0(entityMap.getType().getName(), entityMap);
	}

	private void addEntityMap0(String name, EntityMap entityMap) {
		List<EntityMap> namedEntitys = namedEntityMaps.get(name);
		if (namedEntitys == null) {
			namedEntitys = new ArrayList<>();
			namedEntityMaps.put(name, namedEntitys);
		}
		namedEntitys.add(entityMap);
	}

	/**
	 * Returns null when no parser is set, and fetchEntityMap caches that null as a non-entity.
	 */
	private <T> EntityMap<T> createEntityMap(Class<T> c) throws PersistenceException {
		EntityMap<T> entityMap = null;
		EntityMapParser parser = entityParser;
		if (parser != null) {
			entityMap = parser.parse(c, this);
		}
		return entityMap;
	}

	/**
	 * Class-loading failures are swallowed. Providers are asked, in the order added, only when
	 * loading fails, and the first non-null class wins.
	 */
	private Class getEntityClass(String name, String pack) {
		Class c = null;
		try {
			c = BeanUtils.getClassForName(pack + "." + name);
		} catch (ClassNotFoundException e) {
		} catch (NoClassDefFoundError ex) {
		}
		if (c == null && entityClassProviders != null) {
			for (EntityClassProvider provider : entityClassProviders) {
				c = provider.getEntityClass(name, pack);
				if (c != null) break;
			}
		}
		return c;
	}

	public synchronized void addEntityClassProvider(EntityClassProvider provider) {
		if (entityClassProviders == null) {
			entityClassProviders = new ArrayList<>();
		}
		entityClassProviders.add(provider);
	}

	/**
	 * The session's package is used when it is set. Otherwise the package is taken from the first
	 * stack-trace class outside "net.galnenia", which makes entity and OQL resolution depend on the
	 * calling code's package. The result can be null.
	 */
	public String getPack() {
		String pack = null;
		Session session = sessionLocal.get();
		if (session != null) {
			pack = session.getPack();
		}
		if (pack == null) {
			String className = ExceptionUtils.getFirstStackTraceClass(PACK, 1);
			if (className != null) {
				// For example, "com.acme.web.OrderAction" gives "com.acme.web", while a class with
				// no package leaves pack null.
				int index = className.lastIndexOf('.');
				if (index > 0) {
					pack = className.substring(0, index);
				}
			}
		}
		return pack;
	}

	/**
	 * A ProxyBean reports the bean type it stands for; any other object reports its runtime class.
	 * The object must not be null.
	 */
	public static <T> Class<T> getType(T obj) {
		if (obj instanceof ProxyBean) {
			return ((ProxyBean) obj).getBeanType$();
		} else {
			return (Class<T>) obj.getClass();
		}
	}

	/**
	 * A KeyBean supplies its own key; any other object's key comes from the entity map of its
	 * type, which throws if the type is not an entity.
	 */
	public <T> T getKey(Object obj) throws PersistenceException {
		return obj instanceof KeyBean
				? (T) ((KeyBean) obj).getBeanKey$()
				: (T) getEntityMap(getType(obj)).getKey(obj);
	}

	/**
	 * Uses the given map without any lookup.
	 */
	public static <T> T getKey(Object obj, EntityMap entityMap) throws PersistenceException {
		return obj instanceof KeyBean
				? (T) ((KeyBean) obj).getBeanKey$()
				: (T) entityMap.getKey(obj);
	}

	public Object[] getKeyArray(Object obj) throws PersistenceException {
		return obj instanceof KeyBean
				? ((KeyBean) obj).getBeanKeyArray$()
				: getEntityMap(getType(obj)).getKeyArray(obj);
	}

	public static Object[] getKeyArray(Object obj, EntityMap entityMap) throws PersistenceException {
		return obj instanceof KeyBean
				? ((KeyBean) obj).getBeanKeyArray$()
				: entityMap.getKeyArray(obj);
	}

	//--- 附加属性 ---
	public <T> T getExtra(String name) {
		synchronized (this) {
			// Returns null until the first setExtra creates the map.
			return (T) (extras == null ? null : extras.get(name));
		}
	}

	public void setExtra(String name, Object obj) {
		synchronized (this) {
			if (extras == null) {
				extras = new HashMap<>();
			}
			extras.put(name, obj);
		}
	}

	public boolean isNativeSql() {
		return nativeSql;
	}

	public void setNativeSql(boolean nativeSql) {
		this.nativeSql = nativeSql;
	}

	public int getDefaultTransactionLevel() {
		return defaultTransactionLevel;
	}

	public void setDefaultTransactionLevel(int defaultTransactionLevel) {
		this.defaultTransactionLevel = defaultTransactionLevel;
	}

	/**
	 * Results are cached per procedure name and require a dialect to be set; a null answer is
	 * stored but still misses next time, so the dialect is asked again.
	 */
	public synchronized ProcedureMeta getProcedureMeta(String name, RealSession session) throws PersistenceException {
		if (procedureMetas == null) {
			procedureMetas = new HashMap<>();
		}
		ProcedureMeta meta = procedureMetas.get(name);
		if (meta == null) {
			procedureMetas.put(name, meta = dialect.getProcedureMeta(name, session));
		}
		return meta;
	}

	/**
	 * Checked exceptions from the cache are wrapped in PersistenceException, and persistence and
	 * runtime exceptions pass through.
	 */
	public RealSqlExpression parseSql(String sql) throws PersistenceException {
		try {
			return sqlExpressions.get(sql);
		} catch (PersistenceException ex) {
			throw ex;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PersistenceException(ex);
		}
	}

	public RealOqlExpression parseOql(String oql) throws PersistenceException {
		return parseOql(oql, null);
	}

	public RealOqlExpression parseOql(String oql, String pack) throws PersistenceException {
		// A missing package is taken from the caller, so the same OQL used from different packages
		// is cached as separate entries.
		if (pack == null) {
			pack = getPack();
		}
		try {
			return oqlExpressions.get(pack + ":" + oql);
		} catch (PersistenceException ex) {
			throw ex;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PersistenceException(ex);
		}
	}

	/**
	 * An engine set through the setter wins. Otherwise SystemConfig is asked on every call, by
	 * this manager's name when it has one, and the result is not stored.
	 */
	public FullTextEngine getFullTextIndexEngine() throws PersistenceException {
		if (fullTextEngine != null) {
			return fullTextEngine;
		}
		try {
			if (StringUtils.isEmpty(name)) {
				return SystemConfig.getInstance().get(FullTextEngine.class);
			} else {
				return SystemConfig.getInstance().get(FullTextEngine.class, name);
			}
		} catch (Exception ex) {
			throw new PersistenceException(ex);
		}
	}

	public void setFullTextIndexEngine(FullTextEngine fullTextEngine) {
		this.fullTextEngine = fullTextEngine;
	}

	public void indexFullText(Class<?> entityType) throws PersistenceException {
		new FullTextIndexGenerator().indexFullText(entityType, this);
	}

	//------------ Query Constants Name -------------------

	public static String getQueryWord(String name) {
		// For example, "a.b.C" becomes "`a`.`b`.`C`", with each dot-separated part quoted
		// separately.
		String[] ss = name.split("\\.");
		StringBuilder buffer = null;
		for (String s : ss) {
			if (buffer == null) {
				buffer = new StringBuilder();
			} else {
				buffer.append(".");
			}
			buffer.append("`").append(s).append("`");
		}
		return buffer.toString();
	}

	public static String getClassWord(Class c) {
		return getQueryWord(BeanUtils.getClassName(c));
	}

	//======================= data converter
	public Object getValueWithConverter(ResultSet rs, int index, Class type) throws PersistenceException, SQLException {
		// Converters are tried in registration order. Null means the converter did not handle the
		// value, while Null.Object means it did and the value is SQL null; both cases, and no
		// match at all, return null.
		List<JdbcDataConverter> converters = dataConverters;
		if (converters != null) {
			for (JdbcDataConverter converter : converters) {
				Object value = converter.getValue(rs, index, type, this);
				if (value != null) {
					if (value == Null.Object) {
						return null;
					} else {
						return value;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Uses the same converter loop and Null.Object convention as the ResultSet version.
	 */
	public Object getValueWithConverter(CallableStatement cstmt, int index, Class type) throws PersistenceException, SQLException {
		List<JdbcDataConverter> converters = dataConverters;
		if (converters != null) {
			for (JdbcDataConverter converter : converters) {
				Object value = converter.getValue(cstmt, index, type, this);
				if (value != null) {
					if (value == Null.Object) {
						return null;
					} else {
						return value;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns true when a converter bound the value; false leaves binding to the caller.
	 */
	public boolean fillStatementWithConverter(PreparedStatement stmt, int index, Object value) throws PersistenceException, SQLException {
		List<JdbcDataConverter> converters = dataConverters;
		if (converters != null) {
			for (JdbcDataConverter converter : converters) {
				if (converter.fillStatement(stmt, index, value, this)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true when a converter set the column's data type.
	 */
	public boolean setDataType(ColumnInfo columnInfo, Class type) {
		List<JdbcDataConverter> converters = dataConverters;
		if (converters != null) {
			for (JdbcDataConverter converter : converters) {
				if (converter.setDataType(columnInfo, type, this)) {
					return true;
				}
			}
		}
		return false;
	}

	//------------- IdProducer
	public synchronized <T extends IdProducer> void addIdProducer(Class<T> type, String name, T producer) {
		// The class slot is overwritten when no name is given, but a named registration only fills
		// an empty slot. A null name falls back to the producer's own name, and an empty name is
		// not indexed by name.
		if (type != null && (StringUtils.isEmpty(name) || !idProducerMap.containsKey(type))) {
			idProducerMap.put(type, producer);
		}
		if (name == null) {
			name = producer.getName();
		}
		if (!StringUtils.isEmpty(name)) {
			idProducerMap1.put(name, producer);
		}
	}

	public synchronized <T extends IdProducer> void addIdProducer(T producer) {
		// The producer's runtime class becomes its key, with its own name.
		addIdProducer((Class<T>) producer.getClass(), null, producer);
	}

	public synchronized <T extends IdProducer> T getIdProducer(Class<T> type, String name) throws PersistenceException {
		T idProducer = null;
		// A producer found by name is used only if it is an instance of the requested type;
		// otherwise the lookup moves on to the class.
		if (!StringUtils.isEmpty(name)) {
			IdProducer producer = idProducerMap1.get(name);
			if (producer != null && type.isInstance(producer)) {
				idProducer = (T) producer;
			}
		}
		if (idProducer == null) {
			idProducer = (T) idProducerMap.get(type);
		}
		// The fallbacks run in order: SystemConfig by type and name, then the no-argument
		// constructor. The result is registered so later calls hit the maps, and failures go
		// through handleException.
		if (idProducer == null) {
			try {
				idProducer = (T) SystemConfig.getInstance().get(type, name);
				if (idProducer == null) {
					idProducer = type.newInstance();
				}
			} catch (Exception ex) {
				handleException(ex);
			}
			addIdProducer(type, name, idProducer);
		}
		return idProducer;
	}

	public synchronized IdProducer getIdProducter(String name) {
		return idProducerMap1.get(name);
	}

	//--- Encoder & Decoder ----
	public Object encodeValue(Object value) {
		// Null-like values pass through. The first encoder returning non-null wins; an encoder
		// that throws is logged and the next one is tried; with no result the value is returned
		// unchanged.
		if (!Null.isNull(value) && valueEncoders != null) {
			for (ValueEncoder encoder : valueEncoders) {
				try {
					Object value1 = encoder.encode(value);
					if (value1 != null) {
						return value1;
					}
				} catch (Throwable ex) {
					error("encode value:" + value, ex);
				}
			}
		}
		return value;
	}

	public Object decodeValue(Object value) {
		// Follows the same rules as encodeValue, using each encoder's decode.
		if (!Null.isNull(value) && valueEncoders != null) {
			for (ValueEncoder encoder : valueEncoders) {
				try {
					Object value1 = encoder.decode(value);
					if (value1 != null) {
						return value1;
					}
				} catch (Throwable ex) {
					error("decode value:" + value, ex);
				}
			}
		}
		return value;
	}

	public void addValueEncoder(ValueEncoder valueEncoder) {
		if (valueEncoders == null) {
			valueEncoders = new ArrayList<>();
		}
		valueEncoders.add(valueEncoder);
	}

	/**
	 * A failed signature check becomes false, but lookup and other errors are still thrown.
	 */
	public boolean verifySign(Object obj) throws PersistenceException {
		Class<Object> type = getType(obj);
		EntityMap<?> entityMap = getEntityMap(type);
		try {
			verifySign(obj, entityMap, false);
		} catch (SignVerifyException ex) {
			return false;
		}
		return true;
	}

	public static void verifySign(Object obj, EntityMap<?> entityMap) throws PersistenceException {
		verifySign(obj, entityMap, false);
	}

	/**
	 * For each column with signing info, the column's own value is the signature, and an empty
	 * signature skips the check. With autoVerify true, a column is checked only if both the signer
	 * and the info allow auto-verify. The signed text joins "|" plus each listed column's string
	 * with "\r\n", with null as empty, so fields a=1 and b=null give "|1\r\n|".
	 */
	public static void verifySign(Object obj, EntityMap<?> entityMap, boolean autoVerify) throws PersistenceException {
		for (MemberMap memberMap : entityMap.getMembers().values()) {
			if (memberMap instanceof ColumnMap) {
				FieldSignInfo signInfo = ((ColumnMap) memberMap).getSignInfo();
				if (signInfo != null) {
					FieldSigner signer = signInfo.getSigner();
					if (autoVerify) {
						if (!signer.isAutoVerify() || !signInfo.isAutoVerify()) {
							continue;
						}
					}
					Object value;
					String sign = DataConvert.getValueString(value = memberMap.get(obj));
					if (!StringUtils.isEmpty(sign)) {
						StringBuilder builder = new StringBuilder();
						for (String field : signInfo.getFields()) {
							MemberMap member = entityMap.getMember(field);
							// Listed fields that are not columns add nothing, and if none add
							// anything the column is not verified.
							if (member instanceof ColumnMap) {
								value = member.get(obj);
								String s = null;
								if (!Null.isNull(value)) {
									s = DataConvert.getValueString(value);
								}
								if (s == null)
									s = "";
								if (builder.length() > 0) {
									builder.append("\r\n");
								}
								builder.append("|");
								builder.append(s);
							}
						}
						if (builder.length() > 0) {
							String text = builder.toString();
							try {
								boolean b;  //验证签名是否正确
								// The signing info decides between an HMAC check and a signature
								// check.
								if (signInfo.isHmac()) {
									b = signer.verifyHmac(text, sign);
								} else {
									b = signer.verifySign(text, sign);
								}
								if (!b) {
									throw new SignVerifyException(entityMap.getType(), obj, entityMap.getKey(obj), memberMap.getField(), sign, text, signInfo.isHmac());
								}
							} catch (PersistenceException ex) {
								throw ex;
							} catch (Exception ex) {
								throw new PersistenceException("verify sign " + entityMap.getClass().getName() + " failed", ex);
							}
						}
					}
				}
			}
		}
	}

	//===================================================
	//  默认数据源/连接
	//===================================================
	public static String getLocalDefaultManager() {
		// Returns the calling thread's default manager name, which getManager uses when no name is
		// given.
		return (String) ThreadContext.get(DEFAULT_THREAD_NAME);
	}

	public static void setLocalDefaultManager(String defaultPool) {
		ThreadContext.set(DEFAULT_THREAD_NAME, defaultPool);
	}

	public static void removeLocalDefaultManager() {
		// Clears the default only for the calling thread.
		ThreadContext.remove(DEFAULT_THREAD_NAME);
	}


}
