/*
 * Runs OQL query, update, delete and lock statements against the session's JDBC connection and
 * turns result rows into values, arrays, maps or mapped entity beans. Each public entry point
 * follows the same path: look up the named query, optionally run the template processor, parse the
 * OQL, build native SQL with positional parameters, then execute it with the session dialect
 * filling the statement. Row conversion goes through toObject, getValue and getBean, which share
 * one LoadContext for column position, metadata and the keys of related objects to fetch. After
 * all rows are read, lazyLoad batch-loads those related entities and collections into the session
 * cache. Query results and counts can be cached in the session under a key made of the SQL text
 * and its parameters.
 */
package net.galnenia.thunwind;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.KeyValue;
import net.galnenia.commons.util.MapList;
import net.galnenia.commons.util.Null;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.QueryResult;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.UtilRuntimeException;
import net.galnenia.thunwind.collection.EntityListCollection;
import net.galnenia.thunwind.collection.EntityValueMap;
import net.galnenia.thunwind.collection.LazyObjectProxy;
import net.galnenia.thunwind.collection.MiddleTableCollection;
import net.galnenia.thunwind.collection.ValueCollectionCollection;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.map.EntityListMap;
import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.map.FieldEncryptor;
import net.galnenia.thunwind.map.FieldSerializer;
import net.galnenia.thunwind.map.ManyToManyMap;
import net.galnenia.thunwind.map.MapMap;
import net.galnenia.thunwind.map.MemberMap;
import net.galnenia.thunwind.map.OneToManyMap;
import net.galnenia.thunwind.map.ToOneMap;
import net.galnenia.thunwind.map.ValueCollectionMap;
import net.galnenia.thunwind.map.ValueMemberMap;
import net.galnenia.thunwind.oql.DeleteOqlExpression;
import net.galnenia.thunwind.oql.OqlFullTextSearchExpression;
import net.galnenia.thunwind.oql.OqlMakeContext;
import net.galnenia.thunwind.oql.OqlQueryExpression;
import net.galnenia.thunwind.oql.OqlSelectItem;
import net.galnenia.thunwind.oql.RealOqlExpression;
import net.galnenia.thunwind.oql.SelectOqlQueryExpression;
import net.galnenia.thunwind.oql.UpdateOqlExpression;
import net.galnenia.thunwind.oql.ValueOqlExpression;
import net.galnenia.thunwind.templet.QueryTemplateProcessor;
import net.galnenia.thunwind.util.NativeSqlInfo;
import net.galnenia.thunwind.util.ParameterizedSql;
import net.galnenia.thunwind.util.UpdateStruct;

/**
 * oql执行
 *
 */
public class OQLQuery{

    /**
     * Cleared when template initialisation throws, so every entry point then skips template
     * processing and uses the OQL text as given.
     */
    private static boolean useTemplate = true;

    static {
        // Any Throwable, including linkage errors, is caught here so that a failing template
        // engine cannot stop this class from loading.
        try {
            QueryTemplateProcessor.init();
        }catch (Throwable e){
            useTemplate = false;
        }
    }

    /**
     * oql执行内容
     *
     */
    private static class LoadContext{

        /**
         * Every select item of the statement, including items whose isToResult is false; only the
         * to-result items add values to a row.
         */
        private List<OqlSelectItem> selectItems;
        /**
         * Requested element type of one row; null, Object or Object[] means an Object[] row when
         * more than one item is returned.
         */
        private Class<?> returnType;
        /**
         * Last JDBC column read for the current row; rest sets it to 0 and getColumnIndex
         * pre-increments it, so the first column read is 1.
         */
        private int columnIndex;
        /**
         * -1 means not yet counted; getResultCount fills it together with firstItem and
         * returnFirstOnly on first use.
         */
        private int resultCount = -1;
        /**
         * True when the first to-result item's type is exactly returnType, so a multi-item row
         * yields just that first item's value.
         */
        private boolean returnFirstOnly;
        private OqlSelectItem firstItem;
        /**
         * Cache of writable bean properties by alias; a name that cannot be resolved or is
         * read-only is cached as null so reflection is tried only once.
         */
        private Map<String,PropertyInfo> propertys;
        /**
         * Related objects still to be loaded after the rows are read, grouped by entity class or
         * by the collection member map that owns them.
         */
        private Map<Object, LazyLoadInfo> lazyLoadInfos;
        /**
         * Java class the dialect picks for each column that has no declared item type, keyed by
         * JDBC column number.
         */
        private Map<Integer,Class> metaTypes;
        private ResultSetMetaData metaData;
        /**
         * Only set for Map.Entry queries; each row puts its first value as key and second as value
         * here, keeping row order.
         */
        private Map<Object,Object> map;

        /**
         * getResultCount runs here with the caller's type, so returnFirstOnly is decided before a
         * single-item Map request has its return type reset to null.
         */
        private LoadContext(List<OqlSelectItem> selectItems, Class<?> returnType) {
            this.selectItems = selectItems;
            this.returnType = returnType;
            if(getResultCount() == 1 && returnType == Map.class){//只查询一列且要求返回Map时，不再限定返回类型
                this.returnType = null;
            }
        }

        /**
         * Called at the start of each row so column numbering starts again from the first column.
         */
        private void rest(){
            this.columnIndex = 0;
        }

        private int getColumnIndex() {
            return ++this.columnIndex;
        }

        /**
         * Counts to-result items once and remembers the first of them; for example items [a (to
         * result), b (not), c (to result)] give 2 with firstItem a.
         */
        private int getResultCount() {
            if(resultCount == -1){
                resultCount = 0;
                for (OqlSelectItem item:selectItems) {
                    if(item.isToResult()){
                        resultCount++;
                        if(firstItem == null) {
                            firstItem = item;
                            returnFirstOnly = item.getType() == returnType;
                        }
                    }
                }
            }
            return resultCount;
        }

        /**
         * Returns null when returnType has no writable property of that name, including when the
         * lookup throws.
         */
        public PropertyInfo getPropertyInfo(String name){
            if(propertys == null) {
                propertys = new HashMap<>();
            }else if(propertys.containsKey(name)){
                return propertys.get(name);
            }
            try{
                PropertyInfo property = BeanUtils.getProperty(returnType,name);
                if(property.isWritable()){
                    propertys.put(name,property);
                    return property;
                }
            }catch (Exception e){
            }
            propertys.put(name,null);
            return null;
        }

