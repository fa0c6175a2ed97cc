/*
 * Compiles a quantified predicate "<predicate> id in collection : condition" into an exists
 * subquery over the collection. init wraps the collection in a table object chosen by its runtime
 * kind. It binds id as that table's alias only while the condition is initialised. init must run
 * first, because the other methods use that table. initLinkParameters hands the table the link
 * parameters gathered for it. createSql or createTempSql then combine the table's from and where
 * SQL with the condition.
 */
package net.galnenia.thunwind.oql;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.grammar.Production;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.QueryParseException;
import net.galnenia.thunwind.util.Predicate;

public class OqlPredicateExpression extends ValueOqlExpression {

	private Predicate predicate;
	private OqlName id;
	private ValueOqlExpression collection;
	private OqlTable table;
	private ValueOqlExpression condition;

	public OqlPredicateExpression(Predicate predicate, OqlName id, ValueOqlExpression collection, ValueOqlExpression condition) throws GrammarException {
		// The grammar accepts only an OqlCollection or a placeholder after 'in'; init rechecks the
		// resolved type once it is known.
		if (!(collection instanceof OqlCollection) && !(collection instanceof OqlPlaceHolder)) {
			throw new GrammarException("only collection can be after 'in'");
		}

		this.predicate = predicate;
		this.id = id;
		this.collection = collection;
		this.condition = condition;
	}

	@Production(left = "<predicate expression>", rights = {
			"<predicate>", "<id>", "\0in", "<collection for predicate>", "\0:", "<condition for predicate>" })
	public static OqlPredicateExpression create(Object predicate, OqlName id, ValueOqlExpression collection, ValueOqlExpression condition) throws GrammarException {
		return new OqlPredicateExpression(Predicate.getPredicate(predicate.toString()), id, collection, condition);
	}

	@Override
	public Class<?> getType() {
		return Boolean.TYPE;
	}

	@Override
	public void init(OqlParseContext context) throws PersistenceException {

		collection.init(context);

		Class type = collection.getType();

		if (type != null && !Collection.class.isAssignableFrom(type)) {
			throw new QueryParseException("only collection can be after 'in'", collection.getRow(), collection.getColumn());
		}

		if (collection instanceof OqlQueryExpression) {
			table = new OqlQueryTable((OqlQueryExpression) collection);
		} else if (collection instanceof OqlPropertyExpression) {
			table = new OqlQueryTable(((OqlPropertyExpression) collection).getSelectExpression());
		} else if (collection instanceof OqlPlaceHolder) {
			table = new OqlPlaceHolderTable(((OqlPlaceHolder) collection).getName());
		} else {
			table = new OqlEntityCollection(((OqlName) collection).getName());
		}

		table.setAliasName(id);

		// Only an entity collection given by name is fully initialised as a table; the other kinds
		// just get an SQL alias from the context.
		if (collection instanceof OqlName) {
			table.init(context, null);
		} else {
			table.setSqlAlias(context.getSqlAlias(table.getAliasName()));
		}

		Map<String, OqlTable> aliasMap = context.getAliasMap();

		// The alias map is copied and restored, and the table pushed and popped, around the
		// condition. This way id resolves inside the condition only and does not leak into the
		// enclosing query.
		context.setAliasMap(new HashMap<>(aliasMap));

		Set<OqlTable> tables = new HashSet<OqlTable>();
		tables.add(table);
		context.pushTables(tables);
		context.getAliasMap().put(table.getAliasName(), table);

		condition.init(context);

		context.setAliasMap(aliasMap);
		context.popTables();

	}

	@Override
	protected String createSql(OqlMakeContext context) throws PersistenceException {

		// Constant conditions short-circuit. "all ... : true" is "true" and "any ... : false" is
		// "false". "any ... : true" keeps the subquery, so it tests that the collection is
		// non-empty. "all ... : false" becomes "not exists(select 1 from T)", true only for an
		// empty collection. Otherwise "all" negates the condition, so "all x in c : x > 5" becomes
		// "not exists(... where not(x > 5))".
		String conditionSql = condition.getSql(context);

		if ("true".equals(conditionSql)) {
			if (predicate == Predicate.all)
				return "true";
		} else if ("false".equals(conditionSql)) {
			if (predicate != Predicate.all)
				return "false";
			else
				conditionSql = "true";
		} else {
			if (predicate == Predicate.all)
				conditionSql = "not(" + conditionSql + ")";
		}

		String fromSql = table.getFromSql(context);
		String whereSql = table.getWhereSql(context);

		StringBuilder buffer = new StringBuilder();

		if (predicate == Predicate.all) {
			buffer.append("not ");
		}

		buffer.append("exists(select 1 from ");
		buffer.append(fromSql);

		if (whereSql != null || !"true".equals(conditionSql)) {

			buffer.append(" where ");

			if (whereSql != null) {
				buffer.append(whereSql);
			}

			if (!"true".equals(conditionSql)) {

				// For "any", the condition is parenthesised after " and " so an "or" inside it
				// cannot bind to the table's own where SQL; for "all", the not(...) already groups
				// it.
				if (whereSql != null) {
					buffer.append(" and ");

					if (predicate == Predicate.any)
						buffer.append("(");
				}

				buffer.append(conditionSql);

				if (whereSql != null && predicate == Predicate.any)
					buffer.append(")");
			}

		}

		buffer.append(")");

		return buffer.toString();

	}

	@Override
	protected String createTempSql(OqlParseContext context) throws PersistenceException {

		// Parse-time SQL is produced only when the from SQL, the where SQL (if the table has one)
		// and the condition SQL are all known; any null makes the result null. No constant
		// condition is simplified here.
		boolean certain = true;

		String fromSql = table.initFromSql(context);

		if (fromSql == null) {
			certain = false;
		}

		String whereSql = null;

		if (table.containsWhere(context)) {
			whereSql = table.initWhereSql(context);

			if (whereSql == null) {
				certain = false;
			}
		}

		String conditionSql = condition.initSql(context);

		if (conditionSql == null) {
			certain = false;
		}

		if (certain) {

			StringBuilder buffer = new StringBuilder();

			if (predicate == Predicate.all) {
				buffer.append("not ");
			}

			buffer.append("exists(select 1 from ");
			buffer.append(fromSql);
			buffer.append(" where ");

			if (whereSql != null) {
				buffer.append(whereSql).append(" and ");
			}

			if (predicate == Predicate.all)
				buffer.append("not(");
			else if (whereSql != null)
				buffer.append("(");

			buffer.append(conditionSql);

			if (predicate == Predicate.all || whereSql != null)
				buffer.append(")");

			buffer.append(")");

			return buffer.toString();

		}

		return null;

	}

	@Override
	public void initLinkParameters(Map<OqlTable, Map<String, List<Set<String>>>> tableToParameters, OqlParseContext context) throws PersistenceException {

		collection.initLinkParameters(tableToParameters, context);
		condition.initLinkParameters(tableToParameters, context);

		// Entries recorded against this table are removed from the shared map and handed to the
		// table, as an empty map when there are none, so they do not reach outer tables.
		Map<String, List<Set<String>>> linkParameters = tableToParameters.remove(table);

		if (linkParameters == null) {
			linkParameters = Collections.emptyMap();
		}

		table.initMemberLinkParameters(linkParameters, context);

	}

}
