/*
 * Splits a select statement into its clauses and rebuilds SQL from them. The parsing constructor
 * tokenizes the text and finds the top-level keywords select, from, where, group by, having and
 * order by, each search starting after the last. It stores each clause and breaks the select,
 * group and order lists into items. Setters and add methods let callers change any clause, and
 * each of them clears the cached text that getSql assembles; getCountSql builds a matching count
 * query, and check guards both builders against a missing select list or from clause.
 */
package net.galnenia.thunwind.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceRuntimeException;

public class SelectSqlStruct {
	/**
	 * An immutable one-item select list; a struct given it through setSelects will throw from
	 * addSelect, because the singleton list rejects adds.
	 */
	public static final List<Field> ONE = Collections.singletonList(new Field(
			"1"));
	/**
	 * Cached statement text; null means getSql must rebuild it. After parsing it holds the trimmed
	 * input, so the original text is returned until a mutator runs.
	 */
	private String sql;
	/**
	 * Tokens found before the select keyword, kept verbatim and written back in front of both
	 * generated queries.
	 */
	private String beforeSelect;
	private List<Field> selects;
	private boolean distinct;
	private String from;
	private String where;
	private List<Order> orders;
	private List<String> groups;
	private String having;

	public SelectSqlStruct() {
	}

	public SelectSqlStruct(String sql) {
		parse(sql);
		initAlias();
	}

	private void parse(String sql) {
		if (sql == null)
			throw new NullPointerException("null sql");
		sql = sql.trim();
		if (sql.length() == 0)
			throw new PersistenceRuntimeException("empty sql");
		this.sql = sql;

		// Parentheses and string literals stay inside one token, so keywords in subqueries or
		// quoted text are never matched by the keyword searches below.
		List<String> tokens = parseTokens(sql);
		if (tokens.size() < 2)
			throw new PersistenceRuntimeException("error query statement:"
					+ sql);

		int index = 0;
		int selectIndex = indexOf(tokens, index, "select");
		if (selectIndex > 0) {
			beforeSelect = tokenToString(tokens, 0, selectIndex);
		}
		if ("distinct".equalsIgnoreCase(tokens.get(selectIndex + 1))) {
			distinct = true;
			index = selectIndex + 2;
		} else
			index = selectIndex + 1;

		int fromIndex = indexOf(tokens, index, "from");
		if (fromIndex < 0)
			throw new PersistenceRuntimeException("missing from:" + sql);
		parseSelect(tokens, index, fromIndex);

		index = fromIndex + 1;
		// A clause's text is only known once the next keyword is found, so each clause is assigned
		// at the following keyword, or after the searches if it is the last one; from stays null
		// until its end is found.
		int whereIndex = indexOf(tokens, index, "where");
		if (whereIndex > 0) {
			from = tokenToString(tokens, index, whereIndex);
			index = whereIndex + 1;
		}

		int groupIndex = indexOf(tokens, index, "group");
		if (groupIndex > 0) {
			if (tokens.size() <= groupIndex + 1
					|| !"by".equalsIgnoreCase(tokens.get(groupIndex + 1)))
				throw new PersistenceRuntimeException(
						"missing group statement:" + sql);

			if (from == null)
				from = tokenToString(tokens, index, groupIndex);
			else
				where = tokenToString(tokens, index, groupIndex);
			index = groupIndex + 2;
		}

		int havingIndex = indexOf(tokens, index, "having");
		if (havingIndex > 0) {
			if (from == null) {
				from = tokenToString(tokens, index, havingIndex);
			} else {
				if (groupIndex >= 0) {
					parseGroup(tokens, index, havingIndex);
				} else {
					where = tokenToString(tokens, index, havingIndex);
				}
			}
			index = havingIndex + 1;
		}

		int orderIndex = indexOf(tokens, index, "order");
		if (orderIndex > 0) {
			if (tokens.size() <= orderIndex + 1
					|| !"by".equalsIgnoreCase(tokens.get(orderIndex + 1))) {
				throw new PersistenceRuntimeException(
						"missing order statement:" + sql);
			}

			if (from == null) {
				from = tokenToString(tokens, index, orderIndex);
			} else {
				// groups is still null here only when no having followed group by, so the group
				// list ends at order.
				if (groupIndex >= 0 && groups == null)
					parseGroup(tokens, index, orderIndex);
				else if (havingIndex >= 0)
					having = tokenToString(tokens, index, orderIndex);
				else
					where = tokenToString(tokens, index, orderIndex);
			}
			index = orderIndex + 2;
		}

		// The remaining tokens belong to the last keyword seen. Example: "select a, b x from t
		// where c=1 order by a desc" gives tokens select, a, ",b", x, from, t, where, c=1, order,
		// by, a, desc; from becomes "t" at where, where becomes "c=1" at order, and this branch
		// parses "a desc" as the order list.
		if (from == null) {
			from = tokenToString(tokens, index, tokens.size());
		} else if (orderIndex >= 0) {
			parseOrder(tokens, index, tokens.size());
		} else if (havingIndex >= 0) {
			having = tokenToString(tokens, index, tokens.size());
		} else if (groupIndex >= 0) {
			parseGroup(tokens, index, tokens.size());
		} else {
			where = tokenToString(tokens, index, tokens.size());
		}
		if (from.length() == 0)
			throw new PersistenceRuntimeException("empty from:" + sql);
		if (where != null && where.length() == 0)
			throw new PersistenceRuntimeException("empty where:" + sql);
	}

