/*
 * Wraps one thunwind session, fixed at construction, and implements CrudDao by forwarding each
 * call to it. Entity reads and writes go straight to the session. Queries, updates and locks go to
 * a query object that is fetched from the session on that call. getSQLQuery takes a flag: false
 * gives the portable SQL query and true the one that passes statements unchanged, so each sql
 * method and its nativeSql twin differ only in that flag. The dao keeps no state beyond the
 * session, so its behaviour across calls is the session's.
 */
package net.galnenia.crud.thunwind;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.QueryResult;
import net.galnenia.crud.CrudDao;
import net.galnenia.crud.util.CrudBeanUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.Session;

/**
 * CrudDao over one thunwind session: oql goes to the session's OQL query, sql to its portable SQL
 * query and nativeSql to its SQL query that passes statements unchanged.
 */
public class ThunwindCrudDao implements CrudDao {
    /**
     * Every method uses this session. It is final, so a dao never moves to another session, and
     * whatever the session keeps between calls is seen by all of them.
     */
    private final Session session;

    public ThunwindCrudDao(Session session) {
        this.session = session;
    }

    /**
     * Package-private, so only classes in this package can reach the session behind a dao.
     */
    Session getSession() {
        return session;
    }

    @Override
    public <T> T get(Class<T> clazz, Object... keys) throws Exception {
        // The varargs keys go on to the session as the same array, so a call with several keys
        // hands them over in the order written.
        return session.get(clazz, keys);
    }

    @Override
    public void add(Object obj) throws Exception {
        session.add(obj);
    }

    @Override
    public void update(Object obj) throws Exception {
        session.update(obj);
    }

    @Override
    public boolean delete(Class type, Object... keys) throws Exception {
        // The keys array goes to the session's varargs form, and the boolean returned is whatever
        // the session reports for this delete.
        return session.delete(type, keys);
    }

    @Override
    public void delete(Object obj) throws Exception {
        session.delete(obj);
    }

    @Override
    public int deleteAll(Class type, Collection keys) throws Exception {
        // The Collection argument picks a session overload that returns an int, so this method
        // returns a count, unlike the boolean of delete by keys.
        return session.delete(type, keys);
    }

    /**
     * Only entities with one key field are supported.
     */
    @Override
    public <T> List<T> getFieldByKeys(Class<?> type, String field, Collection keys, Class<T> resultClass) throws Exception {
        // The key field name comes from the session manager's entity map for the type, and get(0)
        // takes the first key name.
        String keyField = session.getManager().getEntityMap(type).getKeys().get(0);
        // For field code and key id this reads select b.code from W b where b.id in :1, W being
        // the class word of the type. The field and the key are written into the text, while the
        // keys travel as a parameter.
        String oql = "select b." + field + " from " + CrudBeanUtils.getClassWord(type) + " b where b." + keyField + " in :1";
        // The cast makes the whole collection the single positional argument bound to :1, and
        // resultClass types the selected values.
        return session.getOQLQuery().query(oql, resultClass, (Object) keys);
    }

    /**
     * save, add and update are separate session calls; the boolean from save is the session's,
     * passed back unchanged.
     */
    @Override
    public boolean save(Object obj) throws Exception {
        return session.save(obj);
    }

    @Override
    public <T> List<T> oqlQuery(String queryString, Map parameters) throws Exception {
        // The Map overloads forward the parameters map and the Object... overloads forward the
        // argument array. Both fetch the OQL query from the session on each call.
        return session.getOQLQuery().query(queryString, parameters);
    }

    @Override
    public <T> List<T> oqlQuery(String queryString, Object... args) throws Exception {
        return session.getOQLQuery().query(queryString, args);
    }

    @Override
    public <T> List<T> oqlQuery(String queryString, Class<T> resultClass, Map parameters) throws Exception {
        return session.getOQLQuery().query(queryString, resultClass, parameters);
    }

    @Override
    public <T> List<T> oqlQuery(String queryString, Class<T> resultClass, Object... args) throws Exception {
        return session.getOQLQuery().query(queryString, resultClass, args);
    }

    @Override
    public <T> QueryResult<T> oqlQuery(String queryString, int pageSize, int page, Map parameters) throws Exception {
        // The paged forms pass pageSize and page in that order and return a QueryResult instead of
        // a plain list.
        return session.getOQLQuery().query(queryString, pageSize, page, parameters);
    }

    @Override
    public <T> QueryResult<T> oqlQuery(String queryString, int pageSize, int page, Object... args) throws Exception {
        return session.getOQLQuery().query(queryString, pageSize, page, args);
    }

    @Override
    public <T> QueryResult<T> oqlQuery(String queryString, int pageSize, int page, Class<T> resultClass, Map parameters) throws Exception {
        return session.getOQLQuery().query(queryString, pageSize, page, resultClass, parameters);
    }

