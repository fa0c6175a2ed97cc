/*
 * Static helpers shared by the crud classes. They resolve generic type arguments to classes, build
 * query text from a crud's alias, entity name, joins, condition and ordering, and run the save,
 * load, add, duplicate, delete and sort steps. Those steps call the crud's hook methods in a fixed
 * order around CrudService calls. Conditions are layered: getMetaCondition turns meta conditions
 * whose parameters are set into clauses, and getCondition adds a delete-tag filter. Every piece of
 * state lives on the crud objects passed in, so the class keeps none of its own.
 */
package net.galnenia.crud;

import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.UtilException;
import net.galnenia.crud.meta.ConditionInfo;
import net.galnenia.crud.meta.CrudMeta;
import net.galnenia.crud.util.Join;

public final class CrudUtils {
    private CrudUtils() {

    }

    /**
     * Resolves the class bound to RecordCrud's type variable E in crudType's hierarchy; the
     * trailing null is reached only if wrapException returns instead of throwing.
     */
    @SuppressWarnings("unchecked")
    public static Class getRecordType(Class<? extends RecordCrud> crudType) {
        try {
            return BeanUtils.toClass(BeanUtils.getRealType(RecordCrud.class, "E", crudType));
        } catch (UtilException e) {
            ExceptionUtils.wrapException(e);
        }
        return null;
    }

    /**
     * Same resolution as getRecordType, but for EntityBaseCrud's variable E.
     */
    @SuppressWarnings("unchecked")
    public static Class getEntityType(Class<? extends EntityBaseCrud> crudType) {
        try {
            return BeanUtils.toClass(BeanUtils.getRealType(EntityBaseCrud.class, "E", crudType));
        } catch (UtilException e) {
            ExceptionUtils.wrapException(e);
        }
        return null;
    }

    /**
     * Same resolution, for KeyBaseCrud's key variable K.
     */
    @SuppressWarnings("unchecked")
    public static Class getKeyType(Class<? extends KeyBaseCrud> crudType) {
        try {
            return BeanUtils.toClass(BeanUtils.getRealType(KeyBaseCrud.class, "K", crudType));
        } catch (UtilException e) {
            ExceptionUtils.wrapException(e);
        }
        return null;
    }

