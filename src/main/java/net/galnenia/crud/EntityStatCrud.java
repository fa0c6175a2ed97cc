/*
 * Builds and runs an aggregate query over an entity, producing one Map per result row with one
 * entry per named Stat. Each Stat carries a per-row expression and a separate total expression;
 * getQueryString(false) yields the grouped and ordered row query, and getQueryString(true) yields
 * a single totals query with no grouping. Stats come lazily from initStats, which subclasses
 * implement by calling addStat. After the rows load, loadList numbers them, ranks them by a
 * stat-based ordering when there is one, and can append the totals row at the end.
 */
package net.galnenia.crud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.UtilException;
import net.galnenia.crud.util.Join;
import net.galnenia.crud.util.JoinType;
import net.galnenia.crud.util.Stat;
import net.galnenia.crud.util.StatJoin;

public abstract class EntityStatCrud<E> extends EntityBaseQueryCrud<Map<String, Object>, E> implements StatCrud {
	private List<Stat> stats;

	private Map<String, Object> total;

	private String groupField;

	protected boolean loadTotal;

	/**
	 * 参考addStat实现
	 *
	 * @throws Exception
	 */
	protected abstract void initStats() throws Exception;

	/**
	 * When set, rows are grouped by this field and getHaving may filter the groups; totals queries
	 * ignore it.
	 */
	public String getGroupField() {
		return groupField;
	}

	public void setGroupField(String groupField) {
		this.groupField = groupField;
	}

	protected void setLoadTotal(boolean loadTotal) {
		this.loadTotal = loadTotal;
	}

	/**
	 * The totals row is queried once and cached in the field, so later calls return the same map.
	 */
	public Map<String, Object> getTotal() throws Exception {
		if (total == null) {
			loadTotal();
		}
		return total;
	}

	@Override
	public StatJoin join(Class type, String alias, String on, JoinType joinType) {
		return join(new StatJoin(type, alias, on, joinType));
	}

	@Override
	public StatJoin join(Class type, String alias, String on) {
		return join(new StatJoin(type, alias, on));
	}

	@Override
	public StatJoin join(String selectable, String alias, String on) {
		return join(new StatJoin(selectable, alias, on));
	}

	@Override
	public StatJoin join(String selectable, String alias, String on, JoinType joinType) {
		return join(new StatJoin(selectable, alias, on, joinType));
	}

	public void addStat(Stat stat) {
		if (stats == null) {
			stats = new ArrayList<Stat>();
		}
		stats.add(stat);
	}

	/**
	 * The ":keys" placeholder is replaced differently in the two forms. For alias "order" and key
	 * "id", "count(:keys)" becomes "count((order.id))" per row, while the total form becomes a
	 * subquery selecting id under the total condition. With composite keys the placeholder is left
	 * unchanged.
	 */
	public void addStat(String name, String expression) throws Exception {
		String total = expression;
		String keyQueryString = getKeysQueryString(false);
		if (keyQueryString != null) {
			expression = expression.replaceAll(":keys", keyQueryString);
		}
		keyQueryString = getKeysQueryString(true);
		if (keyQueryString != null) {
			total = total.replaceAll(":keys", keyQueryString);
		}
		addStat(new Stat(name, expression, total));
	}

	public void addStat(String name, String expression, String total) {
		addStat(new Stat(name, expression, total));
	}

	/**
	 * If initStats adds nothing, the method throws, since a select list with no items cannot be
	 * built.
	 */
	protected List<Stat> getStats() throws Exception {
		if (stats == null) {
			initStats();
			if (stats == null) {
				throw new UtilException("please at least add a stat item");
			}
		}
		return stats;
	}

	protected Stat getStat(String name) throws Exception {
		for (Stat stat : getStats()) {
			if (stat.getName().equals(name)) {
				return stat;
			}
		}
		return null;
	}

	protected String getHaving() {
		return null;
	}

	@Override
	protected String getQueryString() throws Exception {
		return getQueryString(false);
	}

	protected String getQueryString(boolean total) throws Exception {
		StringBuilder buffer = new StringBuilder("select ");
		boolean first = true;
		for (Stat stat : getStats()) {
			String s = total ? stat.getTotal() : stat.getExpression();
			// A stat whose expression for this mode is null is skipped, so a stat can show up only
			// in the rows or only in the totals.
			if (s != null) {
				if (first) {
					first = false;
				} else {
					buffer.append(",");
				}
				buffer.append(s).append(" as ").append(stat.getName());
			}
		}
		buffer.append(" from ").append(getFrom(total));
		String condition = createCondition(total);
		if (!StringUtils.isEmpty(condition)) {
			buffer.append(" where ").append(condition);
		}

		if (!total) {
			if (groupField != null) {
				buffer.append(" group by ").append(groupField);
				String having = getHaving();
				if (having != null) {
					buffer.append(" having ").append(having);
				}
			}
			List<OrderBy> orderBys = getOrderBys();
			if (orderBys != null) {
				buffer.append(" order by ");
				first = true;
				for (OrderBy orderby : orderBys) {
					if (first) {
						first = false;
					} else {
						buffer.append(",");
					}
					String field = orderby.getName();
					// An ordering name that matches a stat sorts by that stat's expression; any
					// other name is used as written.
					Stat stat = getStat(field);
					if (stat != null) {
						field = stat.getExpression();
					}
					buffer.append(field);
					if (orderby.getType() == OrderType.desc) {
						buffer.append(" desc");
					}
				}
			}
		}
		return buffer.toString();
	}

