/*
 * Builds and runs one aggregate query per tree node and returns each node as a map holding the
 * stat names plus the KEY and LEAF entries. Stats come from addStat or, on first use, from
 * initStats; getQueryString(boolean) turns them into a select whose columns are each stat's
 * per-row expression or its total over a node's descendants. With no organizer and statDescendant
 * on, loadNode first fetches the descendant keys and filters the query with "in :keys". Otherwise
 * it queries by ":key", and with an organizer and statDescendant on, the query itself joins the
 * descendants and selects the leaf flag. Built query strings are cached in fields after their
 * first use.
 */
package net.galnenia.crud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.UtilException;
import net.galnenia.crud.util.Join;
import net.galnenia.crud.util.Stat;

public abstract class EntityTreeStatCrud<E,K> extends EntityBaseTreeCrud<Map<String, Object>,E,K> implements StatCrud{
	
	/**
	 * Map entry holding a node's key; loadNode writes it after the query returns, so it replaces
	 * any selected column of the same name.
	 */
	public static final String KEY = "key_";
	/**
	 * Map entry holding a node's leaf flag: a Boolean from setLeaf, or the 1/0 column selected by
	 * the organizer query.
	 */
	public static final String LEAF = "leaf_";
	
	/**
	 * Filled by addStat, either directly or through initStats on first use of getStats.
	 */
	protected List<Stat> stats;
	
	/**
	 * Descendant keys bound to :keys; while null, the non-leaf query has no key filter at all.
	 */
	private Collection<K> keys;
	
	private String queryString;
	private String allQueryString = null;
	private String leafQueryString;
	
	
	/**
	 * Name of the first stat added; toString and setString read and write a node's label under
	 * this entry.
	 */
	protected String nameField;
	
	/**
	 * When false, every query selects per-row expressions by :key and no descendant totals are
	 * computed.
	 */
	protected boolean statDescendant = true;
	
	
	protected boolean isStatDescendant() {
		return statDescendant;
	}

	protected void setStatDescendant(boolean statDescendant) {
		this.statDescendant = statDescendant;
	}

	protected abstract void initStats()throws Exception;
		

	public Collection<K> getKeys() {
		return keys;
	}

	protected void setKeys(Collection<K> keys) {
		this.keys = keys;
	}

	protected String getNameField() {
		return nameField;
	}

	/**
	 * Only the first stat sets nameField, so the order in which stats are added decides the label
	 * column.
	 */
	public void addStat(Stat stat) {
		if (nameField == null)
			nameField = stat.getName();
		if (stats == null)
			stats = new ArrayList<Stat>();
		stats.add(stat);
	}

	public void addStat(String name, String expression, String total) {
		addStat(new Stat(name, expression, total));
	}

	/**
	 * Uses the same expression both per row and as the total over descendants.
	 */
	public void addStat(String name, String expression) {
		addStat(name, expression, expression);
	}

	/**
	 * initStats runs only while stats is still null, and an exception is thrown if it added no
	 * stat.
	 */
	protected List<Stat> getStats()throws Exception {
		if (stats == null) {
			initStats();
			if (stats == null)
				throw new UtilException("please at least add a stat item");
		}
		return stats;
	}

	protected void addColumn(String name, String expression) {
		// Keeps a column unaggregated: the per-row query takes min over the rows matching :key,
		// and the total query takes the value only from the row whose key equals :key, so a parent
		// shows its own value rather than a descendant's.
		addStat(name, "min(" + expression + ")", self(expression));
	}

	protected String self(String expression) {
		return "min(case when " + getAlias() + "." + getKeyField()
				+ "=:key then " + expression + " else null end)";
	}

	protected Stat getStat(String name)throws Exception {
		for (Stat stat : getStats())
			if (stat.getName().equals(name))
				return stat;
		return null;
	}

	public Map<String,Object> getNode(K key) throws Exception {
		return Collections.singletonMap(KEY, key);
	}

