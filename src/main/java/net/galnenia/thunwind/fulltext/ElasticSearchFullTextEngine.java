/*
 * Implements the full-text engine contract against an Elasticsearch server, reached through a REST
 * client proxy that is built once and then reused. initIndex creates or extends a per-table index
 * mapping from a term list. index and delete write and remove single documents by key, and query
 * and count translate the engine's query-expression tree into bool, match, term, range, wildcard
 * and exists queries. These five methods lowercase the table name first, so the same table in any
 * case maps to one index. A separate index named by LAST holds one document per table with its
 * progress values; initLast creates that index before any progress read or write.
 */
package net.galnenia.thunwind.fulltext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.QueryResult;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SynchronizedObjects;
import net.galnenia.nest.restful.CallLog;
import net.galnenia.nest.restful.ServiceCall;
import net.galnenia.thunwind.fulltext.elasticsearch.BoolQuery;
import net.galnenia.thunwind.fulltext.elasticsearch.DataType;
import net.galnenia.thunwind.fulltext.elasticsearch.ElasticSearchClient;
import net.galnenia.thunwind.fulltext.elasticsearch.ElasticSearchException;
import net.galnenia.thunwind.fulltext.elasticsearch.ExistsQuery;
import net.galnenia.thunwind.fulltext.elasticsearch.Hit;
import net.galnenia.thunwind.fulltext.elasticsearch.Hits;
import net.galnenia.thunwind.fulltext.elasticsearch.HitsTotal;
import net.galnenia.thunwind.fulltext.elasticsearch.Index;
import net.galnenia.thunwind.fulltext.elasticsearch.Mapping;
import net.galnenia.thunwind.fulltext.elasticsearch.MatchQuery;
import net.galnenia.thunwind.fulltext.elasticsearch.Property;
import net.galnenia.thunwind.fulltext.elasticsearch.Query;
import net.galnenia.thunwind.fulltext.elasticsearch.QueryList;
import net.galnenia.thunwind.fulltext.elasticsearch.Range;
import net.galnenia.thunwind.fulltext.elasticsearch.RangeQuery;
import net.galnenia.thunwind.fulltext.elasticsearch.Search;
import net.galnenia.thunwind.fulltext.elasticsearch.Settings;
import net.galnenia.thunwind.fulltext.elasticsearch.Sort;
import net.galnenia.thunwind.fulltext.elasticsearch.Source;
import net.galnenia.thunwind.fulltext.elasticsearch.TermQuery;
import net.galnenia.thunwind.fulltext.elasticsearch.TermsQuery;
import net.galnenia.thunwind.fulltext.elasticsearch.WildcardQuery;

public class ElasticSearchFullTextEngine implements FullTextEngine{
    /**
     * Name of the progress index. Each table's progress is kept there in one document whose id is
     * the table name, as passed by the caller.
     */
    public static final String LAST="last_";
    private String server;
    private boolean log;
    /**
     * Upper bound on shards for a newly created index. initIndex caps the requested partition
     * count at this value: a request for 80 partitions with the default of 50 creates 50 shards.
     */
    private int maxShards = 50;
    /**
     * Set by initLast once the progress index is known to exist, so later calls skip the server
     * lookup. It is read and written only inside the synchronized initLast.
     */
    private boolean lastInited;
    private ElasticSearchClient client;
    /**
     * Mappings keyed by lowercased table name, added only when getMapping finds an existing index.
     * initIndex then edits the cached object in place when it adds fields. All access is
     * synchronized on the map itself.
     */
    private final Map<String,Mapping> mappings = new HashMap<>();
    /**
     * Supplies the object that initIndex locks on for a given table name, so mapping checks and
     * changes for that table happen one caller at a time.
     */
    private final SynchronizedObjects<String> synchronizedObjects = new SynchronizedObjects<>();


    public ElasticSearchFullTextEngine(String server) throws Exception {
        this.server = server;
        // The client is built eagerly, so any failure while creating it is thrown from the
        // constructor.
        getClient();
    }

    public ElasticSearchFullTextEngine(String server,boolean log) throws Exception {
        this.server = server;
        // log must be set before getClient runs, because the call listener is attached only when
        // the client is first built.
        this.log=log;
        getClient();
    }