	protected String getFrom(boolean totlal) {
		StringBuilder buffer = new StringBuilder(getEntityName()).append(" ").append(getAlias());
		if (joins != null) {
			for (Join join : joins) {
				// In total mode a StatJoin appears only when it is flagged for totals; plain Joins
				// are always kept.
				if (totlal) {
					// 全部的情况下判断是否加入total join
					if (join instanceof StatJoin) {
						if (!((StatJoin) join).isTotal()) {
							continue;
						}
					}
				}
				buffer.append(" ").append(join.getJoinType()).append(" ").append(join.getSelectable()).append(" ").append(join.getAlias());
				if (!StringUtils.isEmpty(join.getOn())) {
					buffer.append(" on ").append(join.getOn());
				}
			}
		}
		return buffer.toString();
	}

	public String createCondition(boolean total) throws Exception {
		String condition = CrudUtils.getCondition(this);
		String complexCondition = getComplexCondition(total);
		// With condition "a=1" and complex condition "b=2" the result is "a=1 and (b=2)"; if
		// either part is null, the other is returned alone.
		return complexCondition == null ? condition : (condition == null ? complexCondition : condition + " and (" + complexCondition + ")");
	}

	protected String getComplexCondition(boolean total) throws Exception {
		return getComplexCondition();
	}

	protected void loadTotal() throws Exception {
		String queryString = getQueryString(true);
		total = getCrudService().oqlQueryFirst(queryString, Map.class, toMap());
	}

	@Override
	public int getPageSize() {
		return 0;
	}

	/**
	 * A rank exists only when the first explicit ordering names a stat; getStats runs first so
	 * that the stats have been initialised.
	 */
	protected OrderBy getRankBy() throws Exception {
		getStats();
		if (orderBys != null && orderBys.size() > 0) {
			OrderBy orderBy = orderBys.get(0);
			if (getStat(orderBy.getName()) != null) {
				return orderBy;
			}
		}
		return null;
	}

	protected void generalIndex() {
		generalIndex("index$");
	}

	/**
	 * Stores 1-based positions in the current list order, so three rows get 1, 2 and 3 under
	 * "index$".
	 */
	protected void generalIndex(String name) {
		List<Map<String, Object>> list = this.list;
		int n = list.size();
		for (int i = 0; i < n; i++) {
			Map<String, Object> record = list.get(i);
			record.put(name, i + 1);
		}
	}

	protected void generalRank(final OrderBy rankBy, final String name) {
		List<Map<String, Object>> list = this.list;

		final OrderType rankType = rankBy.getType();
		final String rankField = rankBy.getName();

		OrderBy firstOrderBy = getOrderBys().get(0);
		// When the list is not already sorted by the rank field, a sorted copy is ranked instead;
		// the maps are shared, so ranks land on the original records while their order stays
		// unchanged.
		if (!firstOrderBy.equals(rankBy)) {
			list = new ArrayList<Map<String, Object>>(list);
			Collections.sort(list, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> o1, Map<String, Object> o2) {
					if (rankType == OrderType.asc) {
						return DataConvert.compare(o1.get(rankField), o2.get(rankField));
					} else {
						return DataConvert.compare(o2.get(rankField), o1.get(rankField));
					}
				}
			});
		}

		Object lastRankValue = null;
		int rank = 0;
		int n = list.size();
		for (int i = 0; i < n; i++) {
			Map<String, Object> record = list.get(i);
			Object rankValue = record.get(rankField);
			// Dense ranking: equal values share a rank and the next distinct value gets the next
			// number, so the values 90, 90, 80 get ranks 1, 1, 2.
			if (i == 0 || DataConvert.compare(rankValue, lastRankValue) != 0) {
				rank++;
				lastRankValue = rankValue;
			}
			record.put(name, rank);
		}
	}

	protected void generalRank() throws Exception {
		OrderBy rankBy = getRankBy();
		if (rankBy != null) {
			generalRank(rankBy, "rank$");
		}
	}

	@Override
	protected void loadList() throws Exception {
		super.loadList();
		generalIndex();
		generalRank();

		// The totals row is added after indexing and ranking, so it has no "index$" or "rank$"
		// entry.
		if (loadTotal) {// 如果加载合计,添加到数据里面
			Map<String, Object> total = getTotal();
			if (total != null) {
				getList().add(total);
			}

		}

	}

	protected String getKeysQueryString(boolean total) throws Exception {
		List<String> keys = CrudConfig.getPersistenceDialect().getKeyFields(getEntityType());
		// Only a single-key entity gets a key expression; null tells addStat to leave ":keys" in
		// place.
		if (keys.size() == 1) {
			String key = keys.get(0);
			if (total) {
				StringBuilder s = new StringBuilder("(select ").append(key);
				s.append(" from ").append(getEntityName()).append(" ").append(getAlias());
				String condition = createCondition(total);
				if (condition != null) {
					s.append(" where ").append(condition);
				}
				s.append(")");
				return s.toString();
			} else {
				return "(" + getAlias() + "." + key + ")";
			}

		} else {
			return null;
		}
	}
}