	public K getKey(Map<String,Object> entity) throws Exception {
		return (K)entity.get(KEY);
	}
	
	protected final void setKey(Map<String,Object> entity,K key){
		entity.put(KEY, key);
	}
	
	protected final void setLeaf(Map<String,Object> entity,Boolean leaf){
		entity.put(LEAF, leaf);
	}
	
	/**
	 * Puts a null value under every stat name, so the map has each expected column.
	 */
	protected final void empty(Map<String,Object> entity) throws Exception {
		for(Stat stat:getStats())
			entity.put(stat.getName(), null);
	}
	
	/**
	 * Builds a mutable root without querying: the given key, leaf false and every stat null.
	 */
	protected final Map<String,Object> getEmptyRoot(K rootKey) throws Exception {
		Map<String,Object> root=new HashMap<String, Object>();
		setKey(root, rootKey);
		setLeaf(root, false);
		empty(root);
		return root;
	}
	
	
	
	public boolean hasChildren(Map<String,Object> parent)
			throws Exception {
		// A stored flag decides: null, Integer 0 or Boolean false count as having children, and
		// any other value, such as 1 or true, counts as a leaf.
		if (parent.containsKey(LEAF)) {
			Object b=parent.get(LEAF);
			return b==null||b instanceof Integer&&(Integer)b==0||b instanceof Boolean&&!(Boolean)b;
		}
		// With no flag stored, the superclass answers and its inverse is cached under LEAF for
		// later calls.
		boolean b=super.hasChildren(parent);
		parent.put(LEAF, !b);
		return b;
	}
	
	public Map<String,Object> getRoot() throws Exception {
		return loadNode(getRootKey());
	}
	
	protected abstract K getRootKey()throws Exception;
	
	/**
	 * Runs one loadNode query per child, in the order getChildKeys returns the keys.
	 */
	public List<Map<String,Object>> getChildren(K parent) throws Exception {
		List<K> keys = getChildKeys(parent);
		List<Map<String,Object>> nodes =new ArrayList<Map<String,Object>>(keys.size());
		for (K key : keys)
			nodes.add(loadNode(key));
		return nodes;
	}
	
	/**
	 * Null means unknown; a subclass that knows the answer saves the descendant lookup or the
	 * child count.
	 */
	protected Boolean isLeaf(K key)throws Exception{
		return null;
	}
	
	
	protected Map<String, Object> loadNode(K key)throws Exception {
		clearMapCache();
		EntityTreeOrganizer organizer = getOrganizer();
		if (organizer == null&&statDescendant) {
			Boolean leaf=isLeaf(key);
			Collection<K> descendantKeys;
			if(leaf==null||!leaf){
				descendantKeys = getDescendantKeys(key);
				if(leaf==null)
					leaf=descendantKeys!=null&&descendantKeys.size()==1;
			}else
				descendantKeys=Collections.singletonList(key);
			return loadNode(key, leaf, descendantKeys);
		} else {
			// Reached with an organizer or with statDescendant off; the key is set on this object
			// before toMap() supplies the query parameters.
			setKey(key);
			String oql = getQueryString();
			Map<String,Object> node = getCrudService().oqlQueryFirst(oql,Map.class, toMap());
			setKey(node, key);
			// Only without an organizer is the leaf flag set here, from isLeaf or from a child
			// count of zero.
			if (organizer == null) {
				Boolean leaf=isLeaf(key);
				if(leaf==null)
					leaf = getChildrenCountByKey(key) == 0;
				setLeaf(node, leaf);
			}
			return node;
		}
	}

	/**
	 * Leaf nodes use per-row expressions filtered by :key; other nodes use totals filtered by
	 * :keys when keys are set.
	 */
	protected Map<String, Object> loadNode(K key, boolean leaf, Collection<K> descendantKeys)throws Exception {
		setKey(key);
		setKeys(descendantKeys);
		String oql = leaf?getLeafQueryString():getQueryString();
		Map<String,Object> node = getCrudService().oqlQueryFirst(oql,Map.class,toMap());
		setKey(node, key);
		setLeaf(node, leaf);
		return node;
	}


