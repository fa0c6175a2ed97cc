/*
 * Declares the data-access contract that CrudService forwards its calls to. It covers entity
 * operations by class and key values (get, add, update, save, delete, deleteAll) and three query
 * families: oql, sql and nativeSql. Each family has a list form, a paged form that takes pageSize
 * and page and returns QueryResult, and a First form that returns one object. Each form takes its
 * parameters either as a Map or as positional varargs, optionally with a resultClass. Every method
 * except getId and getDialect declares the broad Exception.
 */
package net.galnenia.crud;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.QueryResult;
import net.galnenia.thunwind.PersistenceException;

public interface CrudDao {

    /**
     * The key values arrive as varargs, so one value or several may be passed; CrudService.get
     * hands its own varargs array straight through.
     */
    public <T> T get(Class<T> clazz, Object... keys) throws Exception;

    public void add(Object obj) throws Exception;

    public void update(Object obj) throws Exception;

    public boolean delete(Class type, Object... keys) throws Exception;

    public void delete(Object obj) throws Exception;

    /**
     * Takes the keys as a Collection and returns an int; CrudService.deleteAll(Class, Object...)
     * wraps its array with Arrays.asList to reach this form.
     */
    public int deleteAll(Class type, Collection keys) throws Exception;


    public <T> List<T> getFieldByKeys(Class<?> type, String field, Collection keys, Class<T> resultClass) throws Exception;

    public boolean save(Object obj) throws Exception;

    /**
     * Java picks this overload for a Map argument in its first, non-varargs resolution phase, so
     * the Map is taken as named parameters rather than as one positional value; a Map held in a
     * variable typed Object goes to the varargs form instead.
     */
    public <T> List<T> oqlQuery(String queryString, Map parameters) throws Exception;

    public <T> List<T> oqlQuery(String queryString, Object... args) throws Exception;

    public <T> List<T> oqlQuery(String queryString, Class<T> resultClass, Map parameters) throws Exception;

    /**
     * When the first argument after the query is a Class object, this overload is more specific
     * than the plain varargs form and wins, so the Class becomes resultClass rather than a
     * positional parameter.
     */
    public <T> List<T> oqlQuery(String queryString, Class<T> resultClass, Object... args) throws Exception;

    /**
     * Paged variants return a QueryResult instead of a List, with page size and page number placed
     * before any resultClass and parameters.
     */
    public <T> QueryResult<T> oqlQuery(String queryString, int pageSize, int page, Map parameters) throws Exception;

    public <T> QueryResult<T> oqlQuery(String queryString, int pageSize, int page, Object... args) throws Exception;

    public <T> QueryResult<T> oqlQuery(String queryString, int pageSize, int page, Class<T> resultClass, Map parameters) throws Exception;

    public <T> QueryResult<T> oqlQuery(String queryString, int pageSize, int page, Class<T> resultClass, Object... args) throws Exception;

    public <T> List<T> sqlQuery(String queryString, Map parameters) throws Exception;

    public <T> List<T> sqlQuery(String queryString, Object... args) throws Exception;

    public <T> List<T> sqlQuery(String queryString, Class<T> resultClass, Map parameters) throws Exception;

    public <T> List<T> sqlQuery(String queryString, Class<T> resultClass, Object... args) throws Exception;

    public <T> QueryResult<T> sqlQuery(String queryString, int pageSize, int page, Map parameters) throws Exception;

    public <T> QueryResult<T> sqlQuery(String queryString, int pageSize, int page, Object... args) throws Exception;

    public <T> QueryResult<T> sqlQuery(String queryString, int pageSize, int page, Class<T> resultClass, Map parameters) throws Exception;

    public <T> QueryResult<T> sqlQuery(String queryString, int pageSize, int page, Class<T> resultClass, Object... args) throws Exception;

    public <T> List<T> nativeSqlQuery(String queryString, Map parameters) throws Exception;

    public <T> List<T> nativeSqlQuery(String queryString, Object... args) throws Exception;

    public <T> List<T> nativeSqlQuery(String queryString, Class<T> resultClass, Map parameters) throws Exception;

    public <T> List<T> nativeSqlQuery(String queryString, Class<T> resultClass, Object... args) throws Exception;

    public <T> QueryResult<T> nativeSqlQuery(String queryString, int pageSize, int page, Map parameters) throws Exception;

    public <T> QueryResult<T> nativeSqlQuery(String queryString, int pageSize, int page, Object... args) throws Exception;

    public <T> QueryResult<T> nativeSqlQuery(String queryString, int pageSize, int page, Class<T> resultClass, Map parameters) throws Exception;

    public <T> QueryResult<T> nativeSqlQuery(String queryString, int pageSize, int page, Class<T> resultClass, Object... args) throws Exception;

    public <T> T oqlQueryFirst(String queryString, Map parameters) throws Exception;

    public <T> T oqlQueryFirst(String queryString, Object... args) throws Exception;

    public <T> T oqlQueryFirst(String queryString, Class<T> resultClass, Map parameters) throws Exception;

    public <T> T oqlQueryFirst(String queryString, Class<T> resultClass, Object... args) throws Exception;

    public <T> T sqlQueryFirst(String queryString, Map parameters) throws Exception;

    public <T> T sqlQueryFirst(String queryString, Object... args) throws Exception;

    public <T> T sqlQueryFirst(String queryString, Class<T> resultClass, Map parameters) throws Exception;

    public <T> T sqlQueryFirst(String queryString, Class<T> resultClass, Object... args) throws Exception;

    public <T> T nativeSqlQueryFirst(String queryString, Map parameters) throws Exception;

    public <T> T nativeSqlQueryFirst(String queryString, Object... args) throws Exception;

    public <T> T nativeSqlQueryFirst(String queryString, Class<T> resultClass, Map parameters) throws Exception;

    public <T> T nativeSqlQueryFirst(String queryString, Class<T> resultClass, Object... args) throws Exception;

    /**
     * Execute methods return an int, which CrudService.markDeleted treats as a count by testing it
     * against zero.
     */
    public int executeOql(String oql, Map parameters) throws Exception;

    public int executeOql(String oql, Object... args) throws Exception;

    public int executeSql(String sql, Map parameters) throws Exception;

    public int executeSql(String sql, Object... args) throws Exception;

    public int executeNativeSql(String sql, Map parameters) throws Exception;

    public int executeNativeSql(String sql, Object... args) throws Exception;

    public void lockWithOql(String oql, Map parameters) throws Exception;

    public void lockWithOql(String oql, Object... args) throws Exception;

    public void lockWithSql(String sql, Map parameters) throws Exception;

    public void lockWithSql(String sql, Object... args) throws Exception;

    public void sqlInsert(String sql, Map<String, Object> values) throws Exception;

    public int sqlUpdate(String idField, String sql, Map<String, Object> fields, Map params) throws Exception;

    public int sqlUpdate(String idField, String sql, Map<String, Object> fields, Object... args) throws Exception;

    /**
     * The only method here that is narrowed to PersistenceException, so its callers need not catch
     * the general Exception.
     */
    public <T> T getId(String tableName, int increment, Class<T> clazz) throws PersistenceException;

    /**
     * Returns a String, separate from the CrudPersistenceDialect object that CrudService obtains
     * from CrudConfig.
     */
    String getDialect();
}
