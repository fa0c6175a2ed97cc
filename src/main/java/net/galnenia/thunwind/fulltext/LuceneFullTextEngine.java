/*
 * Stores and searches records in Lucene indexes on disk, with one index directory per table or per
 * "table/partition" group under a root path, and returns only record keys from searches. Each
 * record is one document keyed by the "key$" field: index replaces any document with the same key,
 * and delete removes it. Writers are cached per group until flush commits them or close commits
 * and releases them, and every change to a group runs under a per-name lock object. query and
 * count turn a QueryExpression tree into a Lucene query, search each requested partition, and
 * merge the sorted hits or join them in order. Small files in the table directory record the last
 * index time, last key and last partition between runs.
 */
package net.galnenia.thunwind.fulltext;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.QueryResult;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SynchronizedObjects;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.thunwind.util.OrderType;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FloatDocValuesField;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.LogMergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

/**
 * Typed values are encoded as Lucene points, stored fields and doc values. A null value becomes a
 * per-type marker, which the NullQuery and NotNullQuery branches of createQuery must match
 * exactly.
 */
public class LuceneFullTextEngine implements FullTextEngine{
    
    // Marker indexed in place of null string values
    public static final String NULL = "$$$$NULL$$$$";

    /**
     * Root directory, always ending in a separator, so a group name can be appended directly to
     * form the index directory.
     */
    private String path;
    /**
     * Charset used to encode string sort values, both for doc values at index time and for the
     * stored values compared when merging partitions, so that the two orders agree.
     */
    private String charset = Charset.defaultCharset().name();
    /**
     * Analyzer given to every new IndexWriter, and also used to split text into phrase terms at
     * query time, so indexed and queried terms are built the same way.
     */
    private Analyzer analyzer;
    /**
     * Optional analyzer that first splits a query word into separate words; while it is null, a
     * word is passed whole to the phrase builder.
     */
    private Analyzer queryAnalyzer;
    /**
     * Open writers keyed by group name; reads and writes of this map happen under its own monitor.
     */
    private final Map<String,IndexWriter> writers = new HashMap<>();
    /**
     * Supplies one lock object per group or table name; index, delete, flush, close and the
     * metadata-file methods synchronize on it so that only one thread works on a given group at a
     * time.
     */
    private final SynchronizedObjects<String> synchronizedObjects = new SynchronizedObjects<>();
    /**
     * Groups whose writer reported deletions since the last close; close uses it to decide whether
     * to force-merge deletes before committing.
     */
    private final Set<String> deletedIndexes = new HashSet<>();

    public LuceneFullTextEngine(){
        this(null,null);
    }

    public LuceneFullTextEngine(String path){
        this(path,null);
    }

    public LuceneFullTextEngine(Analyzer analyzer){
        this(null,analyzer);
    }

    /**
     * Falls back to a "lucene_thunwind/" directory resolved by SystemConfig when no path is given,
     * and to a StandardAnalyzer when no analyzer is given.
     */
    public LuceneFullTextEngine(String path,Analyzer analyzer){
        if(path == null){
            path = SystemConfig.getInstance().getRealPath("lucene_thunwind/");
        }
        // Appends "/" so that "/data/idx" joined with "orders" gives "/data/idx/orders" rather
        // than "/data/idxorders".
        if(!path.endsWith("/") && !path.endsWith("\\")){
            path += "/";
        }
        if(analyzer == null) {
            analyzer = new StandardAnalyzer();
        }

        this.path = path;
        this.analyzer = analyzer;
    }

    /**
     * A null or empty charset keeps the platform default charset set on the field.
     */
    public LuceneFullTextEngine(String path,String charset,Analyzer analyzer){
        this(path,analyzer);
        if(!StringUtils.isEmpty(charset)){
            this.charset = charset;
        }
    }

    public Analyzer getQueryAnalyzer(){
        return queryAnalyzer;
    }

