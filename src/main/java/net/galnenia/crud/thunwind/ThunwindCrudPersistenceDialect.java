package net.galnenia.crud.thunwind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.crud.CrudException;
import net.galnenia.crud.CrudPersistenceDialect;
import net.galnenia.crud.meta.ConditionInfo;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.map.MemberMap;
import net.galnenia.thunwind.map.OneToManyMap;
import net.galnenia.thunwind.map.ToOneMap;

/**
 * The crud layer's view of thunwind mapping and OQL: keys and fields come from the entity maps of
 * the persistence manager each entity type belongs to. A tree entity is one that maps its children
 * (a one-to-many of its own type) or its parent (a to-one of its own type); the parent key field is
 * the column field that holds the parent's key.
 */
public class ThunwindCrudPersistenceDialect implements CrudPersistenceDialect {
    /** Escape character of like patterns; '\' would need escaping itself in some databases. */
    private static final char ESCAPE = '/';

    /**
     * Every method below that looks up a map fails this way when the entity type has no manager,
     * instead of returning null.
     */
    private static EntityMap<?> getEntityMap(Class<?> type) throws Exception {
        PersistenceManager manager = PersistenceManager.getManager(type);
        if (manager == null) {
            throw new CrudException("no thunwind persistence manager for " + type.getName());
        }
        return manager.getEntityMap(type);
    }

    @Override
    public List<String> getKeyFields(Class<?> type) throws Exception {
        return getEntityMap(type).getKeys();
    }

    /**
     * The type of the key field, or the entity type itself for a composite key.
     */
    @Override
    public Class<?> getKeyType(Class<?> type) throws Exception {
        List<ColumnMap> keyFields = getEntityMap(type).getKeyFields();
        // Example: a single Long id gives Long.class, while a two-column key gives the entity
        // class itself.
        return keyFields.size() == 1 ? keyFields.get(0).getType() : type;
    }

    /**
     * A composite key is given as the entity itself when it is of the key type, else as a new key
     * bean filled from the key fields.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <K> K getKey(Object obj, Class<K> keyType) throws Exception {
        List<ColumnMap> keyFields = getEntityMap(PersistenceManager.getType(obj)).getKeyFields();
        if (keyFields.size() == 1) {
            // A single key is converted to the asked type, so a stored Integer can be read as a
            // Long.
            return DataConvert.convertType(keyType, keyFields.get(0).get(obj));
        }
        if (keyType.isInstance(obj)) {
            return (K) obj;
        }
        // The key type needs a no-argument constructor; its fields are filled by the same names as
        // the entity's key fields.
        K key = keyType.getDeclaredConstructor().newInstance();
        for (ColumnMap keyField : keyFields) {
            BeanUtils.setValue(key, keyField.getField(), keyField.get(obj));
        }
        return key;
    }

    /**
     * A null key clears the key fields.
     */
    @Override
    public void setKey(Object obj, Object key) throws Exception {
        List<ColumnMap> keyFields = getEntityMap(PersistenceManager.getType(obj)).getKeyFields();
        if (keyFields.size() == 1) {
            BeanUtils.setValue(obj, keyFields.get(0).getField(), key);
        } else {
            for (ColumnMap keyField : keyFields) {
                String field = keyField.getField();
                // The key bean is read by the entity's key field names; a null key sets each key
                // field to null.
                BeanUtils.setValue(obj, field, key == null ? null : BeanUtils.getValue(key, field));
            }
        }
    }

    /**
     * A new entity with the column and reference values of the given one, without its key, so it
     * is stored as a new entity; collections are not copied.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <E> E clone(E entity) throws Exception {
        Class<E> type = PersistenceManager.getType(entity);
        E copy = type.getDeclaredConstructor().newInstance();
        for (MemberMap member : getEntityMap(type).getMemberList()) {
            // && binds tighter than ||: this keeps non-key columns and every to-one reference, and
            // skips one-to-many collections so the copy shares no child list.
            if (member instanceof ColumnMap && !((ColumnMap) member).isKey() || member instanceof ToOneMap) {
                member.set(copy, member.get(entity));
            }
        }
        return copy;
    }

    /**
     * The column fields, except large ones.
     */
    @Override
    public List<String> getConditionFields(Class<?> type) throws Exception {
        List<String> fields = new ArrayList<>();
        for (MemberMap member : getEntityMap(type).getMemberList()) {
            // Large object columns are left out of the fields a condition can be put on.
            if (member instanceof ColumnMap && !((ColumnMap) member).isLob()) {
                fields.add(member.getField());
            }
        }
        return fields;
    }

