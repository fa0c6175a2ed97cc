/*
 * Holds a predicate keyword together with the operand that follows it on the right of a
 * comparison: a collection, an array expression or a parameter. init checks the operand and
 * captures the persistence manager that getType needs for array operands, so init must precede
 * getType in that case. The node produces no SQL of its own: both SQL methods throw, leaving
 * getPredicate and getExpression as the way to use it.
 */
package net.galnenia.thunwind.oql;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.grammar.Production;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.QueryParseException;
import net.galnenia.thunwind.util.Predicate;

public class OqlPredicateOperationExpression extends ValueOqlExpression {

	private PersistenceManager manager;
	private Predicate predicate;
	private String operator;
	private ValueOqlExpression expression;

	public OqlPredicateOperationExpression(Predicate predicate, ValueOqlExpression expression, String operator) {
		this.predicate = predicate;
		this.expression = expression;
		this.operator = operator;
	}

	public OqlPredicateOperationExpression(String operator, ValueOqlExpression expression) {
		this.operator = operator;
		this.expression = expression;
		predicate = Predicate.getPredicate(operator);
	}

	@Production(left = "<compare right>", rights = { "<predicate prefix>", "<expression item>" })
	public static OqlPredicateOperationExpression create(Object predicate, ValueOqlExpression expression) {
		return new OqlPredicateOperationExpression(predicate.toString(), expression);
	}

	public Predicate getPredicate() {
		return predicate;
	}

	public ValueOqlExpression getExpression() {
		return expression;
	}

	@Override
	public Class getType() {
		// Returns the element type rather than the operand's type: a collection gives its
		// OqlCollection element type, an Object[] its OqlExpressionList element type, and an
		// unknown type stays null.
		Class type = expression.getType();
		if (type == null)
			return null;
		if (Collection.class.isAssignableFrom(type))
			return ((OqlCollection)expression).getElementType();
		if(Object[].class == type)
			return ((OqlExpressionList)expression).getElementType(manager);
		return type;
	}

	@Override
	public void init(OqlParseContext context) throws PersistenceException {

		manager = context.getManager();

		expression.init(context);

		Class type = expression.getType();

		// An unknown type is allowed only for a placeholder. A collection whose element type is
		// Object[] is rejected, as is any type that is neither a collection nor Object[].
		if (type == null) {
			if (!(expression instanceof OqlPlaceHolder)) {
				throw new QueryParseException(operator + " can only be used before array,collection or parameter", row, column);
			}
		} else if (Collection.class.isAssignableFrom(type)) {
			Class elementType = ((OqlCollection) expression).getElementType();
			if (elementType == Object[].class) {
				throw new QueryParseException("to many values", expression.getRow(), expression.getColumn());
			}
		} else if (type != Object[].class) {
			throw new QueryParseException(operator + " can only be used before array,collection or parameter", row, column);
		}

	}

	@Override
	public void initLinkParameters(Map<OqlTable, Map<String, List<Set<String>>>> tableToParameters, OqlParseContext context) throws PersistenceException {
		expression.initLinkParameters(tableToParameters, context);
	}

	@Override
	protected String createSql(OqlMakeContext context) throws PersistenceException {
		// Reaching SQL generation on this node raises "not matched" at the operand's position.
		throw new QueryParseException("not matched " + operator, expression.getRow(), expression.getColumn());
	}

	@Override
	protected String createTempSql(OqlParseContext context) throws PersistenceException {
		throw new QueryParseException("not matched " + operator, expression.getRow(), expression.getColumn());
	}

}
