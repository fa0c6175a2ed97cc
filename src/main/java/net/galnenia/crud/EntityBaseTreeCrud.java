/*
 * Adapts the tree-CRUD machinery to a persistent entity type, building query-language strings that
 * find a node's children, count them, list its descendants' keys and test for leaves. The entity
 * type, key field, parent field and children field are resolved lazily from the persistence
 * dialect and cached in fields. Many queries are built from the current parent key and condition
 * state and then run through the CRUD service with toMap() as parameters, so the matching setter
 * must run before each query string is built. An optional EntityTreeOrganizer can supply ordering,
 * child checks and a one-query descendant join; without it the code falls back to counting queries
 * and recursive walks.
 */
package net.galnenia.crud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.crud.util.CrudBeanUtils;
import net.galnenia.crud.util.Join;
import net.galnenia.crud.util.JoinType;

public abstract class EntityBaseTreeCrud<N, E, K> extends TreeCrud<N, K> implements EntityBaseCrud<E> {

	private Class<E> entityType;

	private String entityName;

	protected List<Join> joins;

	private List<OrderBy> orderBys;

	private String descendantKeysQueryString;

	private String keyField;

	private String parentField;

	private String childrenField;

	private EntityTreeOrganizer organizer;

	private transient PropertyInfo childrenPropertyInfo;

	protected String getKeyField() {
		// Only the first key field reported by the dialect is used, so composite keys reduce to
		// their first column here.
		if (keyField == null) {
			try {
				keyField = CrudConfig.getPersistenceDialect().getKeyFields(getEntityType()).get(0);
			} catch (Exception e) {
				ExceptionUtils.wrapException(e);
				return null;
			}
		}
		return keyField;
	}

	protected String getParentField() throws Exception {
		if (parentField == null) {
			Class<?> entityType = getEntityType();
			parentField = CrudConfig.getPersistenceDialect().getParentKeyField(entityType);
			// A tree cannot be queried without a parent link, so a missing one fails fast with a
			// CrudException rather than producing a malformed query.
			if (parentField == null) {
				throw new CrudException("cannot find the parent key field for " + BeanUtils.getClassName(entityType) + ",please override getParentField");
			}
		}
		return parentField;
	}

	protected EntityTreeOrganizer getOrganizer() {
		return organizer;
	}

	protected void setOrganizer(EntityTreeOrganizer organizer) {
		this.organizer = organizer;
	}

	protected String getChildrenField() throws Exception {
		if (childrenField == null) {
			Class<?> entityType = getEntityType();
			childrenField = CrudConfig.getPersistenceDialect().getChildrenField(entityType);
			// An empty string marks "no children property" so the dialect is not asked again on
			// later calls; a null field still means "not yet resolved".
			if (childrenField == null) {
				childrenField = "";
			}
		}
		return childrenField;
	}

	/**
	 * Returns null when the entity has no children field; the field is transient, so it is
	 * excluded from Java serialization and is looked up again on first use afterwards.
	 */
	protected PropertyInfo getChildrenPropertyInfo() throws Exception {
		if (childrenPropertyInfo == null) {
			String childrenField = getChildrenField();
			if (!StringUtils.isEmpty(childrenField)) {
				childrenPropertyInfo = BeanUtils.getProperty(getEntityType(), getChildrenField());
			}
		}
		return childrenPropertyInfo;
	}

	public Collection<E> getChildrenByEntity(E e) throws Exception {
		PropertyInfo childrenPropertyInfo = getChildrenPropertyInfo();
		// No children property means there is no in-memory collection to read, so callers get null
		// rather than an empty collection.
		if (childrenPropertyInfo == null) {
			return null;
		}
		return (Collection<E>) getChildrenPropertyInfo().get(e);
	}

	public void setChildren(E e, Collection<E> children) throws Exception {
		getChildrenPropertyInfo().set(e, children);
	}

	protected void setParentKey(N entity, K key) throws Exception {
		BeanUtils.setValue(entity, getParentField(), key);
	}

	protected K getParentKey(E entity) throws Exception {
		return (K) BeanUtils.getValue(entity, getParentField());
	}