    private ElasticSearchClient getClient() throws Exception {
        if(client==null){
            // The client is a proxy generated by ServiceCall for the ElasticSearchClient interface
            // and pointed at the configured server. With log set, every call also goes to CallLog.
            ServiceCall<ElasticSearchClient> serviceCall = new ServiceCall<>(ElasticSearchClient.class);
            serviceCall.setServer(server);
            if(log){
                serviceCall.setListener(CallLog.INSTANCE);
            }
            client=serviceCall.create();
        }
        return client;
    }

    public int getMaxShards() {
        return maxShards;
    }

    void setMaxShards(int maxShards) {
        // Package-private, so only code in this package, such as the factory, changes the shard
        // cap.
        this.maxShards = maxShards;
    }

    /**
     * Chooses the index field type from the term's Java type. Primitive and boxed numbers and
     * booleans map to their matching type. Dates map to LONG because index stores epoch
     * milliseconds, and enums map to INTEGER to match the integer values that index and
     * createQuery produce. Anything else becomes TEXT when tokenized, which is analyzed for match
     * queries, or KEYWORD, which is matched exactly.
     */
    public DataType getProperty(FullTextTerm term){
        Class<?> type = term.getType();
        if(type==Integer.class || type==int.class){
            return DataType.INTEGER;
        }else if(type==Byte.class||type==byte.class){
            return DataType.BYTE;
        }else if(type==Short.class||type==short.class){
            return DataType.SHORT;
        }else if(type==Long.class||type==long.class){
            return DataType.LONG;
        }else if(type==Float.class||type==float.class){
            return DataType.FLOAT;
        }else if(type==Double.class||type==double.class){
            return DataType.DOUBLE;
        }else if(type==Boolean.class||type==boolean.class){
            return DataType.BOOLEAN;
        }else {
            if(DataConvert.isDate(type)){
                return DataType.LONG;
            }else
            if(Enum.class.isAssignableFrom(type)){
                return DataType.INTEGER;
            }
            if(term.isTokenized()) {
                return DataType.TEXT;
            }else {
                return DataType.KEYWORD;
            }
        }
    }

    @Override
    public void initIndex(String table, int partitionCount, List<FullTextTerm> terms) throws Exception {
        // Counts at or above maxShards are capped. Zero or a negative count sends no shard
        // setting, which leaves the server default.
        if(partitionCount>=maxShards){
            partitionCount=maxShards;
        }
        table=table.toLowerCase();
        ElasticSearchClient client = getClient();
        // The per-table lock is held across lookup, creation and update, so two callers cannot
        // both find no mapping and both try to create the index.
        synchronized (synchronizedObjects.get(table)){
            Mapping mapping;
            // The map is locked on its own because initIndex calls for other tables touch it at
            // the same time under different table locks.
            synchronized (mappings){
                mapping=mappings.get(table);
            }
            if(mapping==null){
                // On a cache miss the server is asked, and a null result means the index does not
                // exist. A mapping created further down is not cached, so the next initIndex for
                // that table reads it back from the server.
                mapping = client.getMapping(table);
                if(mapping!=null){
                    synchronized (mappings){
                        mappings.put(table,mapping);
                    }
                }
            }
            if(mapping==null){
                // For a new index, every term becomes a property with store false, and _source is
                // limited to the stored terms. For example, title (stored) and body (not stored)
                // give _source includes [title]. With no stored terms at all, _source is disabled.
                mapping=new Mapping();
                Source source = new Source();
                Collection<String> storedFields=null;
                for(FullTextTerm term:terms){
                    Property property=new Property();
                    property.setStore(false);
                    property.setType(getProperty(term));
                    if(term.isStored()){
                        if(storedFields==null){
                            storedFields = new ArrayList<>();
                        }
                        storedFields.add(term.getField());
                    }
                    mapping.addProperty(term.getField(),property);

                }
                if(storedFields==null){
                    source.setEnabled(false);
                }else{
                    source.setIncludes(storedFields);
                }
                mapping.set_source(source);
                Index index = new Index(mapping);
                // A shard count is set only when partitionCount is positive.
                if(partitionCount>0){
                    index.setSettings(new Settings().setNumber_of_shards(partitionCount));
                }
                client.createIndex(table,index);
            }else{
                // b records whether the mapping changed. The server is updated only then, so
                // repeating a call with the same terms sends no write.
                boolean b=false;
                Source source = mapping.get_source();
                Collection<String> storedFields=null;
                // If the existing mapping has no _source section, stored flags are ignored for
                // both new and existing fields.
                if(source!=null){
                    storedFields = source.getIncludes();
                }
                for(FullTextTerm term:terms){
                    Property property = mapping.getProperty(term.getField());
                    // A field not yet in the mapping is added with its derived type. Existing
                    // properties keep their type even if the term's type now differs.
                    if(property==null){
                        property=new Property();
                        property.setStore(false);
                        property.setType(getProperty(term));
                        b=true;
                        if(source!=null&&term.isStored()){
                            if(storedFields==null){
                                storedFields = new ArrayList<>();
                            }
                            storedFields.add(term.getField());
                        }
                        mapping.addProperty(term.getField(),property);
                    }else {
                        // A field that already exists but is now marked stored is appended to the
                        // includes list only if it is not already there.
                        if(term.isStored()&&source!=null){
                            if(storedFields==null){
                                storedFields = new ArrayList<>();
                            }
                            if(!storedFields.contains(term.getField())) {
                                b=true;
                                storedFields.add(term.getField());
                            }
                        }
                    }
                }
                if(b){
                    if(source!=null&&storedFields!=null){
                        // A disabled _source is switched back on once at least one field must be
                        // kept in it.
                        if(source.getEnabled()!=null&&!source.getEnabled()){
                            source.setEnabled(true);
                        }
                        source.setIncludes(storedFields);
                    }
                    // The whole mapping is sent. In this branch it is the cached instance, so the
                    // cache already reflects the change.
                    client.setMapping(table,mapping);
                }
            }
        }
    }