    @Override
    public <T> QueryResult<T> oqlQuery(String queryString, int pageSize, int page, Class<T> resultClass, Object... args) throws Exception {
        return session.getOQLQuery().query(queryString, pageSize, page, resultClass, args);
    }

    @Override
    public <T> List<T> sqlQuery(String queryString, Map parameters) throws Exception {
        // false picks the portable SQL query; each nativeSql method below repeats its sql twin
        // with true.
        return session.getSQLQuery(false).query(queryString, parameters);
    }

    @Override
    public <T> List<T> sqlQuery(String queryString, Object... args) throws Exception {
        return session.getSQLQuery(false).query(queryString, args);
    }

    @Override
    public <T> List<T> sqlQuery(String queryString, Class<T> resultClass, Map parameters) throws Exception {
        return session.getSQLQuery(false).query(queryString, resultClass, parameters);
    }

    @Override
    public <T> List<T> sqlQuery(String queryString, Class<T> resultClass, Object... args) throws Exception {
        return session.getSQLQuery(false).query(queryString, resultClass, args);
    }

    @Override
    public <T> QueryResult<T> sqlQuery(String queryString, int pageSize, int page, Map parameters) throws Exception {
        return session.getSQLQuery(false).query(queryString, pageSize, page, parameters);
    }

    @Override
    public <T> QueryResult<T> sqlQuery(String queryString, int pageSize, int page, Object... args) throws Exception {
        return session.getSQLQuery(false).query(queryString, pageSize, page, args);
    }

    @Override
    public <T> QueryResult<T> sqlQuery(String queryString, int pageSize, int page, Class<T> resultClass, Map parameters) throws Exception {
        return session.getSQLQuery(false).query(queryString, pageSize, page, resultClass, parameters);
    }

    @Override
    public <T> QueryResult<T> sqlQuery(String queryString, int pageSize, int page, Class<T> resultClass, Object... args) throws Exception {
        return session.getSQLQuery(false).query(queryString, pageSize, page, resultClass, args);
    }

    @Override
    public <T> List<T> nativeSqlQuery(String queryString, Map parameters) throws Exception {
        // true picks the SQL query that passes statements unchanged, so the text must already suit
        // the database whose dialect getDialect names.
        return session.getSQLQuery(true).query(queryString, parameters);
    }

    @Override
    public <T> List<T> nativeSqlQuery(String queryString, Object... args) throws Exception {
        return session.getSQLQuery(true).query(queryString, args);
    }

    @Override
    public <T> List<T> nativeSqlQuery(String queryString, Class<T> resultClass, Map parameters) throws Exception {
        return session.getSQLQuery(true).query(queryString, resultClass, parameters);
    }

    @Override
    public <T> List<T> nativeSqlQuery(String queryString, Class<T> resultClass, Object... args) throws Exception {
        return session.getSQLQuery(true).query(queryString, resultClass, args);
    }

    @Override
    public <T> QueryResult<T> nativeSqlQuery(String queryString, int pageSize, int page, Map parameters) throws Exception {
        return session.getSQLQuery(true).query(queryString, pageSize, page, parameters);
    }

    @Override
    public <T> QueryResult<T> nativeSqlQuery(String queryString, int pageSize, int page, Object... args) throws Exception {
        return session.getSQLQuery(true).query(queryString, pageSize, page, args);
    }

    @Override
    public <T> QueryResult<T> nativeSqlQuery(String queryString, int pageSize, int page, Class<T> resultClass, Map parameters) throws Exception {
        return session.getSQLQuery(true).query(queryString, pageSize, page, resultClass, parameters);
    }

    @Override
    public <T> QueryResult<T> nativeSqlQuery(String queryString, int pageSize, int page, Class<T> resultClass, Object... args) throws Exception {
        return session.getSQLQuery(true).query(queryString, pageSize, page, resultClass, args);
    }

    @Override
    public <T> T oqlQueryFirst(String queryString, Map parameters) throws Exception {
        // queryFirst returns a single result of type T instead of a list. The OQL, portable SQL
        // and native SQL forms split by query object in the same way as the list queries.
        return session.getOQLQuery().queryFirst(queryString, parameters);
    }

    @Override
    public <T> T oqlQueryFirst(String queryString, Object... args) throws Exception {
        return session.getOQLQuery().queryFirst(queryString, args);
    }

    @Override
    public <T> T oqlQueryFirst(String queryString, Class<T> resultClass, Map parameters) throws Exception {
        return session.getOQLQuery().queryFirst(queryString, resultClass, parameters);
    }