	@Override
	public String getMetaCondition() throws Exception {
		return CrudUtils.getMetaCondition(this);
	}

	/**
	 * Joins up to three parts with " and ": the excluded-keys clause, the generated condition and
	 * the parenthesised complex condition. For example, excluded keys plus a generated condition
	 * "a=1" give "<key> not in :excludedKeys and a=1"; a complex condition alone comes back as
	 * "(x)"; with no parts the result is null.
	 */
	@Override
	public String createCondition() throws Exception {
		StringBuilder buffer = null;
		if (getExcludedKeys() != null) {
			if (buffer == null) {
				buffer = new StringBuilder();
			}
			buffer.append(getKeyField()).append(" not in :excludedKeys");
		}
		String condition = CrudUtils.getCondition(this);
		if (condition != null) {
			if (buffer == null) {
				buffer = new StringBuilder();
			} else {
				buffer.append(" and ");
			}
			buffer.append(condition);
		}
		String complexCondition = getComplexCondition();
		if (complexCondition != null) {
			if (buffer == null) {
				// With nothing before it, the complex condition is returned at once in
				// parentheses, since there is no buffer to extend.
				return "(" + complexCondition + ")";
			} else {
				buffer.append(" and (").append(complexCondition).append(")");
			}
		}
		return buffer == null ? null : buffer.toString();
	}

	protected String getComplexCondition() throws Exception {
		return null;
	}