    @Override
    public void index(String table, String key, String partition, List<FullTextTerm> terms) throws Exception{
        // Terms for the pseudo-partition "$global" are not indexed; the call returns without
        // contacting the server.
        if("$global".equals(partition)){
            return;
        }
        table=table.toLowerCase();
        ElasticSearchClient client = getClient();
        // Builds the document body. Null values, and values that convert to null, are left out, so
        // the field stays absent rather than set to null.
        Map<String,Object> values=new HashMap<>();
        for(FullTextTerm term:terms){
            Object value = term.getValue();
            if(value==null){
                continue;
            }
            Class<?> type=term.getType();
            // This follows the same type chain as getProperty, so each value fits the field type
            // its mapping declares.
            if(type==Integer.class || type==int.class){
                value=DataConvert.convertType(Integer.class,value);
            }else if(type==Byte.class||type==byte.class){
                value=DataConvert.convertType(Byte.class,value);
            }else if(type==Short.class||type==short.class){
                value=DataConvert.convertType(Short.class,value);
            }else if(type==Long.class||type==long.class){
                value=DataConvert.convertType(Long.class,value);
            }else if(type==Float.class||type==float.class){
                value=DataConvert.convertType(Float.class,value);
            }else if(type==Double.class||type==double.class){
                value=DataConvert.convertType(Double.class,value);
            }else if(type==Boolean.class||type==boolean.class){
                value=DataConvert.convertType(Boolean.class,value);
            }else{
                if(DataConvert.isDate(type)){
                    // Dates become epoch milliseconds, matching the LONG mapping and the
                    // Date-to-milliseconds conversion in createQuery.
                    Date date = DataConvert.convertType(Date.class, value);
                    if(date!=null) {
                        value = date.getTime();
                    }
                }else
                if(Enum.class.isAssignableFrom(type)){
                    value= DataConvert.convertType(Integer.class,value);
                }else {
                    // All other values are sent as strings for TEXT or KEYWORD fields.
                    value = DataConvert.getValueString(value);
                }
            }
            if(value!=null){
                values.put(term.getField(),value);
            }
        }
        // key becomes the document id: the value delete removes by and the value query returns for
        // each hit.
        client.putDocument(table,key,partition, values);
    }

    @Override
    public void delete(String table, String key, String partition) throws Exception {
        table=table.toLowerCase();
        try {
            // The document is removed by id alone. A 404 status, meaning a missing document or
            // index, is ignored; any other status is rethrown.
            getClient().deleteDocument(table, key);
        }catch ( ElasticSearchException ex ){
            if(!"404".equals(ex.getStatus())){
                throw ex;
            }
        }
    }

    @Override
    public void close(String table, Set<String> partitions) throws Exception {

    }

    @Override
    public void flush(String table, Set<String> partitions) throws Exception {

    }

