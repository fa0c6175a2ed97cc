package net.galnenia.thunwind.oql.operator;

import java.io.Serializable;
import java.util.Collection;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.oql.OqlCollection;
import net.galnenia.thunwind.oql.OqlExpressionList;
import net.galnenia.thunwind.oql.OqlMakeContext;
import net.galnenia.thunwind.oql.OqlOperationExpression;
import net.galnenia.thunwind.oql.OqlParseContext;
import net.galnenia.thunwind.oql.ValueOqlExpression;

/**
 * Types and writes one operator of OQL. operator is its SQL text, spaces included where the
 * operator is a word (" like "); a unary operation has no first operand.
 */
public abstract class AbstractOperationGenerator {
    /**
     * Written as it stands between the operand SQL, or in front of the operand when the operation
     * is unary.
     */
    protected final String operator;

    protected AbstractOperationGenerator(String operator) {
        this.operator = operator;
    }

    /**
     * Checks the operand types of the (initialised) operation and returns its type. Lists,
     * collections and sub queries count as the type of their elements.
     */
    public Class init(OqlOperationExpression operationExpression, OqlParseContext context) throws PersistenceException {
        ValueOqlExpression expression1 = operationExpression.getExpression1();
        // A unary operation passes null as type1, the same as an unknown type.
        Class type1 = expression1 == null ? null : getValueType(expression1, context);
        Class type2 = getValueType(operationExpression.getExpression2(), context);
        Class type = getResultType(type1, type2, context);
        // Null means failure here, so a getResultType must return a type even when the operand
        // types are unknown.
        if (type == null) {
            throw new PersistenceException("illegal operation:" + operationExpression.getOperator() + " on "
                    + (expression1 == null ? "" : getTypeName(type1) + " and ") + getTypeName(type2));
        }
        return type;
    }

    private static String getTypeName(Class type) {
        return type == null ? "unknown" : BeanUtils.getClassName(type);
    }

    private static Class getValueType(ValueOqlExpression expression, OqlParseContext context) {
        Class type = expression.getType();
        // A list reports Object[]; "x in (1, 2)" must be checked against the element type.
        if (type == Object[].class && expression instanceof OqlExpressionList) {
            return ((OqlExpressionList) expression).getElementType(context.getManager());
        }
        // Only an OqlCollection knows its element type; other collection-typed expressions keep
        // their own type.
        if (type != null && Collection.class.isAssignableFrom(type) && expression instanceof OqlCollection) {
            return ((OqlCollection) expression).getElementType();
        }
        return type;
    }

    /**
     * The type of the operation on operands of these types (null when unknown), or null when they
     * do not fit.
     */
    protected abstract Class getResultType(Class type1, Class type2, OqlParseContext context) throws PersistenceException;

    /**
     * No operation is constant unless a subclass says so.
     */
    public boolean isConst(OqlOperationExpression operationExpression) {
        return false;
    }

    /**
     * Only asked when isConst is true.
     */
    public Serializable getConstValue(OqlOperationExpression operationExpression, OqlMakeContext context) throws PersistenceException {
        return null;
    }

    /**
     * The SQL without arguments; null when an operand depends on them. Every operand gets its
     * initSql called.
     */
    public String generateSql(OqlOperationExpression operationExpression, OqlParseContext context) throws PersistenceException {
        ValueOqlExpression expression1 = operationExpression.getExpression1();
        ValueOqlExpression expression2 = operationExpression.getExpression2();
        String sql1 = expression1 == null ? null : expression1.initSql(context);
        String sql2 = expression2.initSql(context);
        // Null from any operand means it depends on arguments, so the whole operation is written
        // only when they are known.
        if ((expression1 != null && sql1 == null) || sql2 == null) {
            return null;
        }
        return generateSql(sql1, sql2, operationExpression, expression1, expression2, context);
    }

    protected String generateSql(String sql1, String sql2, OqlOperationExpression operationExpression, ValueOqlExpression expression1, ValueOqlExpression expression2, OqlParseContext context) throws PersistenceException {
        // The operands' own types are passed on here, not the element types used by init.
        return generateSql(sql1, sql2, operationExpression, expression1, expression2, context.getManager(), expression1 == null ? null : expression1.getType(), expression2.getType());
    }

    /**
     * The SQL for the arguments of the call. The operation is first folded against them
     * (see OqlOperationExpression.getAvailable), so a condition on a left-out optional parameter
     * drops out. An operand still left out ("#", e.g. inside a list) makes a comparison "true"
     * and any other operation "#"; and, or and not fold such operands themselves.
     */
    public String generateSql(OqlOperationExpression operationExpression, OqlMakeContext context) throws PersistenceException {
        ValueOqlExpression available = operationExpression.getAvailable(context);
        // A different expression comes back only when something was dropped; its SQL replaces this
        // operation.
        if (available != operationExpression) {
            return available.getSql(context);
        }
        ValueOqlExpression expression1 = operationExpression.getExpression1();
        ValueOqlExpression expression2 = operationExpression.getExpression2();
        String sql1 = expression1 == null ? null : expression1.getSql(context);
        String sql2 = expression2.getSql(context);
        String operator = operationExpression.getOperator();
        // sql1 is null for a unary operation, so then only sql2 can be "#".
        if (("#".equals(sql1) || "#".equals(sql2)) && !"and".equals(operator) && !"or".equals(operator) && !"not".equals(operator)) {
            return operationExpression.isCompareOperation() ? "true" : "#";
        }
        return generateSql(sql1, sql2, operationExpression, expression1, expression2, context);
    }

    public String generateSql(String sql1, String sql2, OqlOperationExpression operationExpression, ValueOqlExpression expression1, ValueOqlExpression expression2, OqlMakeContext context) throws PersistenceException {
        return generateSql(sql1, sql2, operationExpression, expression1, expression2, context.getManager(), expression1 == null ? null : expression1.getType(), expression2.getType());
    }

    /**
     * Joins the operand SQL with the operator, bracketing operands that bind looser.
     */
    public String generateSql(String sql1, String sql2, OqlOperationExpression operationExpression, ValueOqlExpression expression1, ValueOqlExpression expression2, PersistenceManager manager, Class<?> type1, Class<?> type2) throws PersistenceException {
        // Position 1 is the second operand and position 0 the first. The second is bracketed first
        // because a unary operation returns before the first is looked at.
        if (operationExpression.isRequireBracket(expression2, 1)) {
            sql2 = "(" + sql2 + ")";
        }
        if (expression1 == null) {
            // The operator holds its own spacing: "not " with "x" gives "not x", and "-" with "x"
            // gives "-x".
            return operator + sql2;
        }
        if (operationExpression.isRequireBracket(expression1, 0)) {
            sql1 = "(" + sql1 + ")";
        }
        return sql1 + operator + sql2;
    }
}