    public void setQueryAnalyzer(Analyzer queryAnalyzer){
        this.queryAnalyzer = queryAnalyzer;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    /**
     * Writers already cached keep the analyzer from their IndexWriterConfig; phrase queries pick
     * up the new analyzer at once.
     */
    public void setAnalyzer(Analyzer analyzer) {
        this.analyzer = analyzer;
    }

    @Override
    public void initIndex(String table,int partitionSize,List<FullTextTerm> terms) {

    }

    /**
     * Upserts one record. The group is "table" or "table/partition", and the old document with the
     * same key is deleted before the new one is added, both under the group lock, so two threads
     * indexing the same key cannot leave two copies. The document is buffered in the writer and
     * becomes visible to readers only after a commit in flush or close.
     */
    @Override
    public void index(String table, String key, String partition, List<FullTextTerm> terms) throws Exception {
        String group = table;
        if(!StringUtils.isEmpty(partition)) {
            group = group + "/" + partition;
        }
        // The writer is fetched inside the group lock, which is what keeps getWriter from creating
        // two writers for one group.
        synchronized (synchronizedObjects.get(group)) {
            IndexWriter writer = getWriter(group);
            // When the long returned by deleteDocuments is positive, the group is recorded so that
            // close will purge the deleted documents.
            long items = writer.deleteDocuments(new Term("key$",key));
            if(items > 0){
                synchronized (deletedIndexes) {
                    deletedIndexes.add(group);
                }
            }
            Document doc = new Document();
            // The key is indexed untokenized and stored, because deletes match it exactly and
            // every query reads it back from the hit documents.
            doc.add(new StringField("key$", key, Field.Store.YES));
            for (FullTextTerm term : terms) {
                Object value = term.getValue();
                String field = term.getField();
                Class type = term.getType();
                // Byte, short and int values share the int encoding. Each numeric branch adds a
                // point field for exact and range queries, a stored field when the value is
                // non-null and stored or sortable, and a doc-values field when sortable, which is
                // what a SortField of the matching type reads.
                if (type == Integer.class || type == int.class || type == Short.class || type == short.class || type == Byte.class || type == byte.class) {
                    // Null is indexed as Integer.MIN_VALUE, the value that NullQuery searches for
                    // and that int range queries exclude when no minimum is given.
                    int intValue = value == null ? Integer.MIN_VALUE : DataConvert.toInt(value);
                    doc.add(new IntPoint(field, intValue));
                    // A null value is never stored, so a sortable null has a doc value but no
                    // stored field, and the partition merge in query sees a null sort value for
                    // it.
                    if (value != null && (term.isSortable() || term.isStored())) {
                        doc.add(new StoredField(field, intValue));
                    }
                    if (term.isSortable()) {
                        doc.add(new NumericDocValuesField(field, intValue));
                    }
                } else if (type == Long.class || type == long.class) {
                    long longValue = value == null ? Long.MIN_VALUE : DataConvert.toLong(value);
                    doc.add(new LongPoint(field, longValue));
                    if (value != null && (term.isSortable() || term.isStored())) {
                        doc.add(new StoredField(field, longValue));
                    }
                    if (term.isSortable()) {
                        doc.add(new NumericDocValuesField(field, longValue));
                    }
                } else if (type == Float.class || type == float.class) {
                    // Null float values are indexed as Float.MIN_VALUE, the smallest positive
                    // float; NullQuery for float fields matches this same value.
                    float floatValue = value == null ? Float.MIN_VALUE : DataConvert.toFloat(value);
                    doc.add(new FloatPoint(field, floatValue));
                    if (value != null && (term.isSortable() || term.isStored())) {
                        doc.add(new StoredField(field, floatValue));
                    }
                    if (term.isSortable()) {
                        doc.add(new FloatDocValuesField(field, floatValue));
                    }
                } else if (type == Double.class || type == double.class) {
                    // Null double values are indexed as Double.MAX_VALUE; the double range query
                    // without a maximum stops one step below it, so these documents stay out of
                    // open-ended ranges.
                    double doubleValue = value == null ? Double.MAX_VALUE : DataConvert.toDouble(value);
                    doc.add(new DoublePoint(field, doubleValue));
                    if (value != null && (term.isSortable() || term.isStored())) {
                        doc.add(new StoredField(field, doubleValue));
                    }
                    if (term.isSortable()) {
                        doc.add(new DoubleDocValuesField(field, doubleValue));
                    }
                } else if (type == Boolean.class || type == boolean.class) {
                    // Booleans become 1 for true, 0 for false and -1 for null, so they can share
                    // the int point, stored-field and sort code.
                    int boolValue = value == null ? -1 : DataConvert.toBoolean(value) ? 1 : 0;
                    doc.add(new IntPoint(field, boolValue));
                    if (value != null && (term.isSortable() || term.isStored())) {
                        doc.add(new StoredField(field, boolValue));
                    }
                    if (term.isSortable()) {
                        doc.add(new NumericDocValuesField(field, boolValue));
                    }
                } else if (DataConvert.isDate(type)) {
                    long longValue;
                    if (value == null) {
                        longValue = Long.MIN_VALUE;
                    } else {
                        java.util.Date date = DataConvert.convertType(java.util.Date.class, value);
                        if(date == null){
                            longValue = Long.MIN_VALUE;
                        }else{
                            longValue = date.getTime();
                        }
                    }
                    doc.add(new LongPoint(field, longValue));
                    if (value != null && (term.isSortable() || term.isStored())) {
                        doc.add(new StoredField(field, longValue));
                    }
                    if (term.isSortable()) {
                        doc.add(new NumericDocValuesField(field, longValue));
                    }
                } else if (Enum.class.isAssignableFrom(type)) {
                    int enumIndex;
                    if (value == null) {
                        enumIndex = -1;
                    } else {
                        // An enum is indexed by its ordinal, so the index and its range queries
                        // depend on the declaration order of the constants; a null value or one
                        // that does not convert becomes -1.
                        Enum e = (Enum) DataConvert.convertType(type, value);
                        if(e != null){
                            enumIndex = e.ordinal();
                        }else{
                            enumIndex = -1;
                        }
                    }
                    doc.add(new IntPoint(field, enumIndex));
                    if (value != null && (term.isSortable() || term.isStored())) {
                        doc.add(new StoredField(field, enumIndex));
                    }
                    if (term.isSortable()) {
                        doc.add(new NumericDocValuesField(field, enumIndex));
                    }
                } else {
                    // A null string is indexed as the NULL marker token, which NullQuery looks up
                    // with a TermQuery; when sortable it gets empty bytes as its sort value.
                    if (value == null) {
                        if (term.isTokenized()) {
                            doc.add(new TextField(field, NULL, Field.Store.NO));
                        } else {
                            doc.add(new StringField(field, NULL, Field.Store.NO));
                        }
                        if (term.isSortable()) {
                            doc.add(new SortedDocValuesField(field, new BytesRef(new byte[0])));
                        }
                    } else {
                        String stringValue = DataConvert.toString(value);
                        if (term.isTokenized()) {
                            // Tokenized strings go into a TextField split by the analyzer, others
                            // into a single-term StringField; the value is stored when sortable as
                            // well, because the partition merge in query reads sort values from
                            // stored fields.
                            doc.add(new TextField(field, stringValue, term.isStored() || term.isSortable() ? Field.Store.YES : Field.Store.NO));
                        } else {
                            doc.add(new StringField(field, stringValue, term.isStored() || term.isSortable() ? Field.Store.YES : Field.Store.NO));
                        }
                        if (term.isSortable()) {
                            // The bytes use the configured charset, the same encoding the merge in
                            // query applies to stored values, so sorting inside a partition and
                            // across partitions compare the same bytes.
                            doc.add(new SortedDocValuesField(field, new BytesRef(stringValue.getBytes(charset))));
                        }

                    }
                }
            }
            // Adding after the delete inside the same lock is what turns index into a replace for
            // an existing key.
            writer.addDocument(doc);
        }
    }

    /**
     * Deletes by key only when the group's directory already holds an index, so deleting from a
     * partition that was never written does not create an empty index directory.
     */
    @Override
    public void delete(String table, String key, String partition) throws Exception {
        String group = table;
        if(!StringUtils.isEmpty(partition)) {
            group = group + "/" + partition;
        }
        // Opens a Directory only to check that an index exists; the write itself goes through the
        // cached writer.
        if(getDirectory(group) != null) {
            long items;
            synchronized (synchronizedObjects.get(group)) {
                IndexWriter writer = getWriter(group);
                items = writer.deleteDocuments(new Term("key$", key));
            }
            if(items > 0){
                synchronized (deletedIndexes) {
                    deletedIndexes.add(group);
                }
            }
        }
    }



    /**
     * Returns the cached writer for a group, or creates the directory and a new IndexWriter and
     * caches it. The map is read and written under its own lock, but creation happens outside it,
     * so callers hold the group lock from synchronizedObjects to keep two threads from opening the
     * same directory.
     */
    private IndexWriter getWriter(String group) throws Exception {
        IndexWriter writer;
        synchronized (writers) {
            writer = writers.get(group);
        }
        if(writer == null){
            String path = getPath(group);
            File file = IOUtils.getDirectoryWithMkdirs(path);
            Directory directory = FSDirectory.open(Paths.get(file.getPath()));
            IndexWriterConfig config = new IndexWriterConfig(analyzer);
            // Log merge policy based on byte size with a merge factor of 10, so about ten segments
            // of similar size are merged into one.
            LogMergePolicy mergePolicy = new LogByteSizeMergePolicy();
            mergePolicy.setMergeFactor(10);
            config.setMergePolicy(mergePolicy);
            writer = new IndexWriter(directory,config);
            synchronized (writers) {
                writers.put(group,writer);
            }
        }
        return writer;
    }

    /**
     * Absolute path of the directory for a table or group name, resolved under the root path.
     */
    private String getPath(String table) {
        return getPath0(table).getAbsolutePath();
    }

    private File getPath0(String table) {
        return new File(path+table);
    }

    /**
     * Returns null when the directory is missing, is not a directory, or holds no Lucene index.
     * Read paths and delete use this to skip groups that were never indexed without creating
     * anything on disk.
     */
    private Directory getDirectory(String table) throws Exception {
        File file = getPath0(table);
        if(!file.exists() || !file.isDirectory()){
            return null;
        }
        FSDirectory directory = FSDirectory.open(Paths.get(file.getAbsolutePath()));
        if(!DirectoryReader.indexExists(directory)){
            return null;
        }
        return directory;
    }

    /**
     * Commits the cached writers of the given partitions so their changes become visible to new
     * readers; groups with no cached writer are skipped, and the writers stay open.
     */
    @Override
    public void flush(String table,Set<String> partitions) throws Exception {
        for (String partition : partitions) {
            String group = table;
            // A null partition names the table's own unpartitioned index.
            if(partition != null) {
                group = group + "/" + partition;
            }
            IndexWriter writer ;
            synchronized (writers) {
                writer = writers.get(group);
            }
            if(writer != null) {
                synchronized (synchronizedObjects.get(group)) {
                    writer.commit();
                }
            }
        }
    }

    /**
     * Commits and closes the cached writers of the given partitions and removes them from the
     * cache, so the next index call for that group opens a new writer.
     */
    @Override
    public void close(String table,Set<String> partitions) throws Exception {
        for (String partition : partitions) {
            String group = table;
            if(partition != null) {
                group = group + "/" + partition;
            }
            // The writer is removed from the cache while the group lock is held, so no index call
            // can pick it up between removal and close.
            synchronized (synchronizedObjects.get(group)) {
                IndexWriter writer ;
                synchronized (writers) {
                    writer = writers.remove(group);
                }
                if(writer != null) {
                    try {
                        boolean deleted;
                        synchronized (deletedIndexes) {
                            deleted = deletedIndexes.remove(group);
                        }
                        // Purges deleted documents only for groups that recorded deletions since
                        // their writer was opened.
                        if(deleted){
                            writer.forceMergeDeletes();
                        }
                        writer.commit();
                    }finally {
                        // Closing in finally releases the writer even if the merge or commit
                        // throws.
                        IOUtils.close(writer);
                    }
                }
            }
        }
    }

    /**
     * Purges deleted documents from one group's index. A short-lived reader counts them first, and
     * only when there are any is a writer taken, removed from the cache, made to merge the
     * deletions away, committed and closed; the debug lines record the count and the time taken in
     * milliseconds.
     */
    public void foreceMergeDeletes(String table,String partition)throws Exception{
        if(partition != null) {
            table = table + "/" + partition;
        }
        Directory directory = getDirectory(table);
        if(directory != null) {
            // Opening a reader on the committed index counts only deletions that have been
            // committed.
            DirectoryReader reader = DirectoryReader.open(directory);
            int deletedCount;
            try {
                deletedCount = reader.numDeletedDocs();
            } finally {
                IOUtils.close(reader);
            }
            if(deletedCount > 0) {
                SystemConfig.debug("lucene merge deletes "+table+",count:"+deletedCount);
                long st = System.currentTimeMillis();
                // The group lock keeps index and delete from using this writer while it merges; it
                // is dropped from the cache first because it is closed at the end.
                synchronized (synchronizedObjects.get(table)) {
                    IndexWriter writer = getWriter(table);
                    synchronized (writers) {
                        writers.remove(table);
                    }
                    try {
                        // Passing true makes the call wait until the merges finish, so the commit
                        // that follows includes the purged segments.
                        writer.forceMergeDeletes(true);
                        writer.commit();
                    }finally {
                        IOUtils.close(writer);
                    }
                }
                long et = System.currentTimeMillis();
                SystemConfig.debug("lucene merge deletes "+table+",count:"+deletedCount+","+(et-st)+"ms");
            }
        }
    }

    /**
     * Runs the partition purge on each subdirectory of the table directory, using the subdirectory
     * name as the partition; plain files in the table directory, such as the timestamp and key
     * files, are skipped.
     */
    public void foreceMergeDeletes(String table)throws Exception{
        String path = getPath(table);
        File file = new File(path);
        if(file.isDirectory()){
            File[] files = file.listFiles();
            if(files != null){
                for (File partition : files) {
                    // Only directories are treated as partitions.
                    if(partition.isDirectory()){
                        foreceMergeDeletes(table,partition.getName());
                    }
                }
            }
        }
    }

    /**
     * Returns the keys of hits from position begin up to begin+size in the requested order, with
     * total set to the sum of hit counts across the partitions searched. Each partition is asked
     * for its top "end" hits, because any of them may belong to the requested page. A null or
     * one-element partition array searches a single index, and several partitions are either
     * merged by sort value or joined one after another.
     */
    @Override
    public QueryResult<String> query(String table, String[] partitions, QueryExpression expression, List<FullTextOrder> orders, int begin, int size) throws Exception{
        Query query = createQuery(expression);
        Sort sort = null;
        // A sort is built only when a page size is given; a negative size returns all hits in
        // relevance order.
        if(size >= 0 && orders != null) {
            int osize = orders.size();
            if(osize > 0) {
                SortField[] sortFields = new SortField[osize];
                for (int i = 0; i < osize; i++) {
                    FullTextOrder order = orders.get(i);
                    Class fieldType = order.getFieldType();
                    SortField.Type type;
                    // These mappings must match the doc-values types written by index: int-like,
                    // boolean and enum fields are int, longs and dates are long, and all other
                    // types sort by the SortedDocValues bytes.
                    if (fieldType == Integer.class || fieldType == int.class || fieldType == Short.class || fieldType == short.class || fieldType == Byte.class || fieldType == byte.class || fieldType == Boolean.class || fieldType == boolean.class || Enum.class.isAssignableFrom(fieldType)) {
                        type = SortField.Type.INT;
                    } else if (fieldType == Long.class || fieldType == long.class || DataConvert.isDate(fieldType)) {
                        type = SortField.Type.LONG;
                    } else if (fieldType == Float.class || fieldType == float.class) {
                        type = SortField.Type.FLOAT;
                    } else if (fieldType == Double.class || fieldType == double.class) {
                        type = SortField.Type.DOUBLE;
                    } else {
                        type = SortField.Type.STRING_VAL;
                    }
                    // The third argument reverses the order when the order type is desc.
                    sortFields[i] = new SortField(order.getField(), type, order.getType() == OrderType.desc);
                }
                sort = new Sort(sortFields);
            }
        }
        if(begin < 0){
            begin = 0;
        }
        int end;
        // With begin 20 and size 10 each partition is asked for its top 30 hits; a negative size
        // asks for up to Integer.MAX_VALUE.
        if(size >= 0){
            end = begin+size;
        }else{
            end = Integer.MAX_VALUE;
        }
        // Several partitions with a sort need a merge; without a sort, per-partition results are
        // joined in partition order.
        if(partitions != null && partitions.length > 1){
            if(sort != null){
                int partitionSize = partitions.length;
                // Readers of partitions with hits stay open until the finally block, because the
                // merge loads documents from them after all searches are done.
                List<DirectoryReader> readers = new ArrayList<>(partitionSize);
                List<ScoreDoc[]> scoreDocss = new ArrayList(partitionSize);
                int total = 0;
                try {
                    for (String partition : partitions) {
                        String groupName = table + "/" + partition;
                        Directory directory = getDirectory(groupName);
                        if (directory != null) {
                            DirectoryReader reader = DirectoryReader.open(directory);
                            IndexSearcher searcher = new IndexSearcher(reader);
                            // Each partition is sorted on its own with the same Sort, so its hits
                            // come back already ordered and the merge only compares the head of
                            // each list.
                            TopFieldDocs topDocs = searcher.search(query, end, sort);
                            total += topDocs.totalHits.value;
                            // Readers with no hits are closed at once and left out, so the reader
                            // and hit lists stay aligned by index.
                            if(topDocs.scoreDocs.length > 0) {
                                readers.add(reader);
                                scoreDocss.add(topDocs.scoreDocs);
                            } else {
                                IOUtils.close(reader);
                            }
                        }
                    }
                    int size0 = readers.size();
                    // When only one partition has hits, its sorted list already is the global
                    // order, so the page is sliced directly.
                    if(size0 == 1){
                        DirectoryReader reader = readers.get(0);
                        ScoreDoc[] scoreDocs = scoreDocss.get(0);
                        // The end is clamped to the hits returned; when begin is past them the key
                        // list is empty.
                        if(end > scoreDocs.length){
                            end = scoreDocs.length;
                        }
                        List<String> keys;
                        if(end <= begin){
                            keys = Collections.emptyList();
                        }else {
                            keys = new ArrayList<>(end - begin);
                            for (int j = begin; j < end; j++) {
                                ScoreDoc scoreDoc = scoreDocs[j];
                                Document doc = reader.document(scoreDoc.doc);
                                keys.add(doc.get("key$"));
                            }
                        }
                        return new QueryResult<>(keys,0,0,total);
                    }else if(size0 > 1){
                        // merge the per-partition sorted hits, taking the best head document each round
                        SortedDoc[] sortedDocs = new SortedDoc[size0];
                        // indexs[i] points at the next unused hit of partition i, and
                        // sortedDocs[i] caches that hit's loaded sort values, so each document is
                        // loaded only once.
                        int [] indexs = new int[size0];
                        int osize = orders.size();
                        int index0 = 0;
                        List<String> keys = null;
                        // Each round takes the best head among all partitions: the first index0
                        // rounds only skip hits up to begin, and later rounds collect keys until
                        // size keys are held or every partition is used up.
                        while (true){
                            SortedDoc sortedDoc0 = null;
                            int i0 = 0;
                            nextDoc:
                            for(int i = 0;i < size0;i++){
                                SortedDoc sortedDoc = sortedDocs[i];
                                // A partition's head is loaded only when its slot is empty, which
                                // happens at the start and after that partition supplied the
                                // previous winner.
                                if(sortedDoc == null) {
                                    int index = indexs [i];
                                    ScoreDoc[] scoreDocs = scoreDocss.get(i);
                                    // A partition that has run out of hits keeps an empty slot and
                                    // takes no further part.
                                    if (scoreDocs.length > index) {
                                        Document doc = readers.get(i).document(scoreDocs[index].doc);
                                        Object[] sortedValues = new Object[orders.size()];
                                        for (int j = 0; j < osize; j++) {
                                            FullTextOrder order = orders.get(j);
                                            String field = order.getField();
                                            Class fieldType = order.getFieldType();
                                            IndexableField indexableField = doc.getField(field);
                                            if(indexableField != null) {
                                                Object value;
                                                // Numeric, date, enum and boolean orders compare the
                                                // stored numeric values; other types compare the
                                                // stored string encoded in the charset, matching the
                                                // bytes used for sorting within a partition.
                                                if (DataConvert.isNumber(fieldType) || DataConvert.isDate(fieldType) || Enum.class.isAssignableFrom(fieldType) || Boolean.class == fieldType || boolean.class == fieldType) {
                                                    value = indexableField.numericValue();
                                                } else {
                                                    value = indexableField.stringValue().getBytes(charset);
                                                }
                                                sortedValues[j] = value;
                                            }
                                        }
                                        sortedDoc = new SortedDoc(doc.get("key$"), sortedValues);
                                        sortedDocs[i] = sortedDoc;
                                    }
                                }
                                // The comparison is lexicographic over the orders: the first order
                                // where the two heads differ decides, with desc preferring the
                                // larger value and asc the smaller.
                                if(sortedDoc != null){
                                    if(sortedDoc0 == null){
                                        sortedDoc0 = sortedDoc;
                                        i0 = i;
                                    }else{
                                        for (int k = 0;k < osize;k++){
                                            FullTextOrder order = orders.get(k);
                                            int r = DataConvert.compare(sortedDoc.sortedValues[k],sortedDoc0.sortedValues[k]);
                                            if(r != 0){
                                                if(order.getType() == OrderType.desc){
                                                    if(r > 0) {
                                                        sortedDoc0 = sortedDoc;
                                                        i0 = i;
                                                    }
                                                }else{
                                                    if(r < 0) {
                                                        sortedDoc0 = sortedDoc;
                                                        i0 = i;
                                                    }
                                                }
                                                // Jumps to the next partition once an order has
                                                // decided; when all orders tie, the head of the
                                                // earlier partition is kept.
                                                continue nextDoc;
                                            }
                                        }
                                    }
                                }
                            }
                            // The winner's slot is cleared and its cursor advanced so that the
                            // next round loads that partition's following hit.
                            if(sortedDoc0 != null){
                                sortedDocs[i0] = null;
                                indexs[i0]++;
                                // keys stays null while skipping, so the first begin winners are
                                // counted and dropped; begin 2 drops the two best hits from all
                                // partitions together.
                                if(keys == null && index0 < begin){
                                    index0++;
                                    continue;
                                }
                                if(keys == null){
                                    keys = new ArrayList<>();
                                }
                                keys.add(sortedDoc0.key);
                                // size is non-negative here, because a sort exists only when size
                                // >= 0.
                                if(keys.size() >= size){
                                    break;
                                }
                            }else {
                                break;
                            }
                        }
                        // When begin lies past every hit, keys is still null and execution falls
                        // through to the empty result with a total of 0.
                        if(keys != null){
                            return new QueryResult<>(keys,0,0,total);
                        }
                    }
                }finally {
                    for (DirectoryReader reader : readers) {
                        IOUtils.close(reader);
                    }
                }
            }else{
                // Without a sort, hits are listed partition by partition in each partition's own
                // relevance order, and index counts the hits already passed in earlier partitions.
                int total = 0;
                List<String> keys = null;
                int index = 0;
                for (String partition : partitions) {
                    String groupName = table + "/" + partition;
                    Directory directory = getDirectory(groupName);
                    if (directory != null) {
                        DirectoryReader reader = DirectoryReader.open(directory);
                        try {
                            IndexSearcher searcher = new IndexSearcher(reader);
                            TopDocs topDocs;
                            if (sort != null) {
                                topDocs = searcher.search(query, end, sort);
                            } else {
                                topDocs = searcher.search(query, end);
                            }
                            total += topDocs.totalHits.value;
                            ScoreDoc[] scoreDocs = topDocs.scoreDocs;
                            if(scoreDocs.length > 0) {
                                // A partition adds keys only once the running position reaches
                                // begin; with begin 5 and a first partition of 3 hits, that
                                // partition is skipped, index becomes 3, and the second partition
                                // starts at its hit 2.
                                if (keys != null || index + scoreDocs.length > begin) {
                                    if (keys == null) {
                                        keys = new ArrayList<>();
                                    }
                                    int start = Math.max(begin - index, 0);
                                    for (int j = start; j < scoreDocs.length; j++) {
                                        ScoreDoc scoreDoc = scoreDocs[j];
                                        Document doc = reader.document(scoreDoc.doc);
                                        keys.add(doc.get("key$"));
                                        // Returns as soon as the page is full, so the total then
                                        // counts only the partitions searched so far.
                                        if (size >= 0 && keys.size() == size) {
                                            return new QueryResult<>(keys, 0, 0, total);
                                        }
                                    }
                                }
                            }
                            // Only a partition's returned hits, not its total, move the position
                            // used for begin.
                            index += scoreDocs.length;
                        } finally {
                            IOUtils.close(reader);
                        }
                    }
                }
                if(keys != null){
                    return new QueryResult<>(keys,0,0,total);
                }
            }
        }else {
            String groupName = table;
            // A single partition is searched as its group directly; a null or empty array searches
            // the unpartitioned table index.
            if(partitions != null && partitions.length == 1){
                groupName = groupName + "/" + partitions[0];
            }
            Directory directory = getDirectory(groupName);
            if (directory != null) {
                DirectoryReader reader = DirectoryReader.open(directory);
                int total;
                List<String> keys;
                try {
                    IndexSearcher searcher = new IndexSearcher(reader);
                    TopDocs topDocs;
                    if (sort != null) {
                        topDocs = searcher.search(query, end, sort);
                    } else {
                        topDocs = searcher.search(query, end);
                    }
                    // The total is the hit count reported by the search, cast to int.
                    total = (int) topDocs.totalHits.value;
                    ScoreDoc[] scoreDocs = topDocs.scoreDocs;
                    if (size >= 0) {
                        if (end > scoreDocs.length) {
                            end = scoreDocs.length;
                        }
                    } else {
                        // A negative size returns every hit returned by the search and ignores
                        // begin.
                        begin = 0;
                        end = scoreDocs.length;
                    }
                    if(end <= begin) {
                        keys = Collections.emptyList();
                    }else {
                        keys = new ArrayList<>(end - begin);
                        for (int i = begin; i < end; i++) {
                            ScoreDoc scoreDoc = scoreDocs[i];
                            Document doc = reader.document(scoreDoc.doc);
                            keys.add(doc.get("key$"));
                        }
                    }
                } finally {
                    IOUtils.close(reader);
                }
                return new QueryResult<>(keys, 0, 0, total);
            }
        }
        // Reached when no searched index exists, or when the merge gathered no keys.
        return new QueryResult<>(Collections.emptyList(),0,0,0);
    }

    /**
     * Counts matching documents without collecting them; with several partitions one collector is
     * shared across their searchers, so its count is the sum over all existing partition indexes,
     * and partitions with no index add nothing.
     */
    @Override
    public long count(String table, String[] partitions, QueryExpression expression) throws Exception {
        Query query = createQuery(expression);
        if(partitions != null && partitions.length > 1){
            TotalHitCountCollector collector = new TotalHitCountCollector();
            for (String partition : partitions) {
                String groupName = table + "/" + partition;
                Directory directory = getDirectory(groupName);
                if (directory != null) {
                    DirectoryReader reader = DirectoryReader.open(directory);
                    try {
                        IndexSearcher searcher = new IndexSearcher(reader);
                        searcher.search(query,collector);
                    } finally {
                        IOUtils.close(reader);
                    }
                }
            }
            return collector.getTotalHits();
        }

        String groupName = table;
        if(partitions != null && partitions.length == 1){
            groupName = groupName + "/" + partitions[0];
        }
        Directory directory = getDirectory(groupName);
        if (directory != null) {
            DirectoryReader reader = DirectoryReader.open(directory);
            IndexSearcher searcher;
            try {
                searcher = new IndexSearcher(reader);
                TotalHitCountCollector collector = new TotalHitCountCollector();
                searcher.search(query,collector);
                return collector.getTotalHits();
            } finally {
                IOUtils.close(reader);
            }
        }
        return 0;
    }

    /**
     * Translates one QueryExpression node into a Lucene query, recursing into boolean nodes. Typed
     * nodes must use the same encodings as index, points for numbers, epoch milliseconds for dates
     * and ordinals for enums, or they will not match the indexed fields. An unknown node type
     * yields null.
     */
    private Query createQuery(QueryExpression expression) {
        if(expression instanceof TextQuery){
            TextQuery textQuery = (TextQuery) expression;
            return createQuery(textQuery.getFields(),textQuery.getExpression());
        }else if(expression instanceof WildcardWordQuery){
            WildcardWordQuery  wildcardWordQuery = (WildcardWordQuery) expression;
            String value = wildcardWordQuery.getWord();
            // SQL-style wildcards become Lucene ones, so "ab%c_" becomes "ab*c?".
            value = value.replaceAll("%","*").replaceAll("_","?");
            return new WildcardQuery(new Term(wildcardWordQuery.getField(),value));
        }else if(expression instanceof RangQuery){
            RangQuery rangQuery = (RangQuery) expression;
            Class type = rangQuery.getType();
            Serializable min = rangQuery.getMin();
            Serializable max = rangQuery.getMax();
            String field = rangQuery.getField();
            boolean includeStart = rangQuery.isIncludeMin();
            boolean includeEnd = rangQuery.isIncludeMax();
            // Exclusive int bounds become inclusive by adding or subtracting 1: greater than 5
            // becomes 6 and less than 10 becomes 9.
            if (type == Integer.class || type == int.class || type == Short.class || type == short.class || type == Byte.class || type == byte.class) {
                // With no minimum the range starts at Integer.MIN_VALUE + 1, which leaves out
                // documents indexed with the null marker Integer.MIN_VALUE.
                int start = min == null ? Integer.MIN_VALUE + 1 : DataConvert.toInt(min);
                int end = max == null ? Integer.MAX_VALUE : DataConvert.toInt(max);
                if(min != null && !includeStart){
                    start += 1;
                }
                if(max != null && !includeEnd){
                    end -= 1;
                }
                return IntPoint.newRangeQuery(field,start,end);
            } else if (type == Long.class || type == long.class) {
                long start = min == null ? Long.MIN_VALUE + 1 : DataConvert.toLong(min);
                long end = max == null ? Long.MAX_VALUE : DataConvert.toLong(max);
                if(min != null && !includeStart){
                    start += 1;
                }
                if(max != null && !includeEnd){
                    end -= 1;
                }
                return LongPoint.newRangeQuery(field,start,end);
            } else if (type == Float.class || type == float.class) {
                // Float and double bounds cannot use plus or minus one, so exclusive bounds move
                // to the neighbouring value given by DataConvert's getMinLargerThan and
                // getMaxLessThan.
                float start = min == null ? Float.NEGATIVE_INFINITY : DataConvert.toFloat(min);
                float end = max == null ? Float.MAX_VALUE : DataConvert.toFloat(max);
                if(min != null && !includeStart){
                    start = DataConvert.getMinLargerThan(start);
                }
                if(max != null && !includeEnd){
                    end = DataConvert.getMaxLessThan(end);
                }
                return FloatPoint.newRangeQuery(field,start,end);
            } else if (type == Double.class || type == double.class) {
                double start = min == null ? Double.NEGATIVE_INFINITY : DataConvert.toDouble(min);
                // With no maximum the range stops one step below Double.MAX_VALUE, the value
                // indexed for null doubles, so those documents are left out.
                double end = max == null ? Math.nextDown(Double.MAX_VALUE) : DataConvert.toDouble(max);
                if(min != null && !includeStart){
                    start = DataConvert.getMinLargerThan(start);
                }
                if(max != null && !includeEnd){
                    end = DataConvert.getMaxLessThan(end);
                }
                return DoublePoint.newRangeQuery(field,start,end);
            } else if (type == Boolean.class || type == boolean.class) {
                int start = DataConvert.toBoolean(min) ? 1 : 0;
                int end = DataConvert.toBoolean(max) ? 1 : 0;
                return IntPoint.newRangeQuery(field,start,end);
            } else if (DataConvert.isDate(type)) {
                // Date bounds become epoch milliseconds; an exclusive bound moves by one
                // millisecond, and a missing minimum starts above the Long.MIN_VALUE null marker.
                Date start = min == null ? null : DataConvert.convertType(java.util.Date.class, min);
                Date end = max == null ? null : DataConvert.convertType(java.util.Date.class, max);
                long startTime = start == null ? Long.MIN_VALUE + 1 : start.getTime();
                long endTime = end == null ? Long.MAX_VALUE : end.getTime();
                if(min != null && !includeStart){
                    startTime += 1;
                }
                if(max != null && !includeEnd){
                    endTime -= 1;
                }
                return LongPoint.newRangeQuery(field,startTime,endTime);
            } else if (Enum.class.isAssignableFrom(type)) {
                // Enum bounds compare ordinals, so "from B" on the constants A, B, C matches
                // ordinals 1 and up; with no minimum the range starts at -1.
                Enum startEnum = min == null ? null : ((Enum) DataConvert.convertType(type, min));
                Enum endEnum = max == null ? null : ((Enum) DataConvert.convertType(type, max));
                int start = startEnum == null ? -1 : startEnum.ordinal();
                int end = endEnum == null ? Integer.MAX_VALUE : endEnum.ordinal();
                if(startEnum != null && !includeStart){
                    start += 1;
                }
                if(endEnum != null && !includeEnd){
                    end -= 1;
                }
                return IntPoint.newRangeQuery(field,start,end);
            }else{
                String start = DataConvert.toString(min);
                String end = DataConvert.toString(max);
                return TermRangeQuery.newStringRange(field, start, end, includeStart, includeEnd);
            }
        }else if(expression instanceof EqualQuery){
            EqualQuery equalQuery = (EqualQuery) expression;
            Class type = equalQuery.getType();
            Serializable value = equalQuery.getValue();
            String field = equalQuery.getField();
            if (type == Integer.class || type == int.class || type == Short.class || type == short.class || type == Byte.class || type == byte.class) {
                int intValue = DataConvert.toInt(value);
                return IntPoint.newExactQuery(field,intValue);
            }else if (type == Long.class || type == long.class) {
                long longValue = DataConvert.toLong(value);
                return LongPoint.newExactQuery(field,longValue);
            }else if (type == Float.class || type == float.class) {
                float floatValue = DataConvert.toFloat(value);
                return FloatPoint.newExactQuery(field,floatValue);
            }else if (type == Double.class || type == double.class) {
                double doubleValue = DataConvert.toDouble(value);
                return DoublePoint.newExactQuery(field,doubleValue);
            }else if (type == Boolean.class || type == boolean.class) {
                int boolValue = DataConvert.toBoolean(value) ? 1 : 0;
                return IntPoint.newExactQuery(field, boolValue);
            }else if (DataConvert.isDate(type)) {
                Date date = DataConvert.convertType(java.util.Date.class,value);
                long longValue = date.getTime();
                return LongPoint.newExactQuery(field,longValue);
            }else if (Enum.class.isAssignableFrom(type)) {
                Enum enumValue = ((Enum) DataConvert.convertType(type, value));
                int intValue = enumValue.ordinal();
                return IntPoint.newExactQuery(field,intValue);
            }else{
                String stringValue = DataConvert.toString(value);
                // String equality is an inclusive range from the value to itself, matching exactly
                // that indexed term.
                return TermRangeQuery.newStringRange(field, stringValue, stringValue, true, true);
            }
        }else if(expression instanceof SetQuery){
            SetQuery setQuery = (SetQuery) expression;
            Class type = setQuery.getType();
            Collection<Serializable> values = setQuery.getValues();
            String field = setQuery.getField();
            // Each value in the set is converted with the same encoding as its type's exact-match
            // query and the Point set query is built from them; dates become epoch milliseconds
            // and enums become ordinals.
            if (type == Integer.class || type == int.class || type == Short.class || type == short.class || type == Byte.class || type == byte.class) {
                int[] intValues = new int[values.size()];
                int i = 0;
                for (Serializable value : values) {
                    intValues[i++] = DataConvert.toInt(value);
                }
                return IntPoint.newSetQuery(field,intValues);
            }else if (type == Long.class || type == long.class) {
                long[] longValues = new long[values.size()];
                int i = 0;
                for (Serializable value : values) {
                    longValues[i++] = DataConvert.toLong(value);
                }
                return LongPoint.newSetQuery(field,longValues);
            }else if (type == Float.class || type == float.class) {
                float[] floatValues = new float[values.size()];
                int i = 0;
                for (Serializable value : values) {
                    floatValues[i++] = DataConvert.toFloat(value);
                }
                return FloatPoint.newSetQuery(field,floatValues);
            }else if (type == Double.class || type == double.class) {
                double[] doubleValues = new double[values.size()];
                int i = 0;
                for (Serializable value : values) {
                    doubleValues[i++] = DataConvert.toDouble(value);
                }
                return DoublePoint.newSetQuery(field,doubleValues);
            }else if (DataConvert.isDate(type)) {
                long[] longValues = new long[values.size()];
                int i = 0;
                for (Serializable value : values) {
                    Date date = DataConvert.convertType(java.util.Date.class,value);
                    longValues[i++] = date.getTime();
                }
                return LongPoint.newSetQuery(field,longValues);
            }else if (Enum.class.isAssignableFrom(type)) {
                int[] intValues = new int[values.size()];
                int i = 0;
                for (Serializable value : values) {
                    Enum enumValue = ((Enum) DataConvert.convertType(type, value));
                    intValues[i++] = enumValue.ordinal();
                }
                return IntPoint.newSetQuery(field,intValues);
            }else{
                // The remaining types are matched as exact terms of their string form.
                BytesRef[] stringValues = new BytesRef[values.size()];
                int i = 0;
                for (Serializable value : values) {
                    String stringValue = DataConvert.toString(value);
                    stringValues[i++] = new BytesRef(stringValue);
                }
                return new TermInSetQuery(field,stringValues);
            }
        }else if(expression instanceof OperationQuery){
            OperationQuery operationQuery = (OperationQuery) expression;
            QueryOperator operator = operationQuery.getOperator();
            QueryExpression expression1 = operationQuery.getExpression1();
            QueryExpression expression2 = operationQuery.getExpression2();
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            if(expression1 != null){
                if(operator == QueryOperator.and){
                    // Under and, a not child is unwrapped and its second expression added as
                    // MUST_NOT, so the negation sits beside the positive clauses in one boolean
                    // query.
                    if(expression1 instanceof OperationQuery && ((OperationQuery) expression1).getOperator() == QueryOperator.not){
                        builder.add(createQuery(((OperationQuery) expression1).getExpression2()), BooleanClause.Occur.MUST_NOT);
                    }else{
                        builder.add(createQuery(expression1), BooleanClause.Occur.MUST);
                    }
                }else{
                    builder.add(createQuery(expression1), operator==QueryOperator.or?BooleanClause.Occur.SHOULD:BooleanClause.Occur.MUST_NOT);
                }
            }
            if(expression2 != null){
                if(operator == QueryOperator.and){
                    if(expression2 instanceof OperationQuery && ((OperationQuery) expression2).getOperator() == QueryOperator.not){
                        builder.add(createQuery(((OperationQuery) expression2).getExpression2()), BooleanClause.Occur.MUST_NOT);
                    }else{
                        builder.add(createQuery(expression2), BooleanClause.Occur.MUST);
                    }
                }else{
                    builder.add(createQuery(expression2), operator==QueryOperator.or?BooleanClause.Occur.SHOULD:BooleanClause.Occur.MUST_NOT);
                }
            }
            return builder.build();
        }else if(expression instanceof AndListQuery){
            List<QueryExpression> expressions = ((AndListQuery) expression).getExpressions();
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            for (QueryExpression e : expressions) {
                if(e instanceof OperationQuery && ((OperationQuery) e).getOperator() == QueryOperator.not){
                    builder.add(createQuery(((OperationQuery) e).getExpression2()), BooleanClause.Occur.MUST_NOT);
                }else {
                    builder.add(createQuery(e), BooleanClause.Occur.MUST);
                }
            }
            return builder.build();
        }else if(expression instanceof NullQuery || expression instanceof NotNullQuery){
            TypeFieldQuery query = (TypeFieldQuery) expression;
            String field = query.getField();
            Class type = query.getType();
            Query rq;

            if (type == Integer.class || type == int.class || type == Short.class || type == short.class || type == Byte.class || type == byte.class) {
                rq = IntPoint.newExactQuery(field,Integer.MIN_VALUE);
            }else if (type == Long.class || type == long.class) {
                rq = LongPoint.newExactQuery(field,Long.MIN_VALUE);
            }else if (type == Float.class || type == float.class) {
                rq = FloatPoint.newExactQuery(field,Float.MIN_VALUE);
            }else if (type == Double.class || type == double.class) {
                rq = DoublePoint.newExactQuery(field,Double.MAX_VALUE);
            }else if (type == Boolean.class || type == boolean.class) {
                rq = IntPoint.newExactQuery(field, -1);
            }else if (DataConvert.isDate(type)) {
                rq = LongPoint.newExactQuery(field,Long.MIN_VALUE);
            }else if (Enum.class.isAssignableFrom(type)) {
                rq = IntPoint.newExactQuery(field, -1);
            }else{
                // String fields use the NULL marker token, which index writes in both tokenized
                // and untokenized form.
                rq = new TermQuery(new Term(field,NULL));
            }
            if(expression instanceof NotNullQuery){
                BooleanQuery.Builder builder = new BooleanQuery.Builder();
                builder.add(new MatchAllDocsQuery(),BooleanClause.Occur.MUST);
                builder.add(rq,BooleanClause.Occur.MUST_NOT);
                rq = builder.build();
            }
            return rq;
        }else{
            return null;
        }
    }

    /**
     * A text query over several fields matches when any field matches, with one SHOULD clause per
     * field built by the single-field method.
     */
    private Query createQuery(String[] fields, TextQueryExpression expression) {
        if(fields.length == 1){
            return createQuery(fields[0],expression);
        }else{
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            for (String field : fields) {
                builder.add(createQuery(field,expression), BooleanClause.Occur.SHOULD);
            }
            return builder.build();
        }
    }

    /**
     * Builds a text query for one field: operation nodes map to boolean clauses in the same way as
     * OperationQuery, word nodes may be split and fuzzy, and string nodes become one exact phrase.
     * Any other node yields null.
     */
    private Query createQuery(String field, TextQueryExpression expression) {
        if(expression instanceof TextQueryOperation) {
            TextQueryOperation operation = (TextQueryOperation) expression;
            QueryOperator operator = operation.getOperator();
            TextQueryExpression expression1 = operation.getExpression1();
            TextQueryExpression expression2 = operation.getExpression2();
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            if(expression1 != null){
                if(operator == QueryOperator.and){
                    if(expression1 instanceof TextQueryOperation && ((TextQueryOperation) expression1).getOperator() == QueryOperator.not){
                        builder.add(createQuery(field,((TextQueryOperation) expression1).getExpression2()), BooleanClause.Occur.MUST_NOT);
                    }else{
                        builder.add(createQuery(field,expression1), BooleanClause.Occur.MUST);
                    }
                }else{
                    builder.add(createQuery(field,expression1), operator==QueryOperator.or?BooleanClause.Occur.SHOULD:BooleanClause.Occur.MUST_NOT);
                }
            }
            if(expression2 != null){
                if(operator == QueryOperator.and){
                    if(expression2 instanceof TextQueryOperation && ((TextQueryOperation) expression2).getOperator() == QueryOperator.not){
                        builder.add(createQuery(field,((TextQueryOperation) expression2).getExpression2()), BooleanClause.Occur.MUST_NOT);
                    }else{
                        builder.add(createQuery(field,expression2), BooleanClause.Occur.MUST);
                    }
                }else{
                    builder.add(createQuery(field,expression2), operator==QueryOperator.or?BooleanClause.Occur.SHOULD:BooleanClause.Occur.MUST_NOT);
                }
            }
            return builder.build();
        }else if(expression instanceof WordExpression || expression instanceof StringExpression) {
            boolean fuzzy = false;
            String word;
            boolean token = false;
            if(expression instanceof WordExpression){
                word = ((WordExpression) expression).getWord();
                // Fuzzy matching applies only to words longer than two characters, since dropping
                // a character from a shorter word leaves one character or none.
                fuzzy = ((WordExpression) expression).isFuzzy() && word.length() > 2;
                token = true;
            }else{
                // String expressions are never split by the query analyzer and never fuzzy.
                word = ((StringExpression) expression).getText();
            }
            return createPhraseQuery(field,word,fuzzy,token);
        }
        return null;
    }

    /**
     * With a query analyzer, a word is split into words and each one must match as its own phrase;
     * when the split gives a single word, the original text is used.
     */
    private Query createPhraseQuery(String field,String word,boolean fuzzy,boolean token){
        if(token && queryAnalyzer != null){
            List<String> words = queryToken(word);
            if(words.size() == 1){
                return createPhraseQuery(field,word,fuzzy);
            }else{
                BooleanQuery.Builder builder = new BooleanQuery.Builder();
                for (String w : words) {
                    builder.add(createPhraseQuery(field,w,fuzzy),BooleanClause.Occur.MUST);
                }
                return builder.build();
            }
        }else{
            return createPhraseQuery(field,word,fuzzy);
        }
    }

    /**
     * Builds an exact phrase or, for fuzzy, an OR of phrases for every copy of the word with one
     * character removed.
     */
    private Query createPhraseQuery(String field,String word,boolean fuzzy){
        if(!fuzzy){
            return createPhraseQuery(field,word,0);
        }else{
            // fuzzy match: any variant of the word with one character dropped
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            int length = word.length();
            for (int i = 0; i < length; i++) {
                String nWord = word.substring(0, i) + word.substring(i + 1);
                // Removing an inner character allows slop 1 and removing the first or last allows
                // none, so "word" gives "ord" with slop 0, "wrd" and "wod" with slop 1, and "wor"
                // with slop 0.
                builder.add(createPhraseQuery(field,nWord,i == 0 || i == length - 1 ? 0 : 1), BooleanClause.Occur.SHOULD);
            }
            return builder.build();
        }
    }

    /**
     * Runs the text through the index analyzer and adds each produced term in order, so a word
     * split into several terms must match them as a phrase, with up to slops positions of movement
     * when slops is positive.
     */
    private PhraseQuery createPhraseQuery(String field, String word, int slops) {
        PhraseQuery.Builder builder = new PhraseQuery.Builder();
        if(slops > 0){
            builder.setSlop(slops);
        }
        TokenStream stream = null;
        try {
            stream = analyzer.tokenStream(field, word);
            // Lucene's TokenStream contract requires reset before incrementToken and end after the
            // last token; without them the stream fails or reports wrong state.
            stream.reset();
            while (stream.incrementToken()) {
                CharTermAttribute attribute = stream.getAttribute(CharTermAttribute.class);
                String term = attribute.toString();
                builder.add(new Term(field,term));
            }
            stream.end();
        }catch (IOException ex){
            ExceptionUtils.wrapException(ex);
        }finally {
            IOUtils.close(stream);
        }
        return builder.build();
    }

    /**
     * The last index time is the modification time of an empty "timestamp" file in the table
     * directory; null means no time was ever set.
     */
    @Override
    public Date getLastIndexTime(String table) throws Exception {
        synchronized (synchronizedObjects.get(table)) {
            File file = new File(getPath(table) + "/timestamp");
            return file.exists() ? new Date(file.lastModified()) : null;
        }
    }

    /**
     * Stores the time by creating the "timestamp" file if needed and setting its modification
     * time, under the table lock so a reader never sees a half-written state.
     */
    @Override
    public void setLastIndexTime(String table, Date date) throws Exception {
        synchronized (synchronizedObjects.get(table)) {
            String path = getPath(table);
            File dir = IOUtils.getDirectoryWithMkdirs(getPath(table));
            // Checks again after getDirectoryWithMkdirs and retries mkdirs, throwing if the
            // directory still cannot be made.
            if ((!dir.isDirectory() || !dir.exists()) && !dir.mkdirs()) {
                throw new IOException("create directory " + dir.getPath() + " fialed");
            }
            File file = new File(path + "/timestamp");
            if (!file.exists() && !file.createNewFile()) {
                throw new IOException("create file " + file.getPath() + " fialed");
            }
            // setLastModified reports failure with false rather than throwing, so the result is
            // turned into an IOException.
            if (!file.setLastModified(date.getTime())) {
                throw new IOException("set last modified for file " + file.getPath() + " fialed");
            }
        }
    }

    /**
     * Reads the modification time of a "starttime" file in the table directory, or null when it
     * does not exist.
     */
    @Override
    public Date getStartIndexTime(String table) throws Exception {
        File file = new File(getPath(table) + "/starttime");
        return file.exists()?new Date(file.lastModified()):null;
    }

    /**
     * Reads the key saved in the "key" file as UTF-8 text converted to keyType; a missing or empty
     * file gives null.
     */
    @Override
    public <T> T getLastKey0(String table, Class<T> keyType) throws Exception {
        synchronized (synchronizedObjects.get(table)) {
            File keyFile = new File(getPath(table) + "/key");
            if (keyFile.exists()) {
                byte[] bytes = IOUtils.fileToBytes(keyFile);
                if (bytes.length == 0) {
                    return null;
                } else {
                    return DataConvert.convertValue(keyType, new String(bytes, "UTF-8"));
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Reads the key saved in the "key_" file, which setLastKey writes, as UTF-8 text converted to
     * keyType; a missing or empty file gives null.
     */
    @Override
    public <T> T getLastKey(String table, Class<T> keyType) throws Exception {
        synchronized (synchronizedObjects.get(table)) {
            File keyFile = new File(getPath(table) + "/key_");
            if (keyFile.exists()) {
                byte[] bytes = IOUtils.fileToBytes(keyFile);
                if (bytes.length == 0) {
                    return null;
                } else {
                    return DataConvert.convertValue(keyType, new String(bytes, "UTF-8"));
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Writes the key's string form as UTF-8 to "key_" in the table directory, creating the
     * directory if needed; getLastKey reads the value back.
     */
    @Override
    public void setLastKey(String table, Object key) throws Exception {
        synchronized (synchronizedObjects.get(table)) {
            String path = getPath(table);
            File dir = IOUtils.getDirectoryWithMkdirs(getPath(table));
            if ((!dir.isDirectory() || !dir.exists()) && !dir.mkdirs()) {
                throw new IOException("create directory " + dir.getPath() + " fialed");
            }
            File file = new File(path + "/key_");
            IOUtils.bytesToFile(DataConvert.toString(key).getBytes("UTF-8"), file);
        }
    }

    /**
     * Reads the last partition from the "partition" file as UTF-8 text converted to partitionType;
     * a missing or empty file gives null.
     */
    @Override
    public <T> T getLastPartition(String table, Class<T> partitionType) throws Exception {
        synchronized (synchronizedObjects.get(table)) {
            File file = new File(getPath(table) + "/partition");
            if (file.exists()) {
                byte[] bytes = IOUtils.fileToBytes(file);
                if (bytes.length == 0) {
                    return null;
                } else {
                    return DataConvert.convertValue(partitionType, new String(bytes, "UTF-8"));
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Writes the partition's string form as UTF-8 to the "partition" file in the table directory,
     * under the table lock.
     */
    @Override
    public void setLastPartition(String table, Object partition) throws Exception {
        synchronized (synchronizedObjects.get(table)) {
            String path = getPath(table);
            File dir = IOUtils.getDirectoryWithMkdirs(getPath(table));
            if ((!dir.isDirectory() || !dir.exists()) && !dir.mkdirs()) {
                throw new IOException("create directory " + dir.getPath() + " fialed");
            }
            File file = new File(path + "/partition");
            IOUtils.bytesToFile(DataConvert.toString(partition).getBytes("UTF-8"), file);
        }
    }

    @Override
    public boolean isRemovePartitionCondition() {
        return true;
    }

    /**
     * Splits a query word with the query analyzer and removes every token contained in another
     * token, so tokens "abc" and "ab" leave only "abc". Without a query analyzer, the word comes
     * back whole as a one-element list.
     */
    @Override
    public List<String> queryToken(String word) {
        if(queryAnalyzer != null) {
            TokenStream stream = null;
            List<String> tokens = new ArrayList();
            try {
                // The field name is empty because only the analyzer's token splitting is wanted
                // here, not any field-specific setup.
                stream = queryAnalyzer.tokenStream("", word);
                stream.reset();
                while (stream.incrementToken()) {
                    CharTermAttribute attribute = stream.getAttribute(CharTermAttribute.class);
                    String term = attribute.toString();
                    tokens.add(term);
                }
                stream.end();
            } catch (IOException ex) {
                ExceptionUtils.wrapException(ex);
            } finally {
                IOUtils.close(stream);
            }
            // drop tokens contained in another token
            tokens.removeIf(s -> tokens.stream().anyMatch(s1 -> s1 != s && s1.contains(s)));
            return tokens;
        }else{
            return Collections.singletonList(word);
        }
    }

    /**
     * Current head hit of one partition during the sorted merge in query: its key plus its stored
     * sort values, in the same order as the requested orders.
     */
    private static class SortedDoc{
        private String key;
        private Object[] sortedValues;

        public SortedDoc(String key,Object[] sortedValues){
            this.key = key;
            this.sortedValues = sortedValues;
        }
    }
}