    @Override
    public QueryResult<String> query(String table, String[] partitions, QueryExpression expression, List<FullTextOrder> orders, int start, int count) throws Exception {
        table=table.toLowerCase();
        Query query = createQuery(expression);
        String routing = null;
        // The partitions are joined with commas into a routing value unless the only partition is
        // "$global". For example, {"p1","p2"} gives "p1,p2", while {"$global"} or null sends no
        // routing.
        if(partitions!=null&&(partitions.length>1||!"$global".equals(partitions[0]))){
            routing = StringUtils.concat(partitions,",");
        }
        Search search = new Search(query);
        // A negative count requests no paging, sorting or total; the returned total is then 0.
        // The server returns 10 hits when no size is given, so all hits up to its result window
        // (10000 by default) are asked for.
        if(count>=0) {
            search.setFrom(start);
            search.setSize(count);
            if(orders!=null){
                search.setSort(CollectionUtils.map(orders,order -> new Sort(order.getField(), order.getType())));
            }
        }else {
            search.setSize(10000);
        }
        try {
            Hits hits = getClient().search(table, routing, search);
            int totalCount=0;
            if(count>=0) {
                HitsTotal hitsTotal = hits.getTotal();
                if(hitsTotal!=null) {
                    // The server's long total is narrowed to int.
                    totalCount = (int) hitsTotal.getValue();
                }
            }
            // The result carries only document ids, which are the keys given to index.
            return new QueryResult<>(CollectionUtils.map(hits.getHits(), Hit::get_id), 0, 0, totalCount);
        }catch (ElasticSearchException ex){
            // A missing index (404) gives an empty result instead of an error, for example when
            // searching a table that initIndex has not created.
            if("404".equals(ex.getStatus())){
                return new QueryResult<>(Collections.emptyList(), 0, 0, 0);
            }
            throw ex;
        }
    }

    @Override
    public long count(String table, String[] partitions, QueryExpression expression) throws Exception {
        table=table.toLowerCase();
        Query query = createQuery(expression);
        String routing = null;
        // Uses the same routing rule as query. No paging or sort is sent, because only the number
        // of matches is needed.
        if(partitions!=null&&(partitions.length>1||!"$global".equals(partitions[0]))){
            routing = StringUtils.concat(partitions,",");
        }
        Search search = new Search(query);
        try {
            return getClient().count(table, routing, search);
        }catch (ElasticSearchException ex){
            if("404".equals(ex.getStatus())){
                return 0;
            }
            throw ex;
        }
    }

