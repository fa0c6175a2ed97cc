/*
 * Models a parsed SQL select query and turns it into SQL text or into a SelectSqlStruct that a
 * Dialect can wrap with a row limit. The static @Production methods assemble it from grammar
 * pieces. createTempSql runs at parse time and tries to render every clause once, caching the
 * fragments in the fields below. createSql and createSelectSqlStruct later reuse those fragments
 * and render only the clauses whose cache is still null. When a limit is present, the final text
 * comes from Dialect.createLimitSql rather than from string concatenation here.
 */
package net.galnenia.thunwind.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.grammar.Production;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.util.Field;
import net.galnenia.thunwind.util.Order;
import net.galnenia.thunwind.util.OrderType;
import net.galnenia.thunwind.util.SelectSqlStruct;

public class SelectSqlQueryExpression extends SqlQueryExpression {
	/**
	 * Shared one-element select list used when the query has no select expressions, so callers
	 * must not modify it.
	 */
	public static final List<Field> ASTERISK = Collections.singletonList(new Field("*"));
	
	private boolean distinct;
	private List<ValueSqlExpression> selects;
	private List<SqlSelectable> froms;
	private ValueSqlExpression where;
	private List<ValueSqlExpression> groups;
	private ValueSqlExpression having;
	private List<SqlOrderItemExpression> orders;
	private SqlLimitExpression limit;
	
	/**
	 * When true, every rendered form is wrapped in parentheses; setNoSubQuery clears it for a
	 * top-level query.
	 */
	private boolean subQuery = true;
	
	//预处理链接参数的结果
	private String selectSql;
	private String fromSql;
	private String joinWhereSql;
	private String groupSql;
	private String orderSql;
	
	
	private List<Field> selectSqls;
	private List<String> groupSqls;
	private List<Order> orderSqls;
	/**
	 * End row of the limit window, e.g. start 20 and count 10 give "30"; it is computed once in
	 * createTempSql.
	 */
	private String limitEndSql;
	
	public SelectSqlQueryExpression() {}

