/*
 * Contract for a full-text backend addressed by table name. initIndex prepares a table's index
 * from its term definitions, and index and delete maintain single documents by key and partition.
 * query and count evaluate a query expression, optionally limited to partitions. The remaining
 * getters and setters record a table's indexing progress: last key, last partition, and start and
 * last index times.
 */
package net.galnenia.thunwind.fulltext;

import java.util.Date;
import java.util.List;
import java.util.Set;

import net.galnenia.commons.util.QueryResult;

public interface FullTextEngine {
    void initIndex(String table,int partitionCount,List<FullTextTerm> terms) throws Exception;
    void index(String table, String key, String partition, List<FullTextTerm> terms) throws Exception;
    void delete(String table, String key, String partition) throws Exception;
    void flush(String table, Set<String> partitions) throws Exception;
    void close(String table, Set<String> partitions) throws Exception;
    /**
     * Returns the keys of matching documents, with paging given by start and count, and sorting by
     * orders.
     */
    QueryResult<String> query(String table, String[] partition, QueryExpression expression, List<FullTextOrder> orders, int start, int count) throws Exception;
    /**
     * Returns the number of documents matching the expression in the given partitions.
     */
    long count(String table, String[] partition, QueryExpression expression) throws Exception;
    Date getLastIndexTime(String table) throws Exception;
    void setLastIndexTime(String table, Date date) throws Exception;
    Date getStartIndexTime(String table) throws Exception;
    <T> T getLastKey0(String table,Class<T> keyType) throws Exception;
    <T> T getLastKey(String table,Class<T> keyType) throws Exception;
    void setLastKey(String table,Object key) throws Exception;
    <T> T getLastPartition(String table, Class<T> partitionType) throws Exception;
    void setLastPartition(String table, Object partition) throws Exception;
    boolean isRemovePartitionCondition();
    List<String> queryToken(String word);
}