    /**
     * Translates the expression tree recursively into server query objects, and returns null for
     * any expression type not listed here.
     */
    private Query createQuery(QueryExpression expression){
        if(expression instanceof TextQuery){
            TextQuery textQuery=(TextQuery)expression;
            return createQuery(textQuery.getFields(),textQuery.getExpression());
        }else if(expression instanceof WildcardWordQuery) {
            WildcardWordQuery wildcardWordQuery=(WildcardWordQuery)expression;
            String word = wildcardWordQuery.getWord();
            // SQL-style wildcards are turned into server wildcards: % becomes * and _ becomes ?.
            // For example, "ab%_c" becomes "ab*?c".
            word=word.replaceAll("%","*").replaceAll("_","?");
            return new WildcardQuery(wildcardWordQuery.getField(),word);
        }else if(expression instanceof RangQuery){
            RangQuery rangQuery=(RangQuery)expression;
            Serializable min=rangQuery.getMin();
            Serializable max=rangQuery.getMax();
            String field = rangQuery.getField();
            boolean includeMin = rangQuery.isIncludeMin();
            boolean includeMax = rangQuery.isIncludeMax();
            Range range = new Range();
            // Dates and enums are converted to epoch milliseconds and ordinals to match how
            // index() stores them. An included bound becomes gte/lte, an excluded one gt/lt.
            if(min!=null){
                if(min instanceof Date){
                    min=((Date)min).getTime();
                }else if(min instanceof Enum){
                    min=((Enum)min).ordinal();
                }
                if(!includeMin) {
                    range.setGt(min);
                }else {
                    range.setGte(min);
                }
            }
            if(max!=null){
                if(max instanceof Date){
                    max=((Date)max).getTime();
                }else if(max instanceof Enum){
                    max=((Enum)max).ordinal();
                }
                if(!includeMax) {
                    range.setLt(max);
                }else {
                    range.setLte(max);
                }
            }
            return new RangeQuery(field,range);
        }else if(expression instanceof EqualQuery) {
            EqualQuery equalQuery=(EqualQuery)expression;
            Serializable value=equalQuery.getValue();
            String field = equalQuery.getField();
            // Equality becomes an exact term query. Dates and enums are converted the same way as
            // range bounds.
            if(value instanceof Date){
                value=((Date)value).getTime();
            }else if(value instanceof Enum){
                value=((Enum)value).ordinal();
            }
            return new TermQuery(field,value);
        }else if(expression instanceof SetQuery) {
            SetQuery setQuery=(SetQuery)expression;
            Class<?> type=setQuery.getType();
            Collection<Serializable> values = setQuery.getValues();
            String field = setQuery.getField();
            // Null members are dropped. Dates and enums are converted as elsewhere, and other
            // values are converted to the set's declared type before the terms query is built.
            List<Object> values1=new ArrayList<>(values.size());
            for(Serializable value:values){
                if(value!=null) {
                    if(value instanceof Date){
                        values1.add(((Date)value).getTime());
                    }else if(value instanceof Enum){
                        values1.add(((Enum)value).ordinal());
                    }else {
                        values1.add(DataConvert.convertType(type, value));
                    }
                }
            }
            return new TermsQuery(field,values1);
        }else if(expression instanceof OperationQuery){
            OperationQuery operation=(OperationQuery)expression;
            QueryOperator operator = operation.getOperator();
            // A null operand is passed through as null to the bool clause. A not (whose first
            // operand is null) becomes must_not on its operand, any other operator should.
            Query query1 = operation.getExpression1() == null ? null : createQuery(operation.getExpression1());
            Query query2 = operation.getExpression2() == null ? null : createQuery(operation.getExpression2());
            BoolQuery boolQuery = new BoolQuery();
            if(operator== QueryOperator.and) {
                boolQuery.setMust(query1,query2);
            }else if(operator== QueryOperator.not) {
                boolQuery.setMust_not(query2);
            }else {
                boolQuery.setShould(query1,query2);
            }
            return boolQuery;
        }else if(expression instanceof AndListQuery){
            List<QueryExpression> expressions = ((AndListQuery) expression).getExpressions();
            QueryList queryList=new QueryList();
            QueryList notList=new QueryList();
            for(QueryExpression queryExpression:expressions){
                // Inside an AND list, a "not" operation contributes its second operand as a
                // must_not clause.
                if(queryExpression instanceof OperationQuery&&((OperationQuery) queryExpression).getOperator()==QueryOperator.not){
                    notList.add(createQuery(((OperationQuery) queryExpression).getExpression2()));
                }else{
                    queryList.add(createQuery(queryExpression));
                }
            }
            BoolQuery boolQuery = new BoolQuery();
            boolQuery.setMust(queryList);
            boolQuery.setMust_not(notList);
            return boolQuery;
        }else if(expression instanceof NullQuery) {
            NullQuery nullQuery=(NullQuery)expression;
            String field = nullQuery.getField();
            BoolQuery boolQuery = new BoolQuery();
            // "Is null" becomes must_not exists. Because index leaves out null values, a null
            // field is simply absent.
            boolQuery.setMust_not(new ExistsQuery(field));
            return boolQuery;
        }else if(expression instanceof NotNullQuery) {
            NotNullQuery nullQuery=(NotNullQuery)expression;
            String field = nullQuery.getField();
            return new ExistsQuery(field);
        }
        return null;
    }

    /**
     * A single field needs no bool wrapper. With several fields there is one sub-query per field,
     * combined with should, so a match in any field is enough.
     */
    private Query createQuery(String[] fields, TextQueryExpression expression){
        if(fields.length==1){
            return createQuery(fields[0],expression);
        }
        BoolQuery boolQuery = new BoolQuery();
        QueryList queryList=new QueryList();
        for(String field:fields){
            queryList.add(createQuery(field,expression));
        }
        boolQuery.setShould(queryList);
        return boolQuery;
    }

    /**
     * Builds a match query per word or phrase. And becomes must, not must_not, or should. Unknown
     * expression types return null.
     */
    private Query createQuery(String field, TextQueryExpression expression){
        if(expression instanceof TextQueryOperation){
            TextQueryOperation operation=(TextQueryOperation)expression;
            QueryOperator operator = operation.getOperator();
            Query query1 = operation.getExpression1() == null ? null : createQuery(field, operation.getExpression1());
            Query query2 = operation.getExpression2() == null ? null : createQuery(field, operation.getExpression2());
            BoolQuery boolQuery = new BoolQuery();
            if(operator== QueryOperator.and) {
                boolQuery.setMust(query1,query2);
            }else if(operator== QueryOperator.not) {
                boolQuery.setMust_not(query2);
            }else {
                boolQuery.setShould(query1,query2);
            }
            return boolQuery;
        }else if(expression instanceof WordExpression||expression instanceof StringExpression) {
            String word;
            if(expression instanceof WordExpression){
                word=((WordExpression)expression).getWord();
            }else {
                word=((StringExpression)expression).getText();
            }
            // Single words and quoted strings both become a match query, and the server analyzes
            // the text.
            return new MatchQuery(field,word);
        }
        return null;

    }

