/*
 * Wraps one CrudDao and forwards every CRUD, query, execute and lock call to it unchanged, with
 * overloads that mirror the dao's Map and varargs forms. On top of that it builds OQL text for a
 * few composite operations: fetching entities by a key array, soft deletion by setting a tag field
 * to 1, a uniqueness check over chosen fields, and rewriting an order field from array position.
 * Soft deletion reads key fields from the dialect returned by CrudConfig.getPersistenceDialect.
 * The release method hands the dao back to the factory from CrudConfig.getDaoFactory, and it does
 * so no more than once.
 */
package net.galnenia.crud;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.QueryResult;
import net.galnenia.crud.util.CrudBeanUtils;

public class CrudService {
    /**
     * Set by release so the dao goes back to the factory at most once.
     */
    private boolean released;
    /**
     * Every operation reads this one dao, which is assigned only in the constructor.
     */
    private CrudDao dao;

    public CrudService(CrudDao dao) {
        this.dao = dao;
    }

    public CrudDao getDao() {
        return dao;
    }

    public <T> T get(Class<T> type, Object... keys) throws Exception {
        return dao.get(type, keys);
    }

    public void add(Object obj) throws Exception {
        dao.add(obj);
    }

    public void update(Object obj) throws Exception {
        dao.update(obj);
    }

    public boolean delete(Class type, Object... keys) throws Exception {
        return dao.delete(type, keys);
    }

    public void delete(Object obj) throws Exception {
        dao.delete(obj);
    }

    public int deleteAll(Class type, Collection objs) throws Exception {
        return dao.deleteAll(type, objs);
    }

    /**
     * Arrays.asList turns the varargs array into the Collection the dao takes, so both deleteAll
     * forms end in the same dao call.
     */
    public int deleteAll(Class type, Object... objs) throws Exception {
        return dao.deleteAll(type, Arrays.asList(objs));
    }

    public <T> List<T> getFieldByKeys(Class<?> type, String field, Collection objs, Class<T> resultType) throws Exception {
        return dao.getFieldByKeys(type, field, objs, resultType);
    }

    /**
     * Arrays.asList yields a List, which matches the Collection overload in Java's non-varargs
     * resolution phase, so this call goes to markDeletedAll(Class, String, Collection) rather than
     * back into itself.
     */
    public int markDeletedAll(Class type, String deleteTag, Object... keys) throws Exception {
        return markDeletedAll(type, deleteTag, Arrays.asList(keys));
    }

    public boolean save(Object obj) throws Exception {
        return dao.save(obj);
    }

    /**
     * The query, execute and lock methods from here down pass their arguments through to the
     * same-named dao overload.
     */
    public <T> List<T> oqlQuery(String queryString, Map parameters) throws Exception {
        return dao.oqlQuery(queryString, parameters);
    }

    public <T> List<T> oqlQuery(String queryString, Object... args) throws Exception {
        return dao.oqlQuery(queryString, args);
    }

    public <T> List<T> oqlQuery(String queryString, Class<T> resultClass, Map parameters) throws Exception {
        return dao.oqlQuery(queryString, resultClass, parameters);
    }

    public <T> List<T> oqlQuery(String queryString, Class<T> resultClass, Object... args) throws Exception {
        return dao.oqlQuery(queryString, resultClass, args);
    }

    public <T> QueryResult<T> oqlQuery(String queryString, int pageSize, int page, Map parameters) throws Exception {
        return dao.oqlQuery(queryString, pageSize, page, parameters);
    }

    public <T> QueryResult<T> oqlQuery(String queryString, int pageSize, int page, Object... args) throws Exception {
        return dao.oqlQuery(queryString, pageSize, page, args);
    }

    public <T> QueryResult<T> oqlQuery(String queryString, int pageSize, int page, Class<T> resultClass, Map parameters) throws Exception {
        return dao.oqlQuery(queryString, pageSize, page, resultClass, parameters);
    }

    public <T> QueryResult<T> oqlQuery(String queryString, int pageSize, int page, Class<T> resultClass, Object... args) throws Exception {
        return dao.oqlQuery(queryString, pageSize, page, resultClass, args);
    }

    public <T> List<T> sqlQuery(String queryString, Map parameters) throws Exception {
        return dao.sqlQuery(queryString, parameters);
    }

    public <T> List<T> sqlQuery(String queryString, Object... args) throws Exception {
        return dao.sqlQuery(queryString, args);
    }

    public <T> List<T> sqlQuery(String queryString, Class<T> resultClass, Map parameters) throws Exception {
        return dao.sqlQuery(queryString, resultClass, parameters);
    }

    public <T> List<T> sqlQuery(String queryString, Class<T> resultClass, Object... args) throws Exception {
        return dao.sqlQuery(queryString, resultClass, args);
    }

    public <T> QueryResult<T> sqlQuery(String queryString, int pageSize, int page, Map parameters) throws Exception {
        return dao.sqlQuery(queryString, pageSize, page, parameters);
    }

