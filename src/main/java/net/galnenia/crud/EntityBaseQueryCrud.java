/*
 * Query support over an entity type. The entity class is resolved from the subclass's generic
 * argument E and cached with its name. Count queries are built through CrudUtils from
 * createCondition, and the query type is oql. Joins and order-bys gather in lists created on first
 * use. getOrderBys merges them with the single getOrderBy value and puts that one first.
 */
package net.galnenia.crud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.crud.util.CrudBeanUtils;
import net.galnenia.crud.util.Join;
import net.galnenia.crud.util.JoinType;

public abstract class EntityBaseQueryCrud<R, E> extends QueryCrud<R> implements EntityBaseCrud<E> {
    /**
     * Cached on first access; it stays null and is retried while resolution yields null.
     */
    private Class<E> entityType;
    private String entityName;
    protected List<Join> joins;
    /**
     * Null until addOrderBy is first called.
     */
    protected List<OrderBy> orderBys;


    @Override
    public Class<E> getEntityType() {
        if (entityType == null) {
            entityType = CrudUtils.getEntityType(getClass());
        }
        return entityType;
    }

    @Override
    public String getEntityName() {
        if (entityName == null) {
            entityName = CrudBeanUtils.getClassWord(getEntityType());
        }
        return entityName;
    }

    /**
     * Recomputed on each call from the simple class name, so class UserRole gives "userrole".
     */
    @Override
    public String getAlias() {
        return getDefaultAlias(getEntityType());
    }

    protected String getDefaultAlias(Class type) {
        return type.getSimpleName().toLowerCase();
    }

    @Override
    protected String getCountQueryString() throws Exception {
        return CrudUtils.getCountQueryString(this, createCondition());
    }

    @Override
    public String getMetaCondition() throws Exception {
        return CrudUtils.getMetaCondition(this);
    }

    /**
     * Both parts give "a and (b)"; if only one part is non-null it is returned alone, and if
     * neither is, the result is null.
     */
    @Override
    public String createCondition() throws Exception {
        String condition = CrudUtils.getCondition(this);
        String complexCondition = getComplexCondition();
        return complexCondition == null ? condition : condition == null ? complexCondition : condition + " and (" + complexCondition + ")";
    }

    /**
     * Hook for extra condition text, empty by default.
     */
    protected String getComplexCondition() throws Exception {
        return null;
    }

    @Override
    protected QueryType getQueryType() {
        return QueryType.oql;
    }

    public Join join(Class type, String alias, String on, JoinType joinType) {
        return join(new Join(type, alias, on, joinType));
    }

    public Join join(Class type, String alias, String on) {
        return join(new Join(type, alias, on));
    }

    public Join join(String selectable, String alias, String on) {
        return join(new Join(selectable, alias, on));
    }

    public Join join(String selectable, String alias, String on, JoinType joinType) {
        return join(new Join(selectable, alias, on, joinType));
    }

    /**
     * Creates the list on the first join and returns the given join.
     */
    public <J extends Join> J join(J join) {
        if (joins == null) {
            joins = new ArrayList<Join>();
        }
        joins.add(join);
        return join;
    }

    @Override
    public List<Join> getJoins() {
        return joins;
    }


    protected void addOrderBy(OrderBy orderBy) {
        if (orderBys == null) {
            orderBys = new ArrayList<OrderBy>(5);
        }
        orderBys.add(orderBy);
    }

    protected void addOrderBy(String field, OrderType type) {
        addOrderBy(new OrderBy(field, type));
    }

    protected void addOrderBy(String field) {
        addOrderBy(new OrderBy(field));
    }

    /**
     * The getOrderBy name must be a plain variable name, because it goes straight into the query
     * text. When joins exist, the name is qualified with the alias so it stays unambiguous.
     * Without explicit order-bys, the result is a single-element list, or null if there is no
     * getOrderBy.
     */
    public List<OrderBy> getOrderBys() {
        if (this.orderBys == null) {
            OrderBy orderBy = getOrderBy();
            if (orderBy == null) {
                return null;
            }
            if (!BeanUtils.isVariable(orderBy.getName())) {
                throw new IllegalArgumentException("illegal order by " + orderBy.getName());
            }
            if (getJoins() != null) {
                orderBy = new OrderBy(getAlias() + "." + orderBy.getName(), orderBy.getType());
            }
            return Collections.singletonList(orderBy);
        }
        OrderBy orderBy = getOrderBy();
        if (orderBy == null) {
            return this.orderBys;
        }
        if (!BeanUtils.isVariable(orderBy.getName())) {
            throw new IllegalArgumentException("illegal order by " + orderBy.getName());
        }
        // A new list is built, so the field is left unchanged. Explicit entries with the same
        // unqualified name are dropped. For example, [name, id] with getOrderBy id gives [id,
        // name].
        List<OrderBy> orderBys = new ArrayList<OrderBy>(this.orderBys.size() + 1);
        if (getJoins() != null) {
            orderBys.add(new OrderBy(getAlias() + "." + orderBy.getName(), orderBy.getType()));
        } else {
            orderBys.add(orderBy);
        }

        for (OrderBy other : this.orderBys) {
            if (!other.getName().equals(orderBy.getName())) {
                orderBys.add(other);
            }
        }
        return orderBys;
    }
}