    /**
     * Creates the progress index on first use, with keyword key and partition and long time
     * fields. It is synchronized so that concurrent first calls check and create it once per
     * engine. If creation throws, the flag stays false and the next call tries again.
     */
    private synchronized void initLast() throws Exception {
        if(!lastInited){
            ElasticSearchClient client = getClient();
            Mapping mapping;
            mapping = client.getMapping(LAST);
            if(mapping==null){
                mapping = new Mapping();
                mapping.addProperty("key", DataType.KEYWORD);
                mapping.addProperty("partition", DataType.KEYWORD);
                mapping.addProperty("indexTime", DataType.LONG);
                mapping.addProperty("startTime", DataType.LONG);
                client.createIndex(LAST,mapping);
            }
            lastInited=true;
        }
    }

    @Override
    public Date getLastIndexTime(String table) throws Exception {
        initLast();
        try {
            // Reads the table's progress document; null means no progress has been recorded yet.
            Map<String, Object> values = getClient().getDocument(LAST, table);
            if(values==null){
                return null;
            }
            Object indexTime = values.get("indexTime");
            return new Date(DataConvert.toLong(indexTime));
        }catch (ElasticSearchException ex){
            // Any ElasticSearchException returns null here, whatever its status, while other
            // exception types propagate.
            if("404".equals(ex.getStatus())){
                return null;
            }
            return null;
        }
    }

    @Override
    public void setLastIndexTime(String table, Date date) throws Exception {
        initLast();
        // Stores the time as epoch milliseconds, the form getLastIndexTime reads back.
        getClient().postDocument(LAST, table, null, Collections.singletonMap("indexTime", date.getTime()));
    }

    @Override
    public Date getStartIndexTime(String table) throws Exception {
        initLast();
        try {
            Map<String, Object> values = getClient().getDocument(LAST, table);
            if(values==null){
                return null;
            }
            // Reads startTime from the same per-table document that getLastIndexTime uses.
            Object indexTime = values.get("startTime");
            return new Date(DataConvert.toLong(indexTime));
        }catch (ElasticSearchException ex){
            if("404".equals(ex.getStatus())){
                return null;
            }
            return null;
        }
    }

    @Override
    public <T> T getLastKey0(String table, Class<T> keyType) throws Exception {
        return null;
    }

    @Override
    public <T> T getLastKey(String table, Class<T> keyType) throws Exception {
        initLast();
        try {
            Map<String, Object> values = getClient().getDocument(LAST, table);
            if(values==null){
                return null;
            }
            Object key = values.get("key");
            // The key is stored as a string, and convertType turns it back into the caller's
            // requested type.
            return DataConvert.convertType(keyType,key);
        }catch (ElasticSearchException ex){
            if("404".equals(ex.getStatus())){
                return null;
            }
            return null;
        }
    }

    @Override
    public void setLastKey(String table, Object key) throws Exception {
        initLast();
        // The key is written in string form to the keyword field "key".
        getClient().postDocument(LAST, table, null, Collections.singletonMap("key", DataConvert.getValueString(key)));
    }

    @Override
    public <T> T getLastPartition(String table, Class<T> partitionType) throws Exception {
        initLast();
        try {
            Map<String, Object> values = getClient().getDocument(LAST, table);
            if(values==null){
                return null;
            }
            Object key = values.get("partition");
            // Converts the stored string back into the requested partition type.
            return DataConvert.convertType(partitionType,key);
        }catch (ElasticSearchException ex){
            if("404".equals(ex.getStatus())){
                return null;
            }
            return null;
        }
    }

    @Override
    public void setLastPartition(String table, Object partition) throws Exception {
        initLast();
        // The partition is written in string form to the keyword field "partition".
        getClient().postDocument(LAST, table, null, Collections.singletonMap("partition", DataConvert.getValueString(partition)));
    }

    @Override
    public boolean isRemovePartitionCondition() {
        return false;
    }

    @Override
    public List<String> queryToken(String word) {
        // The word is returned unchanged as its only token, because match queries are analyzed by
        // the server.
        return Collections.singletonList(word);
    }
}