        /**
         * Type is either an entity Class or a collection member map object; one LazyLoadInfo is
         * created per distinct type and reused for every row.
         */
        private LazyLoadInfo getLazyLoadInfo(Object type){
            LazyLoadInfo lazyLoadInfo = null;
            if(lazyLoadInfos == null){
                lazyLoadInfos = new HashMap<>();
            }else{
                lazyLoadInfo = lazyLoadInfos.get(type);
            }
            if(lazyLoadInfo == null){
                lazyLoadInfos.put(type, lazyLoadInfo = new LazyLoadInfo(type));
            }
            return lazyLoadInfo;
        }

        /**
         * Result set metadata is read once, on the first column that needs it, and the dialect's
         * class for each column is then cached.
         */
        private Class getMetaType(int column, ResultSet rs, Dialect dialect) throws PersistenceException {
            if(metaTypes == null){
                metaTypes = new HashMap<>();
                try{
                    metaData = rs.getMetaData();
                }catch (SQLException e){
                    throw new PersistenceException(e);
                }
            }
            Integer columnValue = column;
            Class type = metaTypes.get(columnValue);
            if(type == null){
                metaTypes.put(columnValue, type = dialect.getColumnClass(metaData,column));
            }
            return type;
        }
    }

    /**
     * oql执行后延迟加载内容
     *
     */
    private static class LazyLoadInfo{

        /**
         * Decides which loader lazyLoad uses for the keys gathered here.
         */
        private Object type;//为Class代表对象加载，为EntityListMap、OneToManyMap、ManyToManyMap、MapMap、ValueCollectionMap代表集合加载
        /**
         * Entity keys or collection objects to load; kept in insertion order and free of
         * duplicates.
         */
        private List keys = new ArrayList();
        private Set<String> noLazyLoads;//需要同时加载的延迟字段

        private LazyLoadInfo(Object type) {
            this.type = type;
        }

        /**
         * Accepts only base-type values or LazyObjectProxy collection objects and rejects anything
         * else with an error; a key already present is not added again, using a linear scan of the
         * list.
         */
        private void addKey(Object key) {
            if(!DataConvert.isBaseType(key) && !(key instanceof LazyObjectProxy)){
                throw new UtilRuntimeException("frame error:" + key);
            }
            if(!keys.contains(key)){
                keys.add(key);
            }
        }

        /**
         * Property path relative to the loaded entity, for example "owner.name" from the outer
         * item becomes "name" here.
         */
        private void addNoLazyLoad(String property){
            if(noLazyLoads == null){
                noLazyLoads = new HashSet<>();
            }
            noLazyLoads.add(property);
        }
    }

    private RealSession session;
    /**
     * Optional per-position result classes set by setResultTypes; read by getValue and reset to
     * null at the end of every query, so a setting applies only to the next query.
     */
    private Map<Integer,Class> resultTypes;

    OQLQuery(RealSession session){
        this.session = session;
    }

    /**
     * Returns null instead of a list when returnType is void, and a MapList of key-value pairs
     * when returnType is Map.Entry.
     */
    public <T> List<T> query(String oql, Class<T> returnType, Map args) throws PersistenceException {
        // Resolves a named query from the session's package; the result is then run through the
        // template processor with the same args.
        oql = QueryContainer.getQuery(oql, session.getPack());
        if(useTemplate){
            oql = QueryTemplateProcessor.process(oql, args);
        }
        PersistenceManager manager = session.getManager();
        RealOqlExpression expression = manager.parseOql(oql);
        if(!(expression instanceof OqlQueryExpression)){
            throw new PersistenceException("not a query statement:" + oql);
        }
        OqlQueryExpression queryExpression = (OqlQueryExpression) expression;
        OqlMakeContext context = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sql = null;
        try{
            context = new OqlMakeContext(args, manager, session);
            if(queryExpression instanceof SelectOqlQueryExpression){
                SelectOqlQueryExpression selectOqlQueryExpression = (SelectOqlQueryExpression) queryExpression;
                OqlFullTextSearchExpression fullTextSearchExpression = selectOqlQueryExpression.getFullTextSearchExpression();
                // Shortcut: when full-text search has no limit and the select can be answered by a
                // full-text count, the count is returned as the only row and no SQL is run.
                if(fullTextSearchExpression != null && fullTextSearchExpression.getLimit() == null
                        && selectOqlQueryExpression.canCountWithFullText()){
                    String alias = selectOqlQueryExpression.getSelectItems().get(0).getAliasName();
                    context.setFullTextSearchExpression(fullTextSearchExpression);
                    Long count = fullTextSearchExpression.count(context);
                    // A null or negative count means the full-text engine could not count, so the
                    // normal SQL path is taken instead.
                    if(count != null && count >= 0){
                        T value = null;
                        // For a Map result the count is stored under the select alias, if there is
                        // one, and key 0 is also filled.
                        if(returnType == Map.class){
                            Map<Object,Object> map = new HashMap<>(1);
                            if(alias != null){
                                map.put(alias, count);
                            }
                            map.put(0, alias);
                            value = (T) map;
                        }else{
                            value = DataConvert.convertType(returnType, count);
                        }
                        List<T> list = new ArrayList<>(1);
                        list.add(value);
                        return list;
                    }
                }
            }
            sql = expression.getSql(context);
            List<Object> parameters = new ArrayList<>();
            // Replaces named arguments in the generated SQL with '?' placeholders and appends
            // their values to parameters in placeholder order.
            sql = ParameterizedSql.getNativeSql(sql, context.getArgs1(), parameters, session.getDialect());

            List<T> result = null;
            // void results are read only for side effects such as filling the session cache, and
            // Map.Entry results are gathered into the LoadContext map, so neither needs a list.
            if(returnType != void.class && returnType != Map.Entry.class){
                result = new ArrayList<>();
            }
            boolean cacheQuery = session.isCacheQuery();
            QueryKey queryKey = null;
            boolean cacheExists = false;
            // Only list results are cached; the cache key is the final SQL plus parameter values,
            // so the same OQL with different arguments gets separate entries.
            if(cacheQuery && result != null){
                queryKey = new QueryKey(sql, parameters);
                Object queryCache = session.getQueryCache(queryKey);
                // A cached entry that is not a List, such as a queryFirst value for the same SQL,
                // is ignored and the query runs.
                if(queryCache instanceof List){
                    cacheExists = true;
                    result.addAll((List<T>)queryCache);
                }
            }
            if(!cacheExists) {
                pstmt = session.getConnection().prepareStatement(sql);
                if (parameters != null) {
                    session.getDialect().fillStatement(pstmt, parameters, manager);
                }
                rs = pstmt.executeQuery();
                List<OqlSelectItem> selectItems = queryExpression.getSelectItems();
                LoadContext loadContext = new LoadContext(selectItems, returnType);
                if(returnType == Map.Entry.class){
                    // Switches toObject into key-value mode, where each row must have exactly two
                    // result items.
                    loadContext.map = new LinkedHashMap<>();
                }
                while (rs.next()) {
                    Object obj = toObject(rs, loadContext);
                    if (result != null) {
                        result.add((T)obj);
                    }
                }
                // Related entities and collections found in these rows are loaded only after the
                // whole result set is read.
                lazyLoad(loadContext);
                if(returnType == Map.Entry.class){
                    result = new MapList<>(loadContext.map);
                }else if(result != null && cacheQuery){
                    // A copy is cached so later changes to the returned list do not alter the
                    // cached one.
                    session.setQueryCache(queryKey, new ArrayList<>(result));
                }
            }
            return result;
        }catch(SQLException e){
            throw new PersistenceSQLException(sql, e);
        }finally{
            IOUtils.close(rs, pstmt);
            if(context != null) {
                try {
                    context.clear();
                }catch (Throwable e){}
            }
            // Clears per-query result types so they never carry over to the next call, even after
            // an error.
            this.resultTypes = null;
        }
    }