	@Override
	public Class<E> getEntityType() {
		if (entityType == null) {
			entityType = (Class<E>) CrudUtils.getEntityType(getClass());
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

	@Override
	public String getAlias() {
		return getDefaultAlias(getEntityType());
	}

	/**
	 * Lowercases the simple class name, so a class named Department gets the alias "department".
	 */
	protected String getDefaultAlias(Class type) {
		return type.getSimpleName().toLowerCase();
	}

	public void join(Class type, String alias, String on, JoinType joinType) {
		join(new Join(type, alias, on, joinType));
	}

	public void join(Class type, String alias, String on) {
		join(new Join(type, alias, on));
	}

	public void join(String selectable, String alias, String on) {
		join(new Join(selectable, alias, on));
	}

	public void join(String selectable, String alias, String on, JoinType joinType) {
		join(new Join(selectable, alias, on, joinType));
	}

	/**
	 * Joins are kept in call order in a lazily created list; getJoins returns this same list, or
	 * null if no join was added.
	 */
	public void join(Join join) {
		if (joins == null) {
			joins = new ArrayList<Join>();
		}
		joins.add(join);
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
	 * Explicitly added order-bys take precedence; otherwise the organizer may give one ordering,
	 * returned as a single-item list, and without either the result is null.
	 */
	public List<OrderBy> getOrderBys() {
		if (orderBys == null) {
			EntityTreeOrganizer organizer = getOrganizer();
			OrderBy orderBy = null;
			if (organizer != null) {
				orderBy = organizer.getOrderBy(this);
			}
			return orderBy == null ? null : Collections.singletonList(orderBy);
		}
		return orderBys;
	}

	@Override
	public boolean hasChildren(N parent) throws Exception {
		EntityTreeOrganizer organizer = getOrganizer();
		if (organizer != null) {
			// A null answer from the organizer means it cannot decide, so the method falls through
			// to a database count.
			Boolean result = organizer.hasChildren(parent, this);
			if (result != null) {
				return result.booleanValue();
			}
		}
		return getChildrenCount(parent) > 0;
	}

	public int getChildrenCount(N parent) throws Exception {
		return getChildrenCountByKey(getKey(parent));
	}

	public int getChildrenCountByKey(K parentKey) throws Exception {
		// The parent key must be set before the query string is built, because
		// getChildrenCountQueryString reads it to choose between the empty-key form and the
		// :parentKey form.
		setParentKey(parentKey);
		return getCrudService().oqlQueryFirst(getChildrenCountQueryString(), Integer.class, toMap()).intValue();
	}

	protected String getChildrenCountQueryString() throws Exception {
		// The query string is rebuilt on each call, so the parent-key form chosen here (empty key
		// versus :parentKey) and the output of createCondition follow the current state.
		StringBuilder buffer = new StringBuilder("select count(*) from ");
		Class entityType = getEntityType();
		String alias = entityType.getSimpleName().toLowerCase();
		buffer.append(CrudBeanUtils.getClassWord(entityType)).append(" ").append(alias);
		if ("".equals(getParentKey())) {
			buffer.append(" where (").append(getParentField()).append("='' or ").append(getParentField()).append(" is null)");
		} else {
			buffer.append(" where ").append(getParentField()).append("=:parentKey");
		}
		String condition = createCondition();
		if (condition != null) {
			buffer.append(" and ").append(condition);
		}
		return buffer.toString();
	}

	protected List<K> getChildKeys(K parent) throws Exception {
		// Same ordering rule as the count query: the parent key is stored first, so that both the
		// query text and toMap() reflect it.
		setParentKey(parent);
		return getCrudService().oqlQuery(getChildKeysQueryString(), toMap());
	}

	protected String getChildKeysQueryString() throws Exception {
		String condition = getChildKeysCondition();
		// As with the count query, an empty parent key selects roots, and the string is rebuilt
		// for the current parent key on each call.
		if ("".equals(getParentKey())) {
			if (condition == null) {
				condition = getParentField() + "='' or " + getParentField() + " is null";
			} else {
				condition = "(" + getParentField() + "='' or " + getParentField() + " is null) and " + condition + "";
			}
		} else {
			if (condition == null) {
				condition = getParentField() + "=:parentKey";
			} else {
				condition = getParentField() + "=:parentKey and " + condition + "";
			}
		}
		StringBuilder buffer = new StringBuilder("select ").append(getKeyField());
		buffer.append(" from ").append(getEntityName()).append(" ").append(getAlias());
		if (condition != null) {
			buffer.append(" where ").append(condition);
		}
		return buffer.toString();
	}

	/**
	 * Hook for subclasses to narrow which children are returned; its result is combined with the
	 * parent clause by " and ".
	 */
	protected String getChildKeysCondition() throws Exception {
		return null;
	}

	protected Collection<K> getDescendantKeys(K key) throws Exception {
		String s = getDescendantKeysQueryString();
		List<K> keys;
		// Without an organizer-built query, descendants are gathered by recursion, which issues
		// one child-key query per visited node.
		if (s == null) {
			keys = new ArrayList<K>();
			getDescendantKeys(keys, key);
		} else {
			setKey(key);
			keys = getCrudService().oqlQuery(s, getKeyType(), toMap());
		}
		return keys;
	}

	/**
	 * Pre-order walk: each key is added before its children, so the result starts with the
	 * starting key itself. For root A with children B and C, and C with child D, the list is A, B,
	 * C, D.
	 */
	private void getDescendantKeys(List<K> result, K parent) throws Exception {
		result.add(parent);
		List<K> keys = getChildKeys(parent);
		for (K key : keys) {
			getDescendantKeys(result, key);
		}
	}

	protected String getDescendantKeysQueryString() throws Exception {
		// The string is built once and cached, so the condition state at the first call is the one
		// used by every later call.
		if (descendantKeysQueryString == null) {
			EntityTreeOrganizer organizer = getOrganizer();
			if (organizer != null) {
				String condition = createCondition();
				String alias = getAlias();
				StringBuilder buffer = new StringBuilder("select ").append(getKeyField());
				buffer.append(" from ").append(getEntityName()).append(" ").append(alias);
				buffer.append(" join ").append(organizer.getDescendantsJoinString(alias, this));
				if (condition != null) {
					buffer.append(" where ").append(condition);
				}
				descendantKeysQueryString = buffer.toString();
			}
		}
		return descendantKeysQueryString;
	}

	protected String getIsLeafQueryString(String alias) throws Exception {
		// Builds a correlated subquery that is true when no row names this row as its parent. For
		// alias "n" it reads "(select count(*) from <Entity> t_ where t_.<parent>=n.<key>)=0".
		return "(select count(*) from " + CrudBeanUtils.getClassWord(getEntityType()) + " t_ where t_." + getParentField() + "=" + alias + "." + getKeyField() + ")=0";
	}
}
