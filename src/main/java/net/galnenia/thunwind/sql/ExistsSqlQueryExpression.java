/*
 * Builds an exists subquery over one or more from-sources and an optional where condition, merging
 * each source's own join conditions with that where into a single clause passed to the dialect's
 * getExistsSql. createTempSql runs at parse time: it tries to render everything, caches the from
 * list and join conditions in fields, and returns null when any part depends on runtime values.
 * createSql then reuses the cached from text, or rebuilds the from list and join conditions from
 * the sources when nothing was cached. Pagination and select-structure methods are rejected.
 */
package net.galnenia.thunwind.sql;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.grammar.Production;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.util.SelectSqlStruct;

public class ExistsSqlQueryExpression extends SqlQueryExpression {

	private List<SqlSelectable> froms;
	private ValueSqlExpression where;
	
	private String fromSql;
	/**
	 * fromSql and joinWhereSql are filled only by createTempSql; when fromSql is null, createSql
	 * recomputes both from the sources.
	 */
	private String joinWhereSql;
	
	@Production(left = "<exists query>", rights = {"\0exists","<from>","<where>"})
	public static ExistsSqlQueryExpression create(SqlSelectableList from,ValueSqlExpression where) {
		ExistsSqlQueryExpression expression = new ExistsSqlQueryExpression();
		expression.froms = from.getList();
		expression.where = where;
		return expression;
	}

	@Override
	protected String createSql(SqlMakeContext context) throws PersistenceException {
		StringBuilder buffer = new StringBuilder("from ");
		String joinWhereSql = this.joinWhereSql;
		// Join conditions are chained with " and " in from order, e.g. sources giving "a.id=b.aid"
		// and "b.cid=c.id" produce "a.id=b.aid and b.cid=c.id".
		if(fromSql == null) {
			boolean first = true;
			StringBuilder joinWhereSqlBuffer = null;
			for (SqlSelectable selectable : froms) {
				if(first)
					first = false;
				else
					buffer.append(",");
				
				buffer.append(selectable.getFromSql(context));
				String where = selectable.getWhereSql(context);
				if(where != null) {
					if(joinWhereSqlBuffer == null) {
						joinWhereSqlBuffer = new StringBuilder(where);
					}else {
						joinWhereSqlBuffer.append(" and ").append(where);
					}
				}
			}
			if(joinWhereSqlBuffer != null)
				joinWhereSql = joinWhereSqlBuffer.toString();
		}else {
			buffer.append(fromSql);
		}
		
		String whereSql = linkWhereSql(joinWhereSql, where == null ? null : where.getSql(context));
		if(whereSql != null)
			buffer.append(" where ").append(whereSql);
		return context.getDialect().getExistsSql(buffer.toString());
	}
	
	@Override
	protected String createTempSql(SqlParseContext context) throws PersistenceException{
		// Called for its effect on the from sources; the returned map is not used here.
		initLinkParameters(context);
		
		boolean certain = true;
		boolean first = true;
		StringBuilder fromSqlBuffer = new StringBuilder();
		StringBuilder joinWhereSqlBuffer = null;
		for (SqlSelectable selectable : froms) {
			String from = selectable.initFromSql(context);
			// Once any source cannot render at parse time both buffers are dropped, so later
			// sources are skipped and nothing partial is cached.
			if(from == null) {
				fromSqlBuffer = null;
				joinWhereSqlBuffer = null;
				continue;
			}
			if(fromSqlBuffer != null) {
				if(first)
					first = false;
				else
					fromSqlBuffer.append(",");
				
				fromSqlBuffer.append(from);
				String where = selectable.initWhereSql(context);
				if(where != null) {
					if(joinWhereSqlBuffer == null) {
						joinWhereSqlBuffer = new StringBuilder(where);
					}else {
						joinWhereSqlBuffer.append(" and ").append(where);
					}
				}
			}
		}
		
		
		if(fromSqlBuffer != null) {
			fromSql = fromSqlBuffer.toString();
		}else {
			certain = false;
		}
		
		if(joinWhereSqlBuffer != null){
			joinWhereSql = joinWhereSqlBuffer.toString();
		}
		
		String whereSql = null;
		if(where != null) {
			whereSql = where.initSql(context);
			if(whereSql == null)
				certain = false;
		}
		
		if(certain) {
			whereSql = linkWhereSql(joinWhereSql, whereSql);
		}
		
		if(certain) {
			StringBuilder buffer = new StringBuilder("from ");
			buffer.append(this.fromSql);
			if(whereSql != null)
				buffer.append(" where ").append(whereSql);
			return context.getDialect().getExistsSql(buffer.toString());
		}
		return null;
	}

	@Override
	public Map<String, List<Set<String>>> initLinkParameters(SqlParseContext context) {
		Map<String, List<Set<String>>> tableToParameter = new HashMap<>();
		if(where != null)
			where.initLinkParameters(tableToParameter,context);
		
		// Parameters keyed by the empty table name are discarded before the map is checked.
		tableToParameter.remove("");
		// A null table key whose list is null, empty or holds an empty set turns the whole map
		// into null, and the from sources then receive no link parameters.
		if(tableToParameter.containsKey(null)) {
			List<Set<String>> nullTableParameters = tableToParameter.get(null);
			if(nullTableParameters == null || nullTableParameters.isEmpty() || nullTableParameters.contains(Collections.EMPTY_SET)) {
				tableToParameter = null;
			}
		}
		
		if(tableToParameter != null) {
			for (SqlSelectable selectable : froms) {
				selectable.initLinkParamerters(tableToParameter,context);
			}
		}
	
		return tableToParameter;
	}
	
	
	@Override
	public void setNoSubQuery() {}

	//exists 语句不作分页查询
	@Override
	public SelectSqlStruct getSelectSqlStruct(SqlMakeContext context) throws PersistenceException {
		throw new PersistenceException("exists statement cannot be executed for pagination query");
	}

	@Override
	protected SelectSqlStruct createSelectSqlStruct(SqlMakeContext context) throws PersistenceException {
		throw new UnsupportedOperationException("Method not implemented.");
	}

	@Override
	protected List<String> createAliasNameList() {
		throw new UnsupportedOperationException("Method not implemented.");
	}

	@Override
	public Class getType() {
		return boolean.class;
	}

	public List<SqlSelectable> getFroms() {
		return froms;
	}

	public ValueSqlExpression getWhere() {
		return where;
	}
	
	private String linkWhereSql(String joinWhereSql,String whereSql) {
		// A where that renders as "true" adds nothing and is treated as absent.
		if("true".equals(whereSql))
			whereSql = null;
		if(whereSql == null)
			return joinWhereSql;
		if(joinWhereSql == null)
			return whereSql;
		// A top-level or is parenthesised so the and binds to the whole disjunction, e.g. join
		// "a.id=b.aid" with where "x=1 or y=2" gives "a.id=b.aid and (x=1 or y=2)".
		if(where instanceof SqlOperationExpression && ((SqlOperationExpression)where).getOperator().equals("or"))
			return joinWhereSql + " and (" + whereSql + ")";
		else
			return joinWhereSql + " and " + whereSql;
	}
}