    public <T> QueryResult<T> sqlQuery(String queryString, int pageSize, int page, Object... args) throws Exception {
        return dao.sqlQuery(queryString, pageSize, page, args);
    }

    public <T> QueryResult<T> sqlQuery(String queryString, int pageSize, int page, Class<T> resultClass, Map parameters) throws Exception {
        return dao.sqlQuery(queryString, pageSize, page, resultClass, parameters);
    }

    public <T> QueryResult<T> sqlQuery(String queryString, int pageSize, int page, Class<T> resultClass, Object... args) throws Exception {
        return dao.sqlQuery(queryString, pageSize, page, resultClass, args);
    }


    public <T> List<T> nativeSqlQuery(String queryString, Map parameters) throws Exception {
        return dao.nativeSqlQuery(queryString, parameters);
    }

    public <T> List<T> nativeSqlQuery(String queryString, Object... args) throws Exception {
        return dao.nativeSqlQuery(queryString, args);
    }

    public <T> List<T> nativeSqlQuery(String queryString, Class<T> resultClass, Map parameters) throws Exception {
        return dao.nativeSqlQuery(queryString, resultClass, parameters);
    }

    public <T> List<T> nativeSqlQuery(String queryString, Class<T> resultClass, Object... args) throws Exception {
        return dao.nativeSqlQuery(queryString, resultClass, args);
    }

    public <T> QueryResult<T> nativeSqlQuery(String queryString, int pageSize, int page, Map parameters) throws Exception {
        return dao.nativeSqlQuery(queryString, pageSize, page, parameters);
    }

    public <T> QueryResult<T> nativeSqlQuery(String queryString, int pageSize, int page, Object... args) throws Exception {
        return dao.nativeSqlQuery(queryString, pageSize, page, args);
    }

    public <T> QueryResult<T> nativeSqlQuery(String queryString, int pageSize, int page, Class<T> resultClass, Map parameters) throws Exception {
        return dao.nativeSqlQuery(queryString, pageSize, page, resultClass, parameters);
    }

    public <T> QueryResult<T> nativeSqlQuery(String queryString, int pageSize, int page, Class<T> resultClass, Object... args) throws Exception {
        return dao.nativeSqlQuery(queryString, pageSize, page, resultClass, args);
    }


    public <T> T oqlQueryFirst(String queryString, Map parameters) throws Exception {
        return dao.oqlQueryFirst(queryString, parameters);
    }

    public <T> T oqlQueryFirst(String queryString, Object... args) throws Exception {
        return dao.oqlQueryFirst(queryString, args);
    }

    public <T> T oqlQueryFirst(String queryString, Class<T> resultClass, Map parameters) throws Exception {
        return dao.oqlQueryFirst(queryString, resultClass, parameters);
    }

    public <T> T oqlQueryFirst(String queryString, Class<T> resultClass, Object... args) throws Exception {
        return dao.oqlQueryFirst(queryString, resultClass, args);
    }

    public <T> T sqlQueryFirst(String queryString, Map parameters) throws Exception {
        return dao.sqlQueryFirst(queryString, parameters);
    }

    public <T> T sqlQueryFirst(String queryString, Object... args) throws Exception {
        return dao.sqlQueryFirst(queryString, args);
    }

    public <T> T sqlQueryFirst(String queryString, Class<T> resultClass, Map parameters) throws Exception {
        return dao.sqlQueryFirst(queryString, resultClass, parameters);
    }

    public <T> T sqlQueryFirst(String queryString, Class<T> resultClass, Object... args) throws Exception {
        return dao.sqlQueryFirst(queryString, resultClass, args);
    }


    public <T> T nativeSqlQueryFirst(String queryString, Map parameters) throws Exception {
        return dao.nativeSqlQueryFirst(queryString, parameters);
    }

    public <T> T nativeSqlQueryFirst(String queryString, Object... args) throws Exception {
        return dao.nativeSqlQueryFirst(queryString, args);
    }

    public <T> T nativeSqlQueryFirst(String queryString, Class<T> resultClass, Map parameters) throws Exception {
        return dao.nativeSqlQueryFirst(queryString, resultClass, parameters);
    }

    public <T> T nativeSqlQueryFirst(String queryString, Class<T> resultClass, Object... args) throws Exception {
        return dao.nativeSqlQueryFirst(queryString, resultClass, args);
    }


    public int executeOql(String oql, Map parameters) throws Exception {
        return dao.executeOql(oql, parameters);
    }

    public int executeOql(String oql, Object... args) throws Exception {
        return dao.executeOql(oql, args);
    }

    public int executeSql(String sql, Map parameters) throws Exception {
        return dao.executeSql(sql, parameters);
    }

    public int executeSql(String sql, Object... args) throws Exception {
        return dao.executeSql(sql, args);
    }

    public int executeNativeSql(String sql, Map parameters) throws Exception {
        return dao.executeNativeSql(sql, parameters);
    }