	/**
	 * Splits on spaces, tabs and line breaks outside quotes and parentheses. A comma at that level
	 * ends the current token and starts the next with the comma attached, so "a, b" yields "a" and
	 * ",b"; the blank after a lone comma does not split it off. The clause parsers rely on this
	 * leading comma to find item borders.
	 */
	private static List<String> parseTokens(String sql) {
		int n = sql.length();
		int bracketCount = 0;
		boolean inString = false;
		boolean quotationBefore = false;
		boolean blankBefore = false;
		StringBuilder token = new StringBuilder();
		List<String> tokens = new ArrayList<String>();

		char c;
		for (int i = 0; i < n; i++) {
			c = sql.charAt(i);
			// Inside a string each quote flips quotationBefore, so a doubled quote leaves the
			// string open; the string closes on the first non-quote character after an odd run of
			// quotes.
			if (c == '\'') {
				if (inString) {
					quotationBefore = !quotationBefore;
				} else {
					inString = true;
				}
			} else {
				if (inString && quotationBefore) {
					inString = false;
					quotationBefore = false;
				}
				if (!inString) {
					if (c == '(')
						bracketCount++;
					else if (c == ')')
						bracketCount--;
				}
			}
			if (!inString && bracketCount == 0) {
				if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
					blankBefore = true;
					continue;
				}
				if (c == ',') {
					tokens.add(token.toString());
					token = new StringBuilder();
					blankBefore = false;
				}
			}
			if (blankBefore && token.length() > 0
					&& (token.length() != 1 || token.charAt(0) != ',')) {
				tokens.add(token.toString());
				token = new StringBuilder();
			}
			token.append(c);
			blankBefore = false;
		}
		if (token.length() > 0)
			tokens.add(token.toString());
		return tokens;
	}

	/**
	 * Matches whole tokens regardless of case, scanning from start; returns -1 when the token is
	 * absent.
	 */
	private static int indexOf(List<String> tokens, int start, String token) {
		int n = tokens.size();
		for (int i = start; i < n; i++) {
			if (tokens.get(i).equalsIgnoreCase(token))
				return i;
		}
		return -1;
	}

	/**
	 * Rejoins tokens with single spaces, so runs of whitespace in the input collapse to one.
	 */
	private static String tokenToString(List<String> tokens, int start, int end) {
		StringBuilder buffer = new StringBuilder();
		for (int i = start; i < end; i++) {
			if (buffer.length() > 0)
				buffer.append(" ");
			buffer.append(tokens.get(i));
		}
		return buffer.toString();
	}

	/**
	 * The last plain word of an item is taken as its alias, and any earlier pending alias is
	 * folded back into the expression: "a b c" gives field "a b" with alias "c". After as, exactly
	 * one word must follow. A trailing end is never an alias, so "case when x then 1 else 0 end"
	 * stays one field with no alias.
	 */
	private void parseSelect(List<String> tokens, int start, int end) {
		if (start == end)
			throw new PersistenceRuntimeException("empty select:" + sql);
		selects = new ArrayList<Field>(end - start);
		String field = tokens.get(start);
		if (field.charAt(0) == ',')
			throw new PersistenceRuntimeException("error select statement:"
					+ sql);
		boolean as = false;
		String alias = null;
		String token;
		for (int i = start + 1; i < end; i++) {
			token = tokens.get(i);
			if (token.charAt(0) == ',') {
				if (alias != null && alias.equalsIgnoreCase("end")) {
					field = field + " " + alias;
					alias = null;
				}
				if (as && alias == null)
					throw new PersistenceRuntimeException(
							"error select statement:" + sql);
				selects.add(new Field(field, alias));
				field = token.substring(1);
				as = false;
				alias = null;
			} else if ("as".equalsIgnoreCase(token)) {
				if (as)
					throw new PersistenceRuntimeException(
							"error select statement:" + sql);
				as = true;
				if (alias != null) {
					field = field + " " + alias;
					alias = null;
				}
			} else {
				if (alias == null)
					alias = token;
				else {
					if (as)
						throw new PersistenceRuntimeException(
								"error select statement:" + sql);
					else {
						field = field + " " + alias;
						alias = token;
					}
				}
			}
		}
		if (alias != null && alias.equalsIgnoreCase("end")) {
			// case ... end 结构, end 不是别名
			field = field + " " + alias;
			alias = null;
		}
		if (as && alias == null)
			throw new PersistenceRuntimeException("error select statement:"
					+ sql);
		selects.add(new Field(field, alias));
	}

	/**
	 * Items are split at comma tokens, and the words of an item are joined by spaces; a comma
	 * token with no item before it throws.
	 */
	private void parseGroup(List<String> tokens, int start, int end) {
		if (start == end)
			throw new PersistenceRuntimeException("empty group by:" + sql);
		groups = new ArrayList<String>(end - start);
		String s = null;
		String token;
		for (int i = start; i < end; i++) {
			token = tokens.get(i);
			if (token.charAt(0) == ',') {
				if (s == null)
					throw new PersistenceRuntimeException(
							"error order by statement:" + sql);
				groups.add(s);
				s = token.substring(1);
			} else if (s == null) {
				s = token;
			} else {
				s += " " + token;
			}
		}
		if (s != null)
			groups.add(s);
	}

	private void parseOrder(List<String> tokens, int start, int end) {
		if (start == end)
			throw new PersistenceRuntimeException("empty order by:" + sql);
		orders = new ArrayList<Order>(end - start);
		String field = tokens.get(start);
		if (field.charAt(0) == ',')
			throw new PersistenceRuntimeException(
					"error order by statement:" + sql);
		OrderType type = null;
		String token;
		for (int i = start + 1; i < end; i++) {
			token = tokens.get(i);
			if (token.charAt(0) == ',') {
				orders.add(new Order(field, type));
				field = token.substring(1);
				type = null;
			} else {
				// type is reset after a comma, so once set, any later plain token in the same item
				// throws.
				if (type != null)
					throw new PersistenceRuntimeException(
							"error order by statement:" + sql);
				// Words after the first are lowercased before matching asc or desc and stay
				// lowercased when appended, so "a COLLATE X" becomes field "a collate x".
				token = token.toLowerCase();
				if ("asc".equals(token)) {
					type = OrderType.asc;
				} else if ("desc".equals(token)) {
					type = OrderType.desc;
				} else {
					field += " " + token;
				}
			}
		}
		orders.add(new Order(field, type));
	}

	public List<Field> getSelects() {
		return selects;
	}

	/**
	 * Starts the list on first use and clears the cached sql, as addOrder, addGroup and every
	 * setter here also do.
	 */
	public void addSelect(Field field) {
		if (selects == null) {
			selects = new ArrayList<Field>();
		}
		selects.add(field);
		sql = null;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
		sql = null;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
		sql = null;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
		sql = null;
	}

	public String getHaving() {
		return having;
	}

	public void setHaving(String having) {
		this.having = having;
		sql = null;
	}

	public List<Order> getOrders() {
		return orders;
	}

	public void addOrder(Order order) {
		if (orders == null) {
			orders = new ArrayList<Order>();
		}
		orders.add(order);
		sql = null;
	}

	public List<String> getGroups() {
		return groups;
	}

	public void addGroup(String group) {
		if (groups == null) {
			groups = new ArrayList<String>();
		}
		groups.add(group);
		sql = null;
	}

	public String getSelectString() {
		return selects == null ? null : StringUtils.concat(selects, ",");
	}

	public String getOrderByString() {
		return orders == null ? null : StringUtils.concat(orders, ",");
	}

	public String getGroupByString() {
		return groups == null ? null : StringUtils.concat(groups, ",");
	}

	public void check() {
		if (selects == null)
			throw new IllegalStateException("selects is null");
		if (from == null)
			throw new IllegalStateException("form is null");
	}

	/**
	 * check runs first, so a missing select list or from clause throws before any rebuild; the
	 * rebuild runs under the instance lock. Lists changed through references returned by the
	 * getters do not clear the cache.
	 */
	public String getSql() {
		check();

		synchronized (this) {
			if (sql == null) {
				StringBuilder buffer = new StringBuilder();
				if (beforeSelect != null)
					buffer.append(beforeSelect).append(" ");
				buffer.append("select ");

				if (distinct) {
					buffer.append("distinct ");
				}
				StringUtils.concat(selects, ",", buffer);

				buffer.append(" from ").append(from);
				if (where != null) {
					buffer.append(" where ").append(where);
				}
				if (groups != null) {
					buffer.append(" group by ");
					StringUtils.concat(groups, ",", buffer);
				}
				if (having != null) {
					buffer.append(" having ").append(having);
				}
				if (orders != null) {
					buffer.append(" order by ");
					StringUtils.concat(orders, ",", buffer);
				}
				sql = buffer.toString();
			}
		}
		return sql;
	}

	public String getCountSql() {
		check();
		StringBuilder buffer;
		// Distinct and grouped queries are wrapped, without their order by, in a subquery aliased
		// t, so each distinct row or group counts once. Otherwise the count reads straight from
		// the from and where clauses.
		if (distinct || groups != null) {
			buffer = new StringBuilder();
			if (beforeSelect != null)
				buffer.append(beforeSelect).append(" ");
			buffer.append("select count(*) from (select ");
			if (distinct) {
				buffer.append("distinct ");
			}
			StringUtils.concat(selects, ",", buffer);
			buffer.append(" from ").append(from);
			if (where != null) {
				buffer.append(" where ").append(where);
			}
			if (groups != null) {
				buffer.append(" group by ");
				StringUtils.concat(groups, ",", buffer);
			}
			if (having != null) {
				buffer.append(" having ").append(having);
			}
			return buffer.append(") t").toString();
		} else {
			buffer = new StringBuilder();
			if (beforeSelect != null)
				buffer.append(beforeSelect).append(" ");
			buffer.append("select count(*) from ");
			buffer.append(from);
			if (where != null) {
				buffer.append(" where ").append(where);
			}
			return buffer.toString();
		}
	}

	public String toString() {
		return getSql();
	}

	public void setSelects(List<Field> selects) {
		this.selects = selects;
		sql = null;
	}

	public void setOrders(List<Order> orders) {
		this.orders = orders;
		sql = null;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
		sql = null;
	}

	public String getBeforeSelect() {
		return beforeSelect;
	}

	public void setBeforeSelect(String beforeSelect) {
		this.beforeSelect = beforeSelect;
		sql = null;
	}

	/**
	 * Needs a non-null select list; on a struct built with the no-argument constructor, call it
	 * only after selects are set.
	 */
	public void initAlias() {
		initAlias(selects);
	}

	/**
	 * Hands the whole list to each field's createAlias; the parsing constructor calls this after
	 * parse.
	 */
	public static void initAlias(List<Field> fields) {
		for (Field field : fields) {
			field.createAlias(fields);
		}
	}
}