    /**
     * Paged query: counts the matching rows first, then fetches only the requested page; pageNo
     * starts at 1.
     */
    public <T> QueryResult<T> query(String oql, int pageSize, int pageNo, Class<T> returnType, Map args) throws PersistenceException {
        oql = QueryContainer.getQuery(oql, session.getPack());
        if(useTemplate){
            oql = QueryTemplateProcessor.process(oql, args);
        }
        String sql = null;
        PersistenceManager manager = session.getManager();
        RealOqlExpression expression = manager.parseOql(oql);
        if(!(expression instanceof OqlQueryExpression)){
            throw new PersistenceException("not a query statement:" + oql);
        }
        OqlMakeContext context = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try{
            context = new OqlMakeContext(args, manager, session);
            context.setPageSize(pageSize);
            context.setPageNo(pageNo);
            OqlFullTextSearchExpression fullTextSearchExpression = null;
            OqlQueryExpression queryExpression = (OqlQueryExpression) expression;
            if(queryExpression instanceof SelectOqlQueryExpression){
                fullTextSearchExpression = ((SelectOqlQueryExpression)queryExpression).getFullTextSearchExpression();
                if(fullTextSearchExpression != null){
                    // A full-text search with its own limit is left to the SQL; without a limit it
                    // is put on the context so the count and keys come from the full-text engine.
                    if(fullTextSearchExpression.getLimit() != null){
                        fullTextSearchExpression = null;
                    }else {
                        context.setFullTextSearchExpression(fullTextSearchExpression);
                    }
                }
            }

            NativeSqlInfo nativeSqlInfo = queryExpression.getNativeSql(context);
            List<Object> countParameters = new ArrayList<>();
            // The count SQL and its parameters come from the same native SQL info as the page SQL,
            // so both use the same conditions.
            String countSql = nativeSqlInfo.getCountSql(context.getArgs1(), countParameters);
            boolean cacheQuery = session.isCacheQuery();
            Integer recordCount0 = null;//缓存中的条数
            int recordCount = 0;
            QueryKey countQueryKey = null;
            if(cacheQuery){
                countQueryKey = new QueryKey(countSql, countParameters);
                // Cached counts are stored as Integer under the count SQL key; null means not
                // cached.
                recordCount0 = (Integer) session.getQueryCache(countQueryKey);
                if(recordCount0 != null){
                    recordCount = recordCount0;
                }
            }
            Connection connection = null;
            QueryResult<String> fullTextKeys = null;
            if(fullTextSearchExpression != null){
                // With full-text search the total comes from the matching keys, so no count SQL is
                // run.
                fullTextKeys = fullTextSearchExpression.queryKeys(context);
            }
            if(recordCount0 == null){
                if(fullTextKeys == null) {
                    connection = session.getConnection();
                    sql = countSql;
                    pstmt = connection.prepareStatement(countSql);
                    if (countParameters != null) {
                        session.getDialect().fillStatement(pstmt, countParameters, manager);
                    }
                    rs = pstmt.executeQuery();
                    // A count query always returns one row; its first column is the total.
                    rs.next();
                    recordCount = rs.getInt(1);
                    // The count statement is closed and both references cleared here so the page
                    // query can reuse them and the finally block does not close them again.
                    IOUtils.close(rs, pstmt);
                    rs = null;
                    pstmt = null;
                }else{
                    recordCount = fullTextKeys.getTotalCount();
                }
                if(cacheQuery) {
                    session.setQueryCache(countQueryKey, recordCount);
                }
            }
            // pageNo below 1 is treated as the first page.
            if(pageNo < 1){
                pageNo = 1;
            }
            // Row offset of the page; for example pageSize 20 and pageNo 3 give start 40.
            int start = (pageNo - 1) * pageSize;
            // A page beyond the last row, or a full-text search that found no keys, gives an empty
            // page that still reports the total count.
            if(start >= recordCount || (fullTextKeys != null && fullTextKeys.getRecords().isEmpty())){
                return new QueryResult<>(new ArrayList(0), pageSize,pageNo,recordCount);
            }
            int count;
            if(fullTextKeys == null){
                int end = pageNo * pageSize;
                // The last page may be short: with recordCount 45, pageSize 20 and pageNo 3, end
                // is 60, so count is 45 - 40 = 5.
                count = end > recordCount ? (recordCount - start) : pageSize;
            }else{
                // With full-text keys the offset becomes 0 and the row count is capped at
                // pageSize, so rows are taken from the keys that queryKeys returned for this
                // context's page settings.
                start = 0;
                count = fullTextKeys.getRecords().size();
                if(count > pageSize){
                    count = pageSize;
                }
            }
            List<Object> parameters = new ArrayList<>();
            String pageSql = nativeSqlInfo.getSql(context.getArgs1(), parameters, start, count);
            QueryKey pageQueryKey = null;
            QueryResult<T> queryResult = null;
            if(cacheQuery){
                pageQueryKey = new QueryKey(pageSql, parameters);
                Object queryCache = session.getQueryCache(pageQueryKey);
                if(queryCache instanceof List){
                    // A cached page is copied and paired with the current recordCount.
                    queryResult = new QueryResult<>(new ArrayList<>((List<T>)queryCache), pageSize,pageNo,recordCount);
                }
            }
            if(queryResult == null){
                List<OqlSelectItem> selectItems = queryExpression.getSelectItems();
                LoadContext loadContext = new LoadContext(selectItems, returnType);

                List<T> result = new ArrayList<>(pageSize);
                // Reuses the connection from the count query when it ran; otherwise a cache hit on
                // the count skipped it and the connection is fetched now.
                if(connection == null){
                    connection = session.getConnection();
                }
                sql = pageSql;
                pstmt = connection.prepareStatement(pageSql);
                if (parameters != null) {
                    session.getDialect().fillStatement(pstmt, parameters, manager);
                }
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    result.add((T)toObject(rs, loadContext));
                }
                lazyLoad(loadContext);
                queryResult = new QueryResult<>(result, pageSize,pageNo,recordCount);
                if(cacheQuery) {
                    // Only the rows are cached; the count has its own cache entry under the count
                    // SQL key.
                    session.setQueryCache(pageQueryKey, new ArrayList<>(result));
                }
            }
            return queryResult;
        }catch(SQLException e){
            throw new PersistenceSQLException(sql, e);
        }finally{
            IOUtils.close(rs, pstmt);
            if(context != null) {
                try {
                    context.clear();
                }catch (Throwable e){}
            }
            this.resultTypes = null;
        }
    }

    /**
     * Returns the first row converted like query does, or null when there is no row; the count
     * shortcut for full-text search applies here too.
     */
    public <T> T queryFirst(String oql, Class<T> returnType, Map args) throws PersistenceException {
        oql = QueryContainer.getQuery(oql, session.getPack());
        if(useTemplate){
            oql = QueryTemplateProcessor.process(oql, args);
        }
        PersistenceManager manager = session.getManager();
        RealOqlExpression expression = manager.parseOql(oql);
        if(!(expression instanceof OqlQueryExpression)){
            throw new PersistenceException("not a query statement:" + oql);
        }
        OqlMakeContext context = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sql = null;
        try{
            context = new OqlMakeContext(args, manager, session);
            OqlQueryExpression queryExpression = (OqlQueryExpression) expression;
            if(queryExpression instanceof SelectOqlQueryExpression){
                SelectOqlQueryExpression selectOqlQueryExpression = (SelectOqlQueryExpression) queryExpression;
                OqlFullTextSearchExpression fullTextSearchExpression = selectOqlQueryExpression.getFullTextSearchExpression();
                if(fullTextSearchExpression != null && fullTextSearchExpression.getLimit() == null
                        && selectOqlQueryExpression.canCountWithFullText()){
                    String alias = selectOqlQueryExpression.getSelectItems().get(0).getAliasName();
                    context.setFullTextSearchExpression(fullTextSearchExpression);
                    Long count = fullTextSearchExpression.count(context);
                    if(count != null && count >= 0){
                        if(returnType == Map.class){
                            Map<Object,Object> map = new HashMap<>(1);
                            if(alias != null){
                                map.put(alias, count);
                            }
                            map.put(0, alias);
                            return (T) map;
                        }
                        return DataConvert.convertType(returnType, count);
                    }
                }
            }
            sql = expression.getSql(context);
            List<Object> parameters = new ArrayList<>();
            sql = ParameterizedSql.getNativeSql(sql, context.getArgs1(), parameters, session.getDialect());

            T result = null;
            boolean cacheQuery = session.isCacheQuery();
            QueryKey queryKey = null;
            if(cacheQuery){
                queryKey = new QueryKey(sql, parameters);
                Object queryCache = session.getQueryCache(queryKey);
                // A List under this key belongs to a list query with the same SQL and is not used
                // as a single value.
                if(!(queryCache instanceof List)){
                    result = (T) queryCache;
                }
            }
            if(result == null) {
                pstmt = session.getConnection().prepareStatement(sql);
                if (parameters != null) {
                    session.getDialect().fillStatement(pstmt, parameters, manager);
                }
                rs = pstmt.executeQuery();
                List<OqlSelectItem> selectItems = queryExpression.getSelectItems();
                if (rs.next()) {
                    LoadContext loadContext = new LoadContext(selectItems, returnType);
                    result = (T)toObject(rs, loadContext);
                    lazyLoad(loadContext);
                }
                if(cacheQuery){
                    // The result is cached even when null; when read back, Null.Object is turned
                    // into null.
                    session.setQueryCache(queryKey, result);
                }
            }else if(result == Null.Object){
                result = null;
            }
            return result;
        }catch(SQLException e){
            throw new PersistenceSQLException(sql, e);
        }finally{
            IOUtils.close(rs, pstmt);
            if(context != null) {
                try {
                    context.clear();
                }catch (Throwable e){}
            }
            this.resultTypes = null;
        }
    }

    /**
     * Varargs are turned into an argument map by CollectionUtils.asMap before the map-based
     * overload runs.
     */
    public <T> T queryCollection(String oql, Class<? extends Collection> collectionType, Object ... args) throws PersistenceException {
        return queryCollection(oql, collectionType, CollectionUtils.asMap(1, args));
    }

    /**
     * Unlike query, no named-query lookup, template processing, caching or result type is applied;
     * multi-item rows become Object[] and single items keep their declared type.
     */
    public <T> T queryCollection(String oql, Class<? extends Collection> collectionType, Map args) throws PersistenceException {
        PersistenceManager manager = session.getManager();
        RealOqlExpression expression = manager.parseOql(oql);
        if(!(expression instanceof OqlQueryExpression)){
            throw new PersistenceException("not a query statement:" + oql);
        }
        OqlQueryExpression queryExpression = (OqlQueryExpression) expression;
        OqlMakeContext context = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sql = null;
        try{
            context = new OqlMakeContext(args, manager, session);
            sql = expression.getSql(context);
            List<Object> parameters = new ArrayList<>();
            sql = ParameterizedSql.getNativeSql(sql, context.getArgs1(), parameters, session.getDialect());

            // Opens and closes the connection around this one statement; closeConnection runs in
            // finally and its errors are ignored.
            session.openConnection();
            pstmt = session.getConnection().prepareStatement(sql);
            if (parameters != null) {
                session.getDialect().fillStatement(pstmt, parameters, manager);
            }
            rs = pstmt.executeQuery();
            List<OqlSelectItem> selectItems = queryExpression.getSelectItems();
            Collection result = createCollection(collectionType);
            LoadContext loadContext = new LoadContext(selectItems, null);
            while (rs.next()) {
                Object obj = toObject(rs, loadContext);
                result.add(obj);
            }
            lazyLoad(loadContext);
            return (T) result;

        }catch(SQLException e){
            throw new PersistenceSQLException(sql, e);
        }finally{
            IOUtils.close(rs, pstmt);
            try {
                session.closeConnection();
            }catch (Throwable e){}
            if(context != null) {
                try {
                    context.clear();
                }catch (Throwable e){}
            }
        }
    }

    /**
     * List, Set and SortedSet map to ArrayList, HashSet and TreeSet; any other type needs a public
     * no-argument constructor.
     */
    public static Collection createCollection(Class<? extends Collection> type) throws PersistenceException {
        if(type == List.class){
            return new ArrayList();
        }
        if(type == Set.class){
            return new HashSet();
        }
        if(type == SortedSet.class){
            return new TreeSet();
        }
        try{
            return type.newInstance();
        }catch(RuntimeException e){
            throw e;
        }catch(Exception e){
            throw new PersistenceException("create collection " + type.getName() + " failed:" + e.getMessage(), e);
        }
    }

    /**
     * Executes an update or delete OQL statement and returns the affected row count; query
     * statements are rejected.
     */
    public int update(String oql, Map args) throws PersistenceException {
        oql = QueryContainer.getQuery(oql, session.getPack());
        // With no arguments neither template processing nor placeholder conversion is done, so the
        // generated SQL runs as is.
        boolean arg = args != null && !args.isEmpty();
        if(arg && useTemplate){
            oql = QueryTemplateProcessor.process(oql, args);
        }
        PersistenceManager manager = session.getManager();
        RealOqlExpression expression = manager.parseOql(oql);
        if(expression instanceof ValueOqlExpression){
            throw new PersistenceException("cannot update with a query statement:" + oql);
        }else if(expression instanceof UpdateOqlExpression && ((UpdateOqlExpression) expression).getItems() == null){
            throw new PersistenceException("missing set in \"" + oql + "\"");
        }
        OqlMakeContext context = null;
        String sql = null;
        PreparedStatement pstmt = null;
        try{
            context = new OqlMakeContext(args, manager, session);
            sql = expression.getSql(context);
            // A null SQL means there is nothing to execute, so 0 rows are reported.
            if(sql == null){
                return 0;
            }
            List<Object> parameters = null;
            if(arg){
                parameters = new ArrayList<>();
                sql = ParameterizedSql.getNativeSql(sql, context.getArgs1(), parameters, session.getDialect());
            }

            pstmt = session.getConnection().prepareStatement(sql);
            if(parameters != null){
                session.getDialect().fillStatement(pstmt, parameters, manager);
            }
            int result = pstmt.executeUpdate();
            // After a successful update the session cache for the entity type is cleared, with the
            // flag false for updates and true for deletes.
            if(expression instanceof UpdateOqlExpression){
                session.clearCache(((UpdateOqlExpression)expression).getEntityType(), false);
            }else if(expression instanceof DeleteOqlExpression){
                session.clearCache(((DeleteOqlExpression)expression).getEntityType(), true);
            }
            return result;
        }catch(SQLException e){
            throw new PersistenceSQLException(sql, e);
        }finally{
            IOUtils.close(pstmt);
            if(context != null) {
                try {
                    context.clear();
                }catch (Throwable e){}
            }
        }
    }

    /**
     * Updates every row matching condition with the bean's changed column values and returns the
     * affected row count.
     */
    public int update(Object bean, String condition, Map args) throws PersistenceException {
        Class<?> type = PersistenceManager.getType(bean);
        PersistenceManager manager = session.getManager();
        EntityMap entityMap = manager.getEntityMap(type);
        // A null update structure means there is nothing to write, so no SQL runs and 0 is
        // returned.
        UpdateStruct struct = entityMap.getUpdate(bean,2, session);
        if(struct == null){
            return 0;
        }
        List<Object> parameters = new ArrayList<>();
        StringBuilder buffer = new StringBuilder();
        // Only base-type values go into the set list; each becomes "column=?" with its value added
        // in the same order, for example name and age give "name=?,age=?" with parameters [name,
        // age].
        for (KeyValue column:struct.getColumns()) {
            Object value = column.getValue();
            if(DataConvert.isBaseType(value)){
                if(buffer.length() > 0){
                    buffer.append(",");
                }
                buffer.append(column.getKey()).append("=").append("?");
                parameters.add(column.getValue());
            }
        }
        boolean arg = args != null && !args.isEmpty();
        if(arg && useTemplate){
            condition = QueryTemplateProcessor.process(condition, args);
        }
        // The OQL is a set-less update on the entity with alias this; its SQL holds a "<this>"
        // marker that is replaced by the set list below.
        RealOqlExpression expression = manager.parseOql("update " + BeanUtils.getClassName(entityMap.getType()) + " this where " + condition);
        OqlMakeContext context = null;
        String sql = null;
        PreparedStatement pstmt = null;
        try{
            context = new OqlMakeContext(args, manager, session);
            sql = expression.getSql(context);
            if(arg) {
                // Condition parameters are appended after the set values, matching the order of
                // '?' in "set ... where ...".
                sql = ParameterizedSql.getNativeSql(sql, context.getArgs1(), parameters, session.getDialect());
            }
            sql = sql.replaceFirst("<this>", buffer.toString());

            pstmt = session.getConnection().prepareStatement(sql);
            if(parameters != null){
                session.getDialect().fillStatement(pstmt, parameters, manager);
            }
            int result = pstmt.executeUpdate();
            // The cache for the entity type is cleared after the update, with the flag false as
            // for OQL updates.
            session.clearCache(type, false);
            return result;
        }catch(SQLException e){
            throw new PersistenceSQLException(sql, e);
        }finally{
            IOUtils.close(pstmt);
            if(context != null) {
                try {
                    context.clear();
                }catch (Throwable e){}
            }
        }
    }

    /**
     * Builds a delete OQL with alias this and runs it through update, which also clears the type's
     * cache.
     */
    public int delete(Class<?> type, String condition, Map args) throws PersistenceException {
        return update("delete from " + BeanUtils.getClassName(type) + " this where " + condition,args);
    }

    public <T> List<T> query(String oql, Class<T> returnType, Object ... args) throws PersistenceException {
        return query(oql, returnType, CollectionUtils.asMap(1,args));
    }

    /**
     * No return type: single-item rows keep the item's type and multi-item rows become Object[].
     */
    public <T> List<T> query(String oql, Object ... args) throws PersistenceException {
        return query(oql, (Class)null, args);
    }

    public  <T> List<T> query(String oql, Map args) throws PersistenceException {
        return query(oql, (Class)null, args);
    }

    public <T> QueryResult<T> query(String oql, int pageSize, int pageNo, Class<T> returnType, Object ... args) throws PersistenceException {
        return query(oql, pageSize, pageNo, returnType, CollectionUtils.asMap(1,args));
    }

    public <T> QueryResult<T> query(String oql, int pageSize, int pageNo, Object ... args) throws PersistenceException {
        return query(oql, pageSize, pageNo, (Class)null, CollectionUtils.asMap(1,args));
    }

    public <T> QueryResult<T> query(String oql, int pageSize, int pageNo, Map args) throws PersistenceException {
        return query(oql, pageSize, pageNo, (Class)null, args);
    }

    public <T> T queryFirst(String oql, Class<T> returnType, Object ... args) throws PersistenceException {
        return queryFirst(oql, returnType, CollectionUtils.asMap(1,args));
    }

    public <T> T queryFirst(String oql, Object ... args) throws PersistenceException {
        return (T) queryFirst(oql, (Class) null, CollectionUtils.asMap(1,args));
    }

    public <T> T queryFirst(String oql, Map args) throws PersistenceException {
        return (T) queryFirst(oql, (Class) null, args);
    }

    public int update(String oql, Object ... args) throws PersistenceException {
        return update(oql, CollectionUtils.asMap(1, args));
    }

    public int update(Object bean, String condition, Object ... args) throws PersistenceException {
        return update(bean, condition, CollectionUtils.asMap(1,args));
    }

    public int delete(Class type, String condition, Object ... args) throws PersistenceException {
        return delete(type, condition, CollectionUtils.asMap(1,args));
    }

    /**
     * The statement must select one boolean value; the first row's value is unboxed to the result.
     */
    public boolean exists(String oql, Map args) throws PersistenceException {
        return (Boolean) queryFirst(oql, args);
    }

    public boolean exists(String oql, Object ... args) throws PersistenceException {
        return (Boolean) queryFirst(oql, args);
    }

    /**
     * Builds one row's result; every to-result item is read in select order so the JDBC column
     * position stays in step across items.
     */
    private Object toObject(ResultSet rs, LoadContext loadContext) throws PersistenceException {
        loadContext.rest();
        int n = loadContext.getResultCount();
        // In Map.Entry mode each row must give exactly a key and a value.
        if(loadContext.map != null && n != 2){
            throw new PersistenceException("require two element for map");
        }
        // A single item is returned as its own value, converted to returnType when one is set.
        if(n == 1){
            if(loadContext.returnType == Map.class){
                Map<String, Object> result = new HashMap<>();
                result.put(loadContext.firstItem.getAliasName(), getValue(rs, loadContext.firstItem, 0, null, loadContext));
                return result;
            }
            return getValue(rs, loadContext.firstItem, 0, loadContext.returnType, loadContext);
        }
        Object result = null;
        Object[] array = null;
        Map<Object,Object> map = null;
        Object mapKey = null;
        Object mapValue = null;
        if(loadContext.map != null){

        }else if(loadContext.returnType == null || loadContext.returnType == Object[].class || loadContext.returnType == Object.class){
            result = array = new Object[n];
        }else if(loadContext.returnType == Map.class){
            // Map rows hold each value under its alias when present and also under its position,
            // so "select a.name as n, a.age" gives {n=name, 0=name, 1=age}.
            result = map = new HashMap<>();
        }else if(!loadContext.returnFirstOnly){
            try {
                result = session.createObject(loadContext.returnType);
            }catch (Exception e){
                throw new PersistenceException(e);
            }
        }
        int index = 0;
        for (OqlSelectItem item:loadContext.selectItems) {
            if(item.isToResult()) {
                // Values are read even when they will be discarded, because reading advances the
                // column position for later items.
                Object value = getValue(rs, item, index, null, loadContext);
                if(loadContext.map != null){
                    if(index++ == 0){
                        mapKey = value;
                    }else{
                        mapValue = value;
                    }
                }else if(array != null) {
                    array[index++] = value;
                }else if(map != null){
                    if(item.getAliasName() != null) {
                        map.put(item.getAliasName(), value);
                    }
                    map.put(index++, value);
                }else if(loadContext.returnFirstOnly){
                    if(result == null){
                        result = value;
                    }
                }else if(item.getAliasName() != null) {
                    PropertyInfo property = loadContext.getPropertyInfo(item.getAliasName());
                    try{
                        property.setObject(result, value);
                    }catch (Exception e){
                        throw new PersistenceException(e);
                    }
                }
            }
        }
        // In Map.Entry mode the row itself returns null; only the pair in the shared map is kept.
        if(loadContext.map != null){
            loadContext.map.put(mapKey, mapValue);
        }
        return result;
    }

    /**
     * Reads one item's value: plain items take one column, entity items take all of that entity's
     * selected columns through getBean.
     */
    private Object getValue(ResultSet rs, OqlSelectItem item, int index, Class<?> type, LoadContext loadContext) throws PersistenceException {
        // A result type set for this position replaces the requested type when no type was
        // requested or when it is a subtype of it.
        if(resultTypes != null && resultTypes.size() > index){
            Class c = resultTypes.get(index);
            if(c != null && (type == null || type.isAssignableFrom(c))){
                type = c;
            }
        }
        PersistenceManager manager = session.getManager();
        // The item's own type wins when no type is requested or it is a subtype of the requested
        // one; with no type at all, the dialect picks a class from column metadata.
        if(type == null || (item.getType() != null && type.isAssignableFrom(item.getType()))) {
            type = item.getType();
            if(type == null) {
                int columnIndex = loadContext.getColumnIndex();
                Dialect dialect = manager.getDialect();
                Class metaType = loadContext.getMetaType(columnIndex, rs, dialect);
                return dialect.getValue(rs, columnIndex, metaType, manager);
            }
        }else if(loadContext.columnIndex == 0 && item.getType() != null && item.getType() != String.class){
            if(!DataConvert.isConvertable(type, item.getType())){
                throw new ClassCastException("cannot cast " + item.getType().getName() + " to " + type.getName());
            }
        }
        // Types with an entity mapping are built as beans; all others are read from one column
        // converted to the type.
        EntityMap<?> entityMap = manager.fetchEntityMap(type);
        if(entityMap == null){
            return manager.getDialect().getValue(rs, loadContext.getColumnIndex(), type, manager);
        }else{
            return getBean(rs, entityMap, item, loadContext);
        }
    }

    /**
     * Builds an entity from consecutive columns in the order of the entity's member list, which
     * must match the order of the select's columns; related objects are only queued for loading.
     */
    private <T> T getBean(ResultSet rs, EntityMap<T> entityMap, OqlSelectItem item, LoadContext loadContext) throws PersistenceException {
        T obj = null;
        PersistenceManager manager = session.getManager();
        Dialect dialect = manager.getDialect();
        Object[] keyArray = null;
        int keyIndex = 0;
        for (MemberMap memberMap:entityMap.getMemberList()) {
            if(memberMap instanceof ValueMemberMap){
                // Counts value members, including skipped lazy ones, to know how many columns are
                // left if the key turns out null.
                keyIndex++;
                // A lazy field not asked for with noLazy is skipped without reading a column,
                // since such fields are not in the select.
                if(memberMap.isLazy() && !item.isNoLazy(memberMap.getField())){
                    continue;
                }
                Type type = memberMap.getProperty().getGType();
                Type type0 = type;
                FieldSerializer serializer = memberMap instanceof ColumnMap ? ((ColumnMap) memberMap).getSerializer() : null;
                FieldEncryptor encryptor = memberMap instanceof ColumnMap ? ((ColumnMap) memberMap).getEncryptor() : null;
                if(serializer != null){
                    // Serialized fields are read in their stored type and parsed back into the
                    // field's declared generic type below.
                    type = ((ColumnMap) memberMap).getSerializeType();//被序列化时按序列化后的类型读取
                }
                Object value = dialect.getValue(rs, loadContext.getColumnIndex(), type, manager);
                // A null key means no entity in this row, for example from an outer join; the
                // remaining columns are skipped: with selectCount 5 and the key as second value
                // member, 2 are consumed and 3 added, so the next item starts after all 5.
                if(value == null && entityMap.getKeys().contains(memberMap.getField())){
                    loadContext.columnIndex += (item.getSelectCount() - keyIndex);//说明查询语句没有查询出key，所以不能加载这个对象
                    return null;
                }
                if(obj == null){
                    // The bean is created on the first value with a non-null key; a proxy bean is
                    // flagged as loading while its fields are set.
                    obj = entityMap.create(session);
                    if(obj instanceof ProxyBean){
                        ((ProxyBean) obj).setLoading$(true);
                    }
                }
                if(value != null) {
                    if (serializer != null) {
                        try {
                            value = serializer.parse(value, type0);
                        } catch (Exception e) {
                            throw new PersistenceException(e);
                        }
                    }
                    // Encrypted strings are decrypted after deserialising; a null decryption
                    // result keeps the stored value.
                    if (encryptor != null && value instanceof String) {
                        try {
                            String s = encryptor.decrypt((String) value);
                            if (s != null) {
                                value = s;
                            }
                        } catch (Exception e) {
                            throw new PersistenceException(e);
                        }
                    }
                }
                memberMap.set(obj, value);
            }else if(memberMap instanceof ToOneMap){
                ToOneMap toOneMap = (ToOneMap) memberMap;
                EntityMap<?> refEntity = toOneMap.getRefEntity();
                Object[] key = null;
                // A to-one reference takes one column per key field of the referenced entity.
                List<ColumnMap> keys = refEntity.getKeyFields();
                int n = keys.size();
                for (int i = 0; i < n; i++) {
                    Object oneKeyValue = dialect.getValue(rs, loadContext.getColumnIndex(), keys.get(i).getType(), manager);
                    // If any key column is null the reference is left unset and the key's
                    // remaining columns are skipped, for example with 3 key fields and the first
                    // null, 2 more columns are skipped.
                    if(oneKeyValue == null){
                        key = null;
                        loadContext.columnIndex += (n - i - 1);//说明查询语句没有查询出key，所以不能加载这个对象
                        break;
                    }
                    if(key == null){
                        key = new Object[n];
                    }
                    key[i] = oneKeyValue;
                }
                if(key != null){
                    //值为一个包含key值的代理对象
                    memberMap.set(obj, KeyProxy.createObject(refEntity.getType(), session, key));
                    //如果只有一个主键 并且不需要懒加载
                    if(key.length == 1 && (!memberMap.isLazy() || item.isNoLazy(memberMap.getField()))){
                        Class<?> refType = ((ToOneMap) memberMap).getRefType();
                        // Single-key references that are eager or requested with noLazy and not
                        // yet cached are queued so all of them load in one batch after the rows.
                        if(!session.inCache(refType, key)){
                            LazyLoadInfo lazyLoadInfo = loadContext.getLazyLoadInfo(refType);
                            lazyLoadInfo.addKey(key[0]);
                            // Only when the first key is queued for this type are the item's
                            // noLazy paths under this field copied, with the field prefix removed.
                            if(lazyLoadInfo.keys.size() == 1 && item.getNoLazys() != null){
                                String field = memberMap.getField() + ".";
                                for (String property : item.getNoLazys()) {
                                    if(property.startsWith(field)){
                                        lazyLoadInfo.addNoLazyLoad(property.substring(field.length()));
                                    }
                                }
                            }
                        }
                    }
                }
            }else if(memberMap instanceof EntityListMap){
                EntityListMap entityListMap = (EntityListMap) memberMap;
                // An entity list member is keyed by one id column read from the row; a null id
                // leaves the member unset.
                Object id = dialect.getValue(rs, loadContext.getColumnIndex(), entityListMap.getIdType(), manager);
                if(id != null) {
                    EntityListCollection collection = entityListMap.createCollection(id,session);
                    memberMap.set(obj, collection);
                    if((!memberMap.isLazy() || item.isNoLazy(memberMap.getField()))
                            && !session.inCache(EntityListCollection.class, collection)) {
                        LazyLoadInfo lazyLoadInfo = loadContext.getLazyLoadInfo(memberMap);
                        lazyLoadInfo.addKey(collection);
                    }
                }
            }else if(memberMap instanceof OneToManyMap){
                // One-to-many collections read no column; they use the bean's own key values,
                // fetched once per bean.
                if(keyArray == null){
                    keyArray = entityMap.getKeyArray(obj);
                }
                EntityListCollection collection = ((OneToManyMap) memberMap).createCollection(keyArray,session);
                memberMap.set(obj, collection);
                // Only single-column keys are queued for batch loading; others keep the collection
                // unloaded.
                if(keyArray.length == 1
                        && (!memberMap.isLazy() || item.isNoLazy(memberMap.getField()))
                        && !session.inCache(EntityListCollection.class, collection)){
                    LazyLoadInfo lazyLoadInfo = loadContext.getLazyLoadInfo(memberMap);
                    lazyLoadInfo.addKey(collection);
                }
            }else if(memberMap instanceof ManyToManyMap){
                // Many-to-many, map and value collection members also read no column and are keyed
                // by the bean's key.
                Object id = entityMap.getKey(obj);
                ManyToManyMap manyToManyMap = (ManyToManyMap) memberMap;
                MiddleTableCollection collection = manyToManyMap.createCollection(id,session);
                memberMap.set(obj, collection);
                if(!(memberMap.isLazy() && !item.isNoLazy(memberMap.getField())) && !session.inCache(MiddleTableCollection.class, collection)) {
                    LazyLoadInfo lazyLoadInfo = loadContext.getLazyLoadInfo(memberMap);
                    lazyLoadInfo.addKey(collection);
                }
            }else if(memberMap instanceof MapMap){
                Object id = entityMap.getKey(obj);
                EntityValueMap map = ((MapMap) memberMap).createMap(id,session);
                memberMap.set(obj, map);
                if(!(memberMap.isLazy() && !item.isNoLazy(memberMap.getField())) && !session.inCache(EntityValueMap.class, map)) {
                    LazyLoadInfo lazyLoadInfo = loadContext.getLazyLoadInfo(memberMap);
                    lazyLoadInfo.addKey(map);
                }
            }else if(memberMap instanceof ValueCollectionMap){
                Object id = entityMap.getKey(obj);
                ValueCollectionCollection collection = ((ValueCollectionMap) memberMap).createCollection(id,session);
                memberMap.set(obj, collection);
                if(!(memberMap.isLazy() && !item.isNoLazy(memberMap.getField())) && !session.inCache(EntityValueMap.class, collection)) {
                    LazyLoadInfo lazyLoadInfo = loadContext.getLazyLoadInfo(memberMap);
                    lazyLoadInfo.addKey(collection);
                }
            }
        }
        if(obj != null){
            try{
                // A failed signature check aborts the load; any other error from the check is
                // logged and loading continues.
                PersistenceManager.verifySign(obj, entityMap, true);
            }catch(SignVerifyException e){
                throw e;
            }catch(Throwable e){
                SystemConfig.error(e);
            }
            if(obj instanceof ProxyBean){
                ((ProxyBean) obj).setLoading$(false);
            }
            // Cached beans let later rows and the batch loading below skip keys already loaded.
            session.putCache(entityMap.getType(), obj);
        }
        return obj;
    }

    private void lazyLoad(LoadContext loadContext) throws PersistenceException {
        // Cleared before the nested queries so result types meant for the outer query do not apply
        // to them.
        this.resultTypes = null;
        if(loadContext.lazyLoadInfos != null){
            for (LazyLoadInfo lazyLoadInfo:loadContext.lazyLoadInfos.values()) {
                lazyLoad(lazyLoadInfo);
            }
        }
    }

    /**
     * Loads one group of queued keys; entity keys are loaded by key-list queries whose results are
     * discarded, since getBean puts each loaded bean into the session cache.
     */
    private void lazyLoad(LazyLoadInfo lazyLoadInfo) throws PersistenceException {
        if(lazyLoadInfo.type instanceof Class){//按主键从数据库加载实体
            Class<?> entityType = (Class<?>) lazyLoadInfo.type;
            EntityMap<?> entityMap = session.getManager().fetchEntityMap(entityType);
            //按主键批量加载所有对象，每批最多500个
            StringBuilder buffer = new StringBuilder("select b");
            if(lazyLoadInfo.noLazyLoads != null){
                for (String property:lazyLoadInfo.noLazyLoads) {
                    // Each requested noLazy property is added as an extra select item of the form
                    // [b.property].
                    buffer.append(",").append("[b.").append(property).append("]");
                }
            }
            // The query ends with an in-list placeholder that the key list passed as the only
            // argument fills; only the first key field is used.
            buffer.append(" from ").append(entityType.getName()).append(" b where b.").append(entityMap.getKeys().get(0)).append(" in :");
            String oql = buffer.toString();
            List<Object> keys = null;
            for (Object key:lazyLoadInfo.keys) {
                // Keys loaded since they were queued, for example by an earlier batch, are
                // skipped.
                if(session.inCache(entityType, key)){
                }else{
                    if(keys == null){
                        keys = new ArrayList<>();
                    }
                    keys.add(key);
                    // Keys are sent in batches of 500, for example 1200 keys give batches of 500,
                    // 500 and 200; the list is cleared and reused after each batch.
                    if(keys.size() == 500){
                        // This nested query can queue and load further related objects through its
                        // own lazyLoad call.
                        query(oql, (Class)lazyLoadInfo.type,keys);
                        keys.clear();
                    }
                }
            }
            if(keys != null && keys.size() > 0){
                query(oql, (Class)lazyLoadInfo.type,keys);
            }
        }else if(lazyLoadInfo.type instanceof EntityListMap){
            // Collection groups are loaded by the collection class's own batch loader using the
            // collection objects gathered in the rows.
            EntityListCollection.load(lazyLoadInfo.keys,session);
        }else if(lazyLoadInfo.type instanceof OneToManyMap){
            EntityListCollection.load(lazyLoadInfo.keys,session);
        }else if(lazyLoadInfo.type instanceof ManyToManyMap){
            MiddleTableCollection.load(lazyLoadInfo.keys,session);
        }else if(lazyLoadInfo.type instanceof MapMap){
            EntityValueMap.load(lazyLoadInfo.keys,session);
        }else if(lazyLoadInfo.type instanceof ValueCollectionMap){
            ValueCollectionCollection.load(lazyLoadInfo.keys,session);
        }
    }

    /**
     * 使用事务，以悲观的方式锁定查询语句查询到的数据
     * @param oql oql语句
     * @param args oql中参数的值
     * @throws PersistenceException
     */
    public void lock(String oql, Map args) throws PersistenceException{
        // Without transaction support the row locks would not last past the statement, so nothing
        // is done.
        if(!session.getDialect().isSupportTransaction()){//不支持事务就不需要加锁
            return;
        }
        oql = QueryContainer.getQuery(oql, session.getPack());
        if(useTemplate){
            oql = QueryTemplateProcessor.process(oql, args);
        }
        PersistenceManager manager = session.getManager();
        RealOqlExpression expression = manager.parseOql(oql);
        if(!(expression instanceof OqlQueryExpression)){
            throw new PersistenceException("not a query statement:" + oql);
        }
        OqlQueryExpression queryExpression = (OqlQueryExpression) expression;
        OqlMakeContext context = null;
        PreparedStatement pstmt = null;
        String sql = null;
        try{
            List<Object> parameters = new ArrayList<>();
            // The dialect provides a row-locking form of the select; the plain args map, not the
            // context's converted arguments, is passed in, and a null SQL means locking is not
            // supported.
            sql = queryExpression.getNativeSql(context = new OqlMakeContext(args, manager, session)).getRowLockSql(args, parameters);
            if(sql == null){//不支持
                return;
            }

            pstmt = session.getConnection().prepareStatement(sql);
            if (parameters != null) {
                session.getDialect().fillStatement(pstmt, parameters, manager);
            }
            // The statement runs only to take the locks; its rows are not read.
            pstmt.execute();
        }catch(SQLException e){
            throw new PersistenceSQLException(sql, e);
        }finally{
            IOUtils.close(pstmt);
            if(context != null) {
                try {
                    context.clear();
                }catch (Throwable e){}
            }
        }
    }

    public void lock(String oql, Object ... args) throws PersistenceException{
        lock(oql, CollectionUtils.asMap(1, args));
    }

    /**
     * Keys are result positions starting at 0, matching the index that toObject passes to
     * getValue.
     */
    public void setResultTypes(Map<Integer, Class> resultTypes) {
        this.resultTypes = resultTypes;
    }
}