    public int executeNativeSql(String sql, Object... args) throws Exception {
        return dao.executeNativeSql(sql, args);
    }



    public void lockWithOql(String oql, Map parameters) throws Exception {
        dao.lockWithOql(oql, parameters);
    }

    public void lockWithOql(String oql, Object... args) throws Exception {
        dao.lockWithOql(oql, args);
    }

    public void lockWithSql(String sql, Map parameters) throws Exception {
        dao.lockWithSql(sql, parameters);

    }

    public void lockWithSql(String sql, Object... args) throws Exception {
        dao.lockWithSql(sql, args);
    }







    /**
     * Builds select b from <class word> b where <keyField> in :1. The keys are wrapped in a
     * one-element array so the whole key array becomes the single positional argument, rather than
     * each key becoming a separate argument.
     */
    public <E> List<E> getEntitys(Class<E> type, String keyField, Object[] keys) throws Exception {
        return oqlQuery("select b from " + CrudBeanUtils.getClassWord(type) + " b where " + keyField + " in :1", new Object[]{keys});
    }

    public boolean markDeleted(Class type, String deleteTag, Object key) throws Exception {
        // More than one key field means a composite key, which a single key value cannot match, so
        // it is rejected just below.
        List<String> keyFields = CrudConfig.getPersistenceDialect().getKeyFields(type);
        String className = CrudBeanUtils.getClassWord(type);
        if (keyFields.size() > 1) {
            throw new CrudException("cannot mark a entity deleted which has composite key,type:" + className);
        }
        // Produces update <class word> set <deleteTag>=1 where <keyField>=:1. Because key's static
        // type is Object, the varargs executeOql is selected. Any count above zero yields true, so
        // 1 updated row gives true and 0 gives false.
        return dao.executeOql("update " + className + " set " + deleteTag + "=1 where " + keyFields.get(0) + "=:1", key) > 0;
    }

    /**
     * Follows the same composite-key rule as markDeleted, but binds the whole Collection to :1 for
     * an in clause and returns the raw count. A Collection is not a Map, so the varargs executeOql
     * overload is used.
     */
    public int markDeletedAll(Class type, String deleteTag, Collection keys) throws Exception {
        List<String> keyFields = CrudConfig.getPersistenceDialect().getKeyFields(type);
        String className = CrudBeanUtils.getClassWord(type);
        if (keyFields.size() > 1) {
            throw new CrudException("cannot mark a entity deleted which has composite key,type:" + className);
        }
        return dao.executeOql("update " + className + " set " + deleteTag + "=1 where " + keyFields.get(0) + " in :1", keys);
    }

    /**
     * Returns true when no live entity of the type shares the given field values with obj, or when
     * obj is not new and the first match found equals obj itself.
     */
    public boolean checkUnique(Class type, Object obj, boolean isNew, String deleteTagField, String... fields) throws Exception {
        StringBuilder buffer = new StringBuilder("select b from ").append(CrudBeanUtils.getClassWord(type)).append(" b where ");
        // The map built from obj serves twice: it supplies each field value for the null test, and
        // it provides the named parameters of the query.
        Map<String, Object> map = new CollectionUtils.ObjectMap(obj);

        boolean first = true;
        // With deleteTagField set to deleted and fields code and name, the text becomes select b
        // from <class word> b where deleted=0 and code=:code and name=:name. The first flag tracks
        // whether an and is needed before the next condition.
        if (deleteTagField != null) {
            buffer.append(deleteTagField).append("=0");
            first = false;
        }
        for (String field : fields) {
            // A null in any listed field ends the check at once with true, before any query runs,
            // so such an entity counts as unique.
            if (map.get(field) == null) {
                return true;
            }
            if (first) {
                first = false;
            } else {
                buffer.append(" and ");
            }
            buffer.append(field).append("=:").append(field);
        }
        Object obj2 = dao.oqlQueryFirst(buffer.toString(), map);
        // For an edit (isNew false), finding the entity itself is not a clash. This relies on the
        // entity's equals, so if the class keeps Object.equals, only the same instance matches.
        return obj2 == null || (!isNew && obj2.equals(obj));
    }

    /**
     * Writes each entity's array position into orderField and updates it, so three entities get 0,
     * 1 and 2 in array order. Each update is a separate dao call.
     */
    public void sort(Object[] entites, Class entityTtype, String orderField) throws Exception {
        PropertyInfo property = BeanUtils.getProperty(entityTtype, orderField);
        int index = 0;
        for (Object entity : entites) {
            // index++ passes the current value and then advances it, so numbering starts at 0.
            property.set(entity, index++);
            dao.update(entity);
        }
    }


    /**
     * Package-private, so only code in net.galnenia.crud can return the dao to the factory.
     */
    void release() {
        if (!released) {
            try {
                // Any Throwable from the factory's release is discarded and released is still set,
                // so a later call never retries.
                CrudConfig.getDaoFactory().release(dao);
            } catch (Throwable ex) {

            }
            released = true;
        }
    }
}