    @Override
    public boolean supportsEmptyArg() {
        return true;
    }

    @Override
    public String getConditionQueryString(ConditionInfo conditionInfo, String alias) {
        StringBuilder buffer = new StringBuilder();
        if (alias != null) {
            buffer.append(alias).append(".");
        }
        // Example: alias "e", column "name", operator "=" and parameter "p0" give "e.name = :p0".
        buffer.append(conditionInfo.getColumn()).append(" ").append(conditionInfo.getOperator())
                .append(" :").append(conditionInfo.getParameter());
        if ("like".equals(conditionInfo.getOperator())) {
            // The escape clause must use the same character escapeWildcard inserts, or escaped
            // wildcards would be matched literally wrong.
            buffer.append(" escape '").append(ESCAPE).append("'");
        }
        return buffer.toString();
    }

    @Override
    public String escapeWildcard(String str) {
        StringBuilder buffer = new StringBuilder(str.length() + 8);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // The escape character itself is doubled too; example: "50%_a/b" becomes "50/%/_a//b".
            if (c == ESCAPE || c == '%' || c == '_') {
                buffer.append(ESCAPE);
            }
            buffer.append(c);
        }
        return buffer.toString();
    }

    @Override
    public String getParentKeyField(Class<?> type) throws Exception {
        EntityMap<?> entityMap = getEntityMap(type);
        for (MemberMap member : entityMap.getMemberList()) {
            List<String> columns = null;
            // The first member of the entity's own type decides: children give their referring
            // column, a parent reference its own column. Only single-column references count.
            if (member instanceof OneToManyMap && ((OneToManyMap) member).getElementType() == type) {
                columns = ((OneToManyMap) member).getColumns();
            } else if (member instanceof ToOneMap && ((ToOneMap) member).getRefType() == type) {
                columns = ((ToOneMap) member).getColumns();
            }
            if (columns != null && columns.size() == 1) {
                for (MemberMap field : entityMap.getMemberList()) {
                    // Column names are compared ignoring case; a reference column with no plain
                    // column field mapped on it gives no parent key field.
                    if (field instanceof ColumnMap && ((ColumnMap) field).getColumn().equalsIgnoreCase(columns.get(0))) {
                        return field.getField();
                    }
                }
            }
        }
        // Null when the type is not a tree or its reference column has no column field.
        return null;
    }

    @Override
    public String getChildrenField(Class<?> type) throws Exception {
        for (MemberMap member : getEntityMap(type).getMemberList()) {
            // The first one-to-many of the entity's own type is taken as the children.
            if (member instanceof OneToManyMap && ((OneToManyMap) member).getElementType() == type) {
                return member.getField();
            }
        }
        return null;
    }

    @Override
    public Map<String, Object> getSimpleFieldValues(Object obj) throws Exception {
        // A LinkedHashMap keeps the fields in mapping order; only column fields are included, not
        // references or collections.
        Map<String, Object> values = new LinkedHashMap<>();
        for (MemberMap member : getEntityMap(PersistenceManager.getType(obj)).getMemberList()) {
            if (member instanceof ColumnMap) {
                values.put(member.getField(), member.get(obj));
            }
        }
        return values;
    }

    @Override
    public String getQueryWord(String s) {
        return PersistenceManager.getQueryWord(s);
    }

    @Override
    public String getOQLFunctionCallString(String funcName, String... field) {
        // Example: ("max", "a", "b") gives "max(a,b)"; no field gives "max()".
        return funcName + "(" + String.join(",", field) + ")";
    }

    /**
     * Thunwind's portable SQL names functions as OQL does and maps them for each database.
     */
    @Override
    public String getSQLFunctionCallString(String funcName, String... field) {
        return getOQLFunctionCallString(funcName, field);
    }
}