    /**
     * Builds "select alias[,[alias.f]...] from Entity alias [joins] [where condition] [order by
     * ...]"; for example alias "u" with force load "dept" starts "select u,[u.dept] from ...".
     */
    public static <E, K> String getQueryString(EntityDisplayCrud<E, K> crud, String condition) throws Exception {
        String alias = crud.getAlias();
        StringBuilder buffer = new StringBuilder("select ").append(alias);
        List<String> forceLoads = crud.getForceLoads();
        if (forceLoads != null) {
            for (String forceLoad : forceLoads) {
                buffer.append(",[").append(alias).append(".").append(forceLoad).append("]");
            }
        }
        buffer.append(" from ").append(crud.getEntityName()).append(" ").append(alias);
        List<Join> joins = crud.getJoins();
        if (joins != null) {
            for (Join join : joins) {
                buffer.append(" ").append(join.getJoinType()).append(" ").append(join.getSelectable()).append(" ")
                        .append(join.getAlias());
                // An on clause is written only for non-empty text, so a join without one is
                // emitted bare.
                if (!StringUtils.isEmpty(join.getOn())) {
                    buffer.append(" on ").append(join.getOn());
                }
            }
        }
        // A null condition leaves out the where clause entirely.
        if (condition != null) {
            buffer.append(" where ").append(condition);
        }
        List<OrderBy> orderBys = crud.getOrderBys();
        if (orderBys != null) {
            buffer.append(" order by ");
            StringUtils.concat(orderBys, ",", buffer);
        }
        // The crud's order field is added as a last ordering unless an order-by already names it
        // bare or qualified; with alias "u", orderField "seq" and order-bys on name, the text ends
        // with the order-bys followed by ",u.seq".
        if (crud instanceof EntityCrud) {
            String orderField = ((EntityCrud) crud).getOrderField();
            if (orderField != null) {
                String qualifiedField = alias + "." + orderField;
                boolean found = false;
                if (orderBys != null) {
                    for (OrderBy orderBy : orderBys) {
                        if (orderBy.getName().equals(orderField) || orderBy.getName().equals(qualifiedField)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    if (orderBys == null) {
                        buffer.append(" order by ");
                    } else {
                        buffer.append(",");
                    }
                    buffer.append(qualifiedField);
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Uses the same from, join and where parts as getQueryString but selects count(*) with no
     * force loads or ordering.
     */
    public static <E> String getCountQueryString(EntityBaseCrud<E> crud, String condition) throws Exception {
        String alias = crud.getAlias();
        StringBuilder buffer = new StringBuilder("select count(*) from ").append(crud.getEntityName())
                .append(" ").append(alias);
        List<Join> joins = crud.getJoins();
        if (joins != null) {
            for (Join join : joins) {
                buffer.append(" ").append(join.getJoinType()).append(" ").append(join.getSelectable()).append(" ")
                        .append(join.getAlias());
                if (!StringUtils.isEmpty(join.getOn())) {
                    buffer.append(" on ").append(join.getOn());
                }
            }
        }
        if (condition != null) {
            buffer.append(" where ").append(condition);
        }
        return buffer.toString();
    }

    /**
     * Uses the crud's own alias.
     */
    public static String getMetaCondition(EntityBaseCrud crud) throws Exception {
        return getMetaCondition(crud, null);
    }

    /**
     * The crud must also implement Crud, or the cast below fails. Each meta condition with a
     * column is included only when its parameter's value in toMap() is non-null. Clauses come from
     * the configured dialect and are joined with " and ". If only the second of two conditions has
     * a value, the result is that clause alone. With none it is null.
     */
    public static String getMetaCondition(EntityBaseCrud crud, String alias) throws Exception {
        if (alias == null) {
            alias = crud.getAlias();
        }
        Crud crud1 = (Crud) crud;
        CrudMeta meta = crud1.getMeta();
        StringBuilder buffer = null;
        List<ConditionInfo> conditions = meta.getConditions();
        if (conditions != null) {
            CrudPersistenceDialect dialect = CrudConfig.getPersistenceDialect();
            Map<String, Object> objectMap = crud1.toMap();
            for (ConditionInfo condition : conditions) {
                if (condition.getColumn() != null) {
                    if (objectMap.get(condition.getParameter()) != null) {
                        if (buffer == null) {
                            buffer = new StringBuilder();
                        } else {
                            buffer.append(" and ");
                        }
                        buffer.append(dialect.getConditionQueryString(condition, alias));
                    }
                }
            }
        }
        return buffer == null ? null : buffer.toString();
    }

    /**
     * Appends a delete-tag filter to the meta condition; meta "a" with tag "deleted" gives "a and
     * (deleted=0 or deleted is null)", and a tag alone gives just the parenthesised part.
     */
    public static String getCondition(EntityBaseCrud crud) throws Exception {
        StringBuilder buffer = null;
        String metaCondition = crud.getMetaCondition();
        if (metaCondition != null) {
            buffer = new StringBuilder(metaCondition);
        }

        if (crud instanceof EntityCrud) {
            String deleteTag = ((EntityCrud) crud).getDeleteTagField();
            if (deleteTag != null) {
                boolean b = buffer != null;
                if (b) {
                    buffer.append(" and (");
                } else {
                    buffer = new StringBuilder("(");
                }
                // Rows with a null tag count as not deleted, as well as rows with zero.
                buffer.append(deleteTag).append("=0 or ").append(deleteTag).append(" is null");
                buffer.append(")");
            }
        }

        return buffer == null ? null : buffer.toString();
    }


    /**
     * Any false from the before-hooks returns false before anything is written. Otherwise the
     * steps run as insert or update, then afterInsert or afterUpdate, then afterSave and
     * afterChange. isNew$ is re-read at each branch.
     */
    public static boolean save(EntityCrud crud) throws Exception {
        if (crud.isNew$()) {
            if (!crud.beforeInsert()) {
                return false;
            }
        } else {
            if (!crud.beforeUpdate()) {
                return false;
            }
        }
        if (!crud.beforeSave()) {
            return false;
        }
        if (crud.isNew$()) {
            crud.insert(crud.getEntity());
        } else {
            crud.update(crud.getEntity());
        }
        if (crud.isNew$()) {
            crud.afterInsert();
        } else {
            crud.afterUpdate();
        }
        crud.afterSave();
        crud.afterChange();
        return true;
    }

    public static void insert(Object entity, EntityCrud crud) throws Exception {
        // Fills a missing order value before the add, placing the new entity last.
        initOrderValue(entity, crud, true);
        ((Crud) crud).getCrudService().add(entity);
    }

    public static void update(Object entity, EntityCrud crud) throws Exception {
        ((Crud) crud).getCrudService().update(entity);
    }

    /**
     * Sets the order field only when the crud defines one and the entity's current value is null;
     * a null from getOrderValue leaves it unset.
     */
    public static void initOrderValue(Object entity, EntityCrud crud, boolean last) throws Exception {
        String orderField = crud.getOrderField();
        if (orderField != null) {
            if (BeanUtils.getValue(entity, orderField) == null) {
                Integer orderValue = crud.getOrderValue(last);
                if (orderValue != null) {
                    BeanUtils.setValue(entity, orderField, orderValue);
                }
            }
        }
    }


    /**
     * Takes whole seconds, casts them to int and keeps the last length digits; 1234567 seconds
     * with length 4 gives 4567, and with last false it gives -4567 so the value sorts first.
     */
    public static int getOrderValue(int length, boolean last) {
        long time = System.currentTimeMillis() / 1000;
        int value = (int) (time) % ((int) Math.pow(10, length));
        return last ? value : -value;
    }


    /**
     * At least one field name is required; the entity's new flag and the delete-tag field are
     * passed so the service can judge uniqueness for the current entity.
     */
    public static boolean isUnique(EntityCrud crud, String... fields) throws Exception {
        if (fields == null || fields.length == 0) {
            throw new IllegalArgumentException("fields may not be empty");
        }
        return ((Crud) crud).getCrudService().checkUnique(
                crud.getEntityType(), crud.getEntity(), crud.isNew$(), crud.getDeleteTagField(), fields);
    }


    /**
     * An EntityCrud is marked not new before beforeLoad runs; the entity is then fetched by key
     * and stored before afterLoad.
     */
    public static <E, K> void loadEntity(EntityDisplayCrud<E, K> crud, K key) throws Exception {
        if (crud instanceof EntityCrud) {
            ((EntityCrud) crud).setNew$(false);
        }
        crud.beforeLoad(key);
        crud.setEntity(crud.getEntity(key));
        crud.afterLoad();
    }

    /**
     * Reuses the crud's current entity or creates one through the type's no-argument constructor.
     * A tree crud copies its parent key into the entity. initEntity runs last on the entity that
     * is held.
     */
    public static <E, K> void add(EntityCrud<E, K> crud) throws Exception {
        crud.setNew$(true);
        E entity = crud.getEntity();
        if (entity == null) {
            entity = crud.getEntityType().newInstance();
            crud.setEntity(entity);
        }
        if (crud instanceof EntityTreeCrud) {
            ((EntityTreeCrud) crud).setParentKey(entity, ((EntityTreeCrud) crud).getParentKey());
        }
        crud.initEntity(entity);
    }

    /**
     * Loads the entity by key, clones it, and marks the crud new. The order field is cleared so
     * initOrderValue, which fills only null values, can give the copy its own position.
     */
    public static <E, K> void duplicate(EntityCrud<E, K> crud, K key) throws Exception {
        crud.setNew$(true);
        E entity = crud.getEntity(key);
        entity = crud.clone(entity);
        String orderField = crud.getOrderField();
        if (orderField != null) {
            BeanUtils.setValue(entity, orderField, null);
        }
        crud.setEntity(entity);
        crud.initEntity(entity);
    }

    /**
     * A false from beforeDelete stops before any delete; otherwise afterDelete receives the delete
     * result and afterChange runs whether or not anything was removed.
     */
    public static <E, K> boolean remove(EntityCrud<E, K> crud, K key) throws Exception {
        if (!crud.beforeDelete(key)) {
            return false;
        }
        boolean result = crud.delete(key);
        crud.afterDelete(key, result);
        crud.afterChange();
        return result;
    }

    /**
     * Deletes the row when no delete-tag field is defined; otherwise the service marks it through
     * that field.
     */
    public static <E, K> boolean delete(EntityCrud<E, K> crud, K key) throws Exception {
        String deleteTag = crud.getDeleteTagField();
        CrudService service = ((Crud) crud).getCrudService();
        if (deleteTag == null) {
            return service.delete(crud.getEntityType(), key);
        } else {
            return service.markDeleted(crud.getEntityType(), deleteTag, key);
        }
    }

    /**
     * Returns 0 without deleting when beforeDeleteAll refuses; the count comes from deleteAll.
     */
    public static <E, K> int removeAll(EntityCrud<E, K> crud) throws Exception {
        if (!crud.beforeDeleteAll()) {
            return 0;
        }
        int result = crud.deleteAll();
        crud.afterDeleteAll();
        crud.afterChange();
        return result;
    }

    /**
     * Acts on the crud's current getKeys(), so the keys must be set before the call; the
     * delete-tag choice matches delete.
     */
    public static <E, K> int deleteAll(EntityCrud<E, K> crud) throws Exception {
        String deleteTag = crud.getDeleteTagField();
        CrudService service = ((Crud) crud).getCrudService();
        if (deleteTag == null) {
            return service.deleteAll(crud.getEntityType(), crud.getKeys());
        } else {
            return service.markDeletedAll(crud.getEntityType(), deleteTag, crud.getKeys());
        }
    }

    /**
     * Requires an order field, otherwise a CrudException is thrown. When the key type is the
     * entity type, the keys are already entities. Otherwise a new entity is created for each key
     * with only its key set. The service receives them in getKeys() order.
     */
    public static <E, K> void sort(EntityCrud<E, K> crud) throws Exception {
        String orderField = crud.getOrderField();
        if (orderField == null) {
            throw new CrudException("don't define order field,type:" + BeanUtils.getClassName(crud.getClass()));
        }
        Class<E> entityType = crud.getEntityType();
        E[] entities;
        if (crud.getKeyType() == entityType) {
            entities = (E[]) crud.getKeys();
        } else {
            K[] keys = crud.getKeys();
            entities = (E[]) new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                entities[i] = entityType.newInstance();
                crud.setKey(entities[i], keys[i]);
            }
        }
        ((Crud) crud).getCrudService().sort(entities, entityType, orderField);
        crud.afterChange();
    }

    /**
     * Builds "select 1 from Entity alias" with the crud's full condition. The service locks it
     * with parameter values from toMap(), which supply the names used in the condition.
     */
    public static void lockAll(EntityCrud crud) throws Exception {
        Crud crud1 = (Crud) crud;
        StringBuilder buffer = new StringBuilder("select 1 from ").append(crud.getEntityName())
                .append(" ").append(crud.getAlias());
        String condition = crud.createCondition();
        if (condition != null) {
            buffer.append(" where ").append(condition);
        }
        crud1.getCrudService().lockWithOql(buffer.toString(), crud1.toMap());
    }

    public static CrudService getCrudService(Crud crud) throws Exception {
        return crud.getCrudService();
    }
}