    @Override
    public <T> T oqlQueryFirst(String queryString, Class<T> resultClass, Object... args) throws Exception {
        return session.getOQLQuery().queryFirst(queryString, resultClass, args);
    }

    @Override
    public <T> T sqlQueryFirst(String queryString, Map parameters) throws Exception {
        return session.getSQLQuery(false).queryFirst(queryString, parameters);
    }

    @Override
    public <T> T sqlQueryFirst(String queryString, Object... args) throws Exception {
        return session.getSQLQuery(false).queryFirst(queryString, args);
    }

    @Override
    public <T> T sqlQueryFirst(String queryString, Class<T> resultClass, Map parameters) throws Exception {
        return session.getSQLQuery(false).queryFirst(queryString, resultClass, parameters);
    }

    @Override
    public <T> T sqlQueryFirst(String queryString, Class<T> resultClass, Object... args) throws Exception {
        return session.getSQLQuery(false).queryFirst(queryString, resultClass, args);
    }

    @Override
    public <T> T nativeSqlQueryFirst(String queryString, Map parameters) throws Exception {
        return session.getSQLQuery(true).queryFirst(queryString, parameters);
    }

    @Override
    public <T> T nativeSqlQueryFirst(String queryString, Object... args) throws Exception {
        return session.getSQLQuery(true).queryFirst(queryString, args);
    }

    @Override
    public <T> T nativeSqlQueryFirst(String queryString, Class<T> resultClass, Map parameters) throws Exception {
        return session.getSQLQuery(true).queryFirst(queryString, resultClass, parameters);
    }

    @Override
    public <T> T nativeSqlQueryFirst(String queryString, Class<T> resultClass, Object... args) throws Exception {
        return session.getSQLQuery(true).queryFirst(queryString, resultClass, args);
    }

    @Override
    public int executeOql(String oql, Map parameters) throws Exception {
        // The query object's update returns an int, which is passed back as the count. The
        // executeSql and executeNativeSql forms below differ only in which query object runs the
        // text.
        return session.getOQLQuery().update(oql, parameters);
    }

    @Override
    public int executeOql(String oql, Object... args) throws Exception {
        return session.getOQLQuery().update(oql, args);
    }

    @Override
    public int executeSql(String sql, Map parameters) throws Exception {
        return session.getSQLQuery(false).update(sql, parameters);
    }

    @Override
    public int executeSql(String sql, Object... args) throws Exception {
        return session.getSQLQuery(false).update(sql, args);
    }

    @Override
    public int executeNativeSql(String sql, Map parameters) throws Exception {
        return session.getSQLQuery(true).update(sql, parameters);
    }

    @Override
    public int executeNativeSql(String sql, Object... args) throws Exception {
        return session.getSQLQuery(true).update(sql, args);
    }

    @Override
    public void lockWithOql(String oql, Map parameters) throws Exception {
        // Locks run through the same query objects but return nothing. There is an OQL and a
        // portable SQL form, and no native one.
        session.getOQLQuery().lock(oql, parameters);
    }

    @Override
    public void lockWithOql(String oql, Object... args) throws Exception {
        session.getOQLQuery().lock(oql, args);
    }

    @Override
    public void lockWithSql(String sql, Map parameters) throws Exception {
        session.getSQLQuery(false).lock(sql, parameters);
    }

    @Override
    public void lockWithSql(String sql, Object... args) throws Exception {
        session.getSQLQuery(false).lock(sql, args);
    }

    /**
     * sql is the table to insert into; null values are left out.
     */
    @Override
    public void sqlInsert(String sql, Map<String, Object> values) throws Exception {
        // Goes to the portable SQL query with the values map as given.
        session.getSQLQuery(false).insert(sql, values);
    }

    /**
     * Updates table idField with the non-null fields where the condition sql holds (with no
     * condition, where the params match).
     */
    @Override
    public int sqlUpdate(String idField, String sql, Map<String, Object> fields, Map params) throws Exception {
        // idField, sql, fields and params are forwarded in the same order to the portable SQL
        // query's update, and its int result is returned.
        return session.getSQLQuery(false).update(idField, sql, fields, params);
    }

    @Override
    public int sqlUpdate(String idField, String sql, Map<String, Object> fields, Object... args) throws Exception {
        // Same as the overload above, with an argument array in place of the params map.
        return session.getSQLQuery(false).update(idField, sql, fields, args);
    }

    @Override
    public <T> T getId(String tableName, int increment, Class<T> clazz) throws PersistenceException {
        // This implementation declares only PersistenceException, narrower than the Exception the
        // other methods declare.
        return session.getId(tableName, increment, clazz);
    }

    @Override
    public String getDialect() {
        // Returns the name of the session's dialect rather than the dialect object, so callers see
        // only a string.
        return session.getDialect().getName();
    }
}