	public SelectSqlQueryExpression(
			boolean distinct, 
			List<ValueSqlExpression> selects, 
			List<SqlSelectable> froms, 
			ValueSqlExpression where, 
			List<ValueSqlExpression> groups, 
			ValueSqlExpression having, 
			List<SqlOrderItemExpression> orders, 
			SqlLimitExpression limit) {
		
		this.distinct = distinct;
		this.selects = selects;
		this.froms = froms;
		this.where = where;
		this.groups = groups;
		this.having = having;
		this.orders = orders;
		this.limit = limit;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public List<ValueSqlExpression> getSelects() {
		return selects;
	}

	void setSelects(List<ValueSqlExpression> selects) {
		this.selects = selects;
	}

	public ValueSqlExpression getWhere() {
		return where;
	}
	
	/**
	 * Repeated calls chain conditions with "and" on the left, so adding a, then b, then c gives
	 * ((a and b) and c).
	 */
	void addWhere(ValueSqlExpression where) throws GrammarException {
		if(this.where == null)
			this.where = where;
		else
			this.where = new SqlOperationExpression(this.where, where, "and", boolean.class);
	}

	public List<ValueSqlExpression> getGroups() {
		return groups;
	}

	public List<SqlOrderItemExpression> getOrders() {
		return orders;
	}

	public SqlLimitExpression getLimit() {
		return limit;
	}
	
	public List<SqlSelectable> getFroms() {
		return froms;
	}

	public SqlExpression getHaving() {
		return having;
	}

	@Production(left="<select>", rights={"<select item>", "<select chain>"})
	public static SelectSqlQueryExpression createSelectList(ValueSqlExpression item, SelectSqlQueryExpression selectList) {
		
		// The chain is right-recursive, so the last item arrives first; inserting at index 0
		// restores source order, e.g. "a, b, c" becomes [c], then [b, c], then [a, b, c].
		if(selectList == null) {
			selectList = new SelectSqlQueryExpression();
			selectList.selects = new ArrayList<>();
		}
		
		selectList.selects.add(0, item);
		
		return selectList;
	}
	@Production(left="<select chain>", rights={"\0,","<select item>", "<select chain>"})
	public static SelectSqlQueryExpression createSelectChain(ValueSqlExpression item, SelectSqlQueryExpression selectList) {
		//构建顺利与 <select list非常相似>
		return createSelectList(item, selectList);
	}
	
	@Production(
			left="<select query>", 
			rights={
					"\0select", "<distinct>", "<select>", 
					"\0from", "<from>", 
					"<where>", 
					"<group>", 
					"<having>", 
					"<order>", 
					"<limit>" 
					}
			)
	public static SelectSqlQueryExpression create(Object distinct, SelectSqlQueryExpression query, 
			SqlSelectableList from, ValueSqlExpression where, SqlExpressionList groupList, ValueSqlExpression having, SqlOrderExpression orderList, SqlLimitExpression limit) {
		// A null query leaves selects null, which createTempSql renders as "*".
		if(query == null)
			query = new SelectSqlQueryExpression();
		// Any non-null distinct token means DISTINCT was present; from must be non-null because
		// getList is called on it.
		query.distinct = (distinct != null);
		query.froms = from.getList();
		query.where = where;
		if(groupList != null)
			query.groups = groupList.getExpressions();
		query.having = having;
		if(orderList != null)
			query.orders = orderList.getOrders();
		query.limit = limit;
		return query;
	}

	@Override
	protected String createSql(SqlMakeContext context) throws PersistenceException {
		// Without a limit the SQL is concatenated here, using cached fragments where they exist.
		if(limit == null) {
			StringBuilder buffer = new StringBuilder();
			if(subQuery)
				buffer.append("(");
			buffer.append("select ");
			if(distinct) {
				buffer.append("distinct ");
			}
			
			if(selectSql == null) {
				boolean first = true;
				for(ValueSqlExpression expression : selects) {
					if(first) {
						first = false;
					}
					else {
						buffer.append(",");
					}
					buffer.append(expression == null ? "*" : expression.getValueSql(context));
				}
			}else
				buffer.append(selectSql);
			
			buffer.append(" from ");
			
			// Starts from the cached join conditions and is replaced only when the from clause has
			// to be rebuilt.
			String joinWhereSql = this.joinWhereSql;
			if(fromSql == null) {
				boolean first = true;
				StringBuilder joinWhereSqlBuffer = null;
				for(SqlSelectable selectable : froms) {
					if(first) {
						first = false;
					}
					else {
						buffer.append(",");
					}
					buffer.append(selectable.getFromSql(context));
					
					// Each from item may add its own join condition; these are ANDed together and
					// later merged with the user's where.
					String where = selectable.getWhereSql(context);
					if(where != null) {
						if(joinWhereSqlBuffer == null)
							joinWhereSqlBuffer = new StringBuilder(where);
						else
							joinWhereSqlBuffer.append(" and ").append(where);
					}
				}
				if(joinWhereSqlBuffer != null)
					joinWhereSql = joinWhereSqlBuffer.toString();
			}else
				buffer.append(fromSql);
			
			String whereSql = linkWhereSql(joinWhereSql, where == null ? null : where.getSql(context), context.getDialect());
			if(whereSql != null)
				buffer.append(" where ").append(whereSql);
			
			if(groups != null) {
				buffer.append(" group by ");
				
				if(groupSql == null) {
					boolean first = true;
					for(ValueSqlExpression expression : groups) {
						if(first) {
							first = false;
						}
						else {
							buffer.append(",");
						}
						buffer.append(expression.getValueSql(context));
					}
				}
				else
					buffer.append(groupSql);
			}
			if(having != null) {
				buffer.append(" having ").append(having.getSql(context));
			}
			
			if(orders != null) {
				buffer.append(" order by ");
				if(orderSql == null) {
					boolean first = true;
					for(SqlOrderItemExpression expression : orders) {
						if(first) {
							first = false;
						}
						else {
							buffer.append(",");
						}
						buffer.append(expression.getExpression().getSql(context));
						if(expression.getOrderType() == OrderType.desc)
							buffer.append(" ").append("desc");
					}
				}
				else
					buffer.append(orderSql);
			}
			if(subQuery)
				buffer.append(")");
			
			return buffer.toString();
		}
		
		// With a limit the clauses go into a struct so the dialect can produce its own paging
		// form.
		SelectSqlStruct struct = getSelectSqlStruct(context);
		
		String limitStartSql = limit.getStart() == null ? null : limit.getStart().getValueSql(context);
		// A start below 1 means no offset and is dropped, e.g. "0" becomes null; a null or
		// non-numeric start throws NumberFormatException and is kept unchanged.
		try {
			if(Integer.parseInt(limitStartSql) < 1)
				limitStartSql = null;
		}
		catch(NumberFormatException e) {}
		
		String limitCountSql = limit.getCount().getValueSql(context);
		
		// If no end was cached, it is the count alone, or start+(count) when a start remains, e.g.
		// "?" and "10" give "?+(10)".
		String sql = context.getDialect().createLimitSql(struct, 
				limitStartSql, 
				limitCountSql, 
				limitEndSql == null ? limitStartSql == null ? limitCountSql : limitStartSql + "+(" + limitCountSql + ")" : limitEndSql, 
						subQuery);
		if(subQuery)
			return "(" + sql + ")";
		return sql;
	}

	@Override
	protected SelectSqlStruct createSelectSqlStruct(SqlMakeContext context) throws PersistenceException {
		SelectSqlStruct struct = new SelectSqlStruct();
		struct.setDistinct(distinct);
		
		// The cached list from createTempSql already had initAlias applied, so only a freshly
		// built list is passed to initAlias.
		List<Field> selectSqls = this.selectSqls;
		if(selectSqls == null) {
			selectSqls = new ArrayList<>(selects.size());
			for(ValueSqlExpression expression : selects) {
				// For an alias the inner expression is rendered on its own, because the alias is
				// carried separately in the Field.
				String sql = expression == null ? "*" : 
					expression instanceof SqlAliasExpression ? 
							((SqlAliasExpression)expression).getExpression().getValueSql(context) : expression.getValueSql(context);
				if(expression instanceof SqlAliasExpression) {
					
					Dialect dialect = context.getDialect();
					PersistenceManager manager = context.getManager();
					String alias = ((SqlAliasExpression)expression).getAlias();
					
					alias = dialect.warpKeyWord(alias, manager);
					selectSqls.add(new Field(sql, alias));
				}
				else
					selectSqls.add(new Field(sql, null, expression == null ? null : expression.getAliasName()));
			}
			SelectSqlStruct.initAlias(selectSqls);
		}
		
		struct.setSelects(selectSqls);
		
		String fromSql = this.fromSql;
		String joinWhereSql = this.joinWhereSql;
		if(fromSql == null) {
			StringBuilder buffer = new StringBuilder();
			boolean first = true;
			StringBuilder joinWhereSqlBuffer = null;
			for(SqlSelectable selectable : froms) {
				if(first) {
					first = false;
				}
				else {
					buffer.append(",");
				}
				buffer.append(selectable.getFromSql(context));
				String where = selectable.getWhereSql(context);
				if(where != null) {
					if(joinWhereSqlBuffer == null)
						joinWhereSqlBuffer = new StringBuilder(where);
					else
						joinWhereSqlBuffer.append(" and ").append(where);
				}
			}
			if(joinWhereSqlBuffer != null)
				joinWhereSql = joinWhereSqlBuffer.toString();
			fromSql = buffer.toString();
		}
		struct.setFrom(fromSql);
		
		// Combines the rendered join conditions with the where clause, even when both came from
		// the cache.
		struct.setWhere(linkWhereSql(joinWhereSql, where == null ? null : where.getSql(context), context.getDialect()));

		if(groups != null) {
			List<String> groupSqls = this.groupSqls;
			if(groupSqls == null) {
				groupSqls = new ArrayList<>(groups.size());
				for(ValueSqlExpression expression : groups)
					groupSqls.add(expression.getValueSql(context));
			}
			struct.setGroups(groupSqls);
		}
		
		if(having != null)
			struct.setHaving(having.getSql(context));
		
		if(orders != null) {
			List<Order> orderSqls = this.orderSqls;
			if(orderSqls == null) {
				orderSqls = new ArrayList<>(orders.size());
				for(SqlOrderItemExpression expression : orders)
					orderSqls.add(new Order(expression.getExpression().getValueSql(context), expression.getOrderType()));
			}
			struct.setOrders(orderSqls);
		}
		
		return struct;
	}

	@Override
	protected String createTempSql(SqlParseContext context) throws PersistenceException {
		// Link parameters are collected first so the from items know about them before initFromSql
		// is called on each.
		initLinkParameters(context);
		// Becomes false as soon as any clause cannot be rendered at parse time; a final SQL string
		// is then only attempted when it stays true.
		boolean certain = true;
		
		if(selects == null) {
			selectSql = "*";
			selectSqls = ASTERISK;
		}
		else {
			selectSqls = new ArrayList<>(selects.size());
			for(ValueSqlExpression expression : selects) {
				String sql = expression == null ? "*" : 
					expression instanceof SqlAliasExpression ? 
							((SqlAliasExpression)expression).getExpression().getValueSql(context) : expression.getValueSql(context);
				// One unresolved column discards the whole list, and later iterations skip adding
				// because the list is null.
				if(sql == null) {
					selectSqls = null;
					continue;
				}
				
				if(selectSqls != null) {
					if(expression instanceof SqlAliasExpression) {
						
						Dialect dialect = context.getDialect();
						PersistenceManager manager = context.getManager();
						String alias = ((SqlAliasExpression)expression).getAlias();
						
						alias = dialect.warpKeyWord(alias, manager);
						selectSqls.add(new Field(sql, alias));
					}
					else
						selectSqls.add(new Field(sql, null, expression == null ? null : expression.getAliasName()));
				}
			}
			if(selectSqls == null)
				certain = false;
		}
		
		boolean first = true;
		StringBuilder fromSqlBuffer = new StringBuilder();
		StringBuilder joinWhereSqlBuffer = null;
		for(SqlSelectable selectable : froms) {
			String from = selectable.initFromSql(context);
			// One unresolved from item discards both the from text and the join conditions; later
			// items are then ignored.
			if(from == null) {
				fromSqlBuffer = null;
				joinWhereSqlBuffer = null;
			}else {
				if(fromSqlBuffer != null) {
					if(first) {
						first = false;
					}
					else {
						fromSqlBuffer.append(",");
					}
					fromSqlBuffer.append(from);
					String where = selectable.initWhereSql(context);
					if(where != null) {
						if(joinWhereSqlBuffer == null)
							joinWhereSqlBuffer = new StringBuilder(where);
						else
							joinWhereSqlBuffer.append(" and ").append(where);
					}
				}
			}
		}
		if(fromSqlBuffer != null)
			fromSql = fromSqlBuffer.toString();
		else
			certain = false;
		
		if(joinWhereSqlBuffer != null)
			joinWhereSql = joinWhereSqlBuffer.toString();

		String whereSql = null;
		if(where != null) {
			whereSql = where.initSql(context);
			if(whereSql == null)
				certain = false;
		}
		if(certain)
			whereSql = linkWhereSql(joinWhereSql, whereSql, context.getDialect());
		
		if(groups != null) {
			groupSqls = new ArrayList<>(groups.size());
			for(ValueSqlExpression expression : groups) {
				String sql = expression.getValueSql(context);
				
				if(sql == null) {
					groupSqls = null;
					continue;
				}
				if(groupSqls != null)
					groupSqls.add(sql);
			}
			if(groupSqls == null)
				certain = false;
		}
		
		String havingSql = null;
		if(having != null) {
			havingSql = having.initSql(context);
			if(havingSql == null)
				certain = false;
		}

		if(orders != null) {
			orderSqls = new ArrayList<>(orders.size());
			for(SqlOrderItemExpression expression : orders) {
				String sql = expression.getExpression().getValueSql(context);
				if(sql == null) {
					orderSqls = null;
					continue;
				}
				if(orderSqls != null)
					orderSqls.add(new Order(sql, expression.getOrderType()));
			}
			if(orderSqls == null)
				certain = false;
		}

		String limitStartSql = null;
		String limitCountSql = null;
		if(limit != null) {
			limitStartSql = limit.getStart() == null ? null : limit.getStart().getValueSql(context);
			limitCountSql = limit.getCount().getValueSql(context);
			// Without a start, the end row is simply the count.
			if(limit.getStart() == null) {
				limitEndSql = limitCountSql;
			}
			else if(limitStartSql != null && limitCountSql != null) {
				try {
					int limitStartValue = Integer.parseInt(limitStartSql);
					// A start below 1 is marked with "" so the limit call below can tell "no
					// offset" apart from "unresolved" (null), e.g. start "0" and count "10" give
					// end "10".
					if(limitStartValue < 1) {
						limitStartSql = "";
						limitEndSql = limitCountSql;
					}
					else {
						int limitEndValue = limitStartValue + Integer.parseInt(limitCountSql);
						limitEndSql = Integer.toString(limitEndValue);
					}
				}
				catch(NumberFormatException e) {
					if(SqlOperationExpression.isRequireBracket(limit.getCount(), "+", 1))
						limitEndSql = limitStartSql + "+(" + limitCountSql + ")";
					else
						limitEndSql = limitStartSql + "+" + limitCountSql;
				}
				
			}
		}

		if(certain) {

			// The assignments inside append store selectSql, groupSql and orderSql, so later
			// createSql calls can reuse them.
			if(limit == null) {
				//不存在限制最大结果 可存储预处理结果
				StringBuilder buffer = new StringBuilder();
				if(subQuery)
					buffer.append("(");
				buffer.append("select ");
				if(distinct)
					buffer.append("distinct ");
				if(selectSql == null)
					buffer.append(selectSql = StringUtils.concat(selectSqls, ","));
				else 
					buffer.append(selectSql);
				buffer.append(" from ").append(fromSql);
				if(whereSql != null)
					buffer.append(" where ").append(whereSql);
				if(groupSqls != null)
					buffer.append(" group by ").append(groupSql = StringUtils.concat(groupSqls, ","));
				if(havingSql != null)
					buffer.append(" having ").append(havingSql);
				if(orderSqls != null)
					buffer.append(" order by ").append(orderSql = StringUtils.concat(orderSqls, ","));
				
				if(subQuery)
					buffer.append(")");
				
				// A top-level query also fills the struct field this class inherits, so the
				// clauses are available as separate parts.
				if(!subQuery) {
					struct = new SelectSqlStruct();
					struct.setDistinct(distinct);
					struct.setSelects(selectSqls);
					struct.setFrom(fromSql);
					struct.setWhere(whereSql);
					struct.setGroups(groupSqls);
					struct.setHaving(havingSql);
					struct.setOrders(orderSqls);
					struct.initAlias();
				}
				
				return buffer.toString();
			}
			
			struct = new SelectSqlStruct();
			struct.setDistinct(distinct);
			struct.setSelects(selectSqls);
			struct.setFrom(fromSql);
			struct.setWhere(whereSql);
			struct.setGroups(groupSqls);
			struct.setHaving(havingSql);
			struct.setOrders(orderSqls);
			struct.initAlias();
			
			// The limit SQL is fixed only if the count resolved and the start is absent or
			// resolved; otherwise the method falls through and returns null.
			if(limitCountSql != null && (limit.getStart() == null || limitStartSql != null)) {
				String sql = context.getDialect().createLimitSql(struct, 
						"".equals(limitStartSql) ? null : limitStartSql, 
						limitCountSql, 
						limitEndSql, 
								subQuery);
				
				if(subQuery)
					return "(" + sql + ")";
				return sql;
			}
			
		}
		else if(selectSqls != null) {
			SelectSqlStruct.initAlias(selectSqls);
		}

		return null;
	}

	@Override
	public Class getType() {
		// A single column gives that column's type; any other count is treated as a row of Object
		// values.
		return selects != null && selects.size() == 1 ? selects.get(0).getType() : Object[].class;
	}
	
	private String linkWhereSql(String joinWhereSql, String whereSql, Dialect dialect) {
		// A literal false condition replaces the whole where clause, even the join conditions,
		// with a false form the dialect supports.
		if("false".equals(whereSql))
			return dialect.isSupportBooleanResult() ? "false" : "1<>1";
		if("true".equals(whereSql))
			whereSql = null;

		if(whereSql == null)
			return joinWhereSql;
		if(joinWhereSql == null)
			return whereSql;
		// An "or" condition is bracketed so the join conditions still apply, e.g. "t1.id=t2.id and
		// (x=1 or y=2)"; the check looks at the where field, not at the parameter.
		if(where instanceof SqlOperationExpression && ((SqlOperationExpression)where).getOperator().equals("or"))
			return joinWhereSql + " and (" + whereSql + ")";
		else
			return joinWhereSql + " and " + whereSql;
	}

	@Override
	public void setNoSubQuery() {
		this.subQuery = false;
	}

	@Override
	public Map<String, List<Set<String>>> initLinkParameters(SqlParseContext context) {
		Map<String, List<Set<String>>> tableToParameter = new HashMap<>();
		if(selects != null) {
			for(ValueSqlExpression expression : selects) {
				if(expression != null) {
					expression.initLinkParameters(tableToParameter, context);
				}
			}
		}
		if(where != null) {
			where.initLinkParameters(tableToParameter, context);
		}
		if(groups != null) {
			for(ValueSqlExpression expression : groups)
				expression.initLinkParameters(tableToParameter, context);
		}
		if(having != null)
			having.initLinkParameters(tableToParameter, context);
		if(orders != null) {
			for(SqlOrderItemExpression item : orders)
				item.getExpression().initLinkParameters(tableToParameter, context);
		}
		if(limit != null) {
			if(limit.getStart() != null)
				limit.getStart().initLinkParameters(tableToParameter, context);
			limit.getCount().initLinkParameters(tableToParameter, context);
		}
		// The empty-string table key is discarded before the map is checked and handed on.
		tableToParameter.remove("");
		if(tableToParameter.containsKey(null)) {
			List<Set<String>> nullTableParameters = tableToParameter.get(null);
			if(nullTableParameters == null || nullTableParameters.isEmpty() || nullTableParameters.contains(Collections.EMPTY_SET))
				tableToParameter = null;
		}
		
		if(tableToParameter != null) {
			for(SqlSelectable selectable : froms)
				selectable.initLinkParamerters(tableToParameter, context);
		}
		
		return tableToParameter;
	}

	@Override
	protected List<String> createAliasNameList() {
		// An asterisk anywhere (a null select or a "*" alias) means column names cannot be listed,
		// so an empty list is returned.
		List<String> aliasNames = new ArrayList<>(selects.size());
		for(ValueSqlExpression expression : selects) {
			if(expression == null)
				return Collections.EMPTY_LIST;
			String aliasName = expression.getAliasName();
			if("*".equals(aliasName))
				return Collections.EMPTY_LIST;
			aliasNames.add(aliasName);
		}

		for(int i=0;i<aliasNames.size();i++) {
			
			String aliasName = aliasNames.get(i);
			
			if(aliasName == null) {
				// A nameless column gets the first "f" + j that no other column uses, e.g. names
				// [null, "f0"] give the first column "f1"; its select entry is replaced by an
				// aliased wrapper.
				for(int j=0;true;j++) {
					String alias = "f" + j;
					boolean exist = false;
					for(String s : aliasNames) {
						if(alias.equals(s)) {
							exist = true;
							break;
						}
					}
					if(!exist) {
						aliasName = alias;
						aliasNames.set(i, aliasName);
						try {
							selects.set(i, new SqlAliasExpression(selects.get(i), aliasName));
						} catch (GrammarException e) {
							ExceptionUtils.wrapException(e);
						}
						break;
					}
				}
			}
		}
		
		return aliasNames;
	}
}
