/*
 * Declares per-entity-type metadata and query-text helpers: key fields and key type, reading and
 * setting an object's key, and cloning. It also covers condition fields, turning a ConditionInfo
 * plus an alias into query text, escaping wildcards, parent and children field names, simple field
 * values, and OQL or SQL function-call strings.
 */
package net.galnenia.crud;

import java.util.List;
import java.util.Map;

import net.galnenia.crud.meta.ConditionInfo;

public interface CrudPersistenceDialect {


    /**
     * CrudService fetches this list and treats more than one entry as a composite key, which its
     * soft-deletion methods refuse.
     */
    public List<String> getKeyFields(final Class<?> type) throws Exception;

    public Class<?> getKeyType(final Class<?> type) throws Exception;

    public <K> K getKey(final Object obj, Class<K> keyType) throws Exception;


    public void setKey(final Object obj, final Object key) throws Exception;

    public <E> E clone(E entity) throws Exception;


    public List<String> getConditionFields(Class<?> type) throws Exception;

    public boolean supportsEmptyArg();


    public String getConditionQueryString(ConditionInfo conditionInfo, String alias);

    public String escapeWildcard(String str);

    String getParentKeyField(Class<?> type) throws Exception;

    public String getChildrenField(Class<?> type) throws Exception;

    public Map<String, Object> getSimpleFieldValues(Object obj) throws Exception;

    String getQueryWord(String s);

    String getOQLFunctionCallString(String funcName, String... field);

    String getSQLFunctionCallString(String funcName, String... field);
}