	/**
	 * Two cached variants exist because getQueryString(false) reads getKeys() while building: one
	 * with no key filter when keys are null, one with "in :keys" otherwise.
	 */
	protected final String getQueryString()throws Exception{
		if(getKeys()==null){
			if(allQueryString==null){
				allQueryString=getQueryString(false);
			}
			return allQueryString;
		}
		if(queryString==null){
			queryString=getQueryString(false); 
		}
		return queryString;
	}

	protected final String getLeafQueryString()throws Exception{
		if(leafQueryString==null){
			leafQueryString=getQueryString(true); 
		}
		return leafQueryString;
	}
	

	protected String getQueryString(boolean leaf)throws Exception {
		StringBuilder buffer = new StringBuilder();
		buffer.append("select ");
		EntityTreeOrganizer organizer = getOrganizer();
		boolean first = true;
		for (Stat stat : getStats()) {
			// Leaf rows, or statDescendant off, use the per-row expression, and otherwise the
			// total; a null expression drops that stat from the select.
			String s = leaf||!statDescendant?stat.getExpression():stat.getTotal();
			if (s != null) {
				if (first)
					first = false;
				else
					buffer.append(",");
				buffer.append(s).append(" as ").append(stat.getName());
			}
		}
		String alias=null;
		// The organizer's leaf test is tried first, and getIsLeafQueryString(alias) is used when
		// it returns null.
		if(!leaf&&organizer != null&&statDescendant){
			alias=getAlias();
			String isLeafString = organizer.getIsLeafQueryString(alias, this);
			if(isLeafString==null)
				isLeafString = getIsLeafQueryString(alias);
			buffer.append(",").append("case when ").append(isLeafString)
					.append(" then 1 else 0 end").append(" as ").append(LEAF);
		}
		
		buffer.append(" from ").append(getFrom());
		if (!leaf&&organizer != null&&statDescendant) {
			
			buffer.append(" join ").append(organizer.getDescendantsJoinString(alias, this));
			
		}
		boolean b=false;
		String keyField=getKeyField();
		// Filters by :key, then by :keys, then not at all; b records whether a where clause was
		// already opened.
		if(leaf||!statDescendant){
			b=true;
			buffer.append(" where ").append(getAlias()).append(".")
			.append(keyField).append("=:key");
		}else if(getKeys()!=null){
			b=true;
			buffer.append(" where ").append(getAlias()).append(".")
			.append(keyField).append(" in :keys");
		}
		// A non-empty extra condition is joined with "and" after a key filter, or else opens the
		// where clause itself.
		String condition=createCondition();
		if(!StringUtils.isEmpty(condition)){
			if(b)
				buffer.append(" and ");
			else
				buffer.append(" where ");
			buffer.append(condition);
		}

		return buffer.toString();
	}
	
	
	/**
	 * Writes the entity and alias, then for each join its type, target and alias, adding "on" only
	 * when the join has a condition.
	 */
	protected String getFrom(){
		StringBuilder buffer=new StringBuilder(getEntityName()).append(" ").append(getAlias());
		if(joins!=null)
			for(Join join:joins){
				buffer.append(" ").append(join.getJoinType()).append(" ").append(join.getSelectable()).append(" ").append(join.getAlias());
				if(!StringUtils.isEmpty(join.getOn())){
					buffer.append(" on ").append(join.getOn());
				}
			}
		return buffer.toString();
	}


	@Override
	public String toString(Map<String, Object> node) throws Exception {
		return DataConvert.toString(node.get(getNameField()));
	}
	
	@Override
	public void setString(Map<String, Object> node, String name) throws Exception { 
		node.put(getNameField(), name);
	}

}
