package net.galnenia.thunwind.sql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.grammar.Production;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.util.BaseNativeFunction;
import net.galnenia.thunwind.util.NativeFunction;

/**
 * A function call. A portable name the dialect knows (e.g. "nvl", "concat", "bit_and") is written
 * the dialect's way; any other is written as it stands. Since a dialect may write a function as an
 * operator expression, the call is bracketed when it is an operand.
 */
public class SqlFunctionExpression extends ValueSqlExpression {
    private String name;
    private Class type;
    private ValueSqlExpression[] expressions;

    public SqlFunctionExpression(String name, Class type, ValueSqlExpression... expressions) {
        this.name = name;
        this.type = type;
        this.expressions = expressions;
    }

    /**
     * A name followed by an argument list is a call, otherwise just the name.
     */
    @Production(left = "<expression item>", rights = {"<name>", "<function args>"})
    public static ValueSqlExpression create(SqlName name, SqlExpressionList args) {
        if (args == null) {
            // A name with no brackets after it stays a plain name, e.g. a column.
            return name;
        }
        List<ValueSqlExpression> list = args.getExpressions();
        // The type is null, so the return type of a parsed call is unknown.
        return new SqlFunctionExpression(name.getName(), null, list.toArray(new ValueSqlExpression[list.size()]));
    }

    /**
     * "()" gives an empty list, so it is still a call.
     */
    @Production(left = "<function args>", rights = {"\0(", "<function arg list>", "\0)"})
    public static SqlExpressionList createArgs(SqlExpressionList args) {
        // For "()" the inner argument list is null; this turns it into an empty list, so "f()" is
        // still written as a call.
        return args == null ? new SqlExpressionList() : args;
    }

    @Override
    public String toString() {
        return name + "(" + StringUtils.concat(expressions, ",") + ")";
    }

    @Override
    public Class getType() {
        return type;
    }

    @Override
    public void initLinkParameters(Map<String, List<Set<String>>> tableToParameter, SqlParseContext context) {
        for (ValueSqlExpression expression : expressions) {
            expression.initLinkParameters(tableToParameter, context);
        }
    }

    /**
     * Like an operation, a call with an argument whose optional parameter has no argument is
     * uncertain ("#"), so "a like ?p || '%'" drops out without p.
     */
    @Override
    protected String createSql(SqlMakeContext context) throws PersistenceException {
        String[] parameters = new String[expressions.length];
        for (int i = 0; i < expressions.length; i++) {
            // An empty optional placeholder makes the call "#" before that argument is rendered.
            if (expressions[i] instanceof SqlPlaceHolder && ((SqlPlaceHolder) expressions[i]).isArgEmpty(context)) {
                return "#";
            }
            parameters[i] = expressions[i].getValueSql(context);
            // A "#" from a nested operand spreads upward: "concat(upper(?p),'x')" without p gives
            // "#".
            if ("#".equals(parameters[i])) {
                return "#";
            }
        }
        return toSql(context.getDialect().getNativeFunction(name), parameters);
    }

    @Override
    protected String createTempSql(SqlParseContext context) throws PersistenceException {
        String[] parameters = new String[expressions.length];
        boolean certain = true;
        for (int i = 0; i < expressions.length; i++) {
            parameters[i] = expressions[i].getValueSql(context);
            // The loop goes on after a null, so every argument is still rendered before the call
            // returns null.
            if (parameters[i] == null) {
                certain = false;
            }
        }
        return certain ? toSql(context.getDialect().getNativeFunction(name), parameters) : null;
    }

    /**
     * A dialect function other than a plain renamed call may put its arguments next to an
     * operator (e.g. "a||b"), so operation arguments are bracketed for it.
     */
    private String toSql(NativeFunction function, String[] parameters) throws PersistenceException {
        if (function == null) {
            // A name the dialect does not know is written as it stands: "f(a,b)".
            return name + "(" + StringUtils.concat(parameters, ",") + ")";
        }
        if (!(function instanceof BaseNativeFunction)) {
            for (int i = 0; i < parameters.length; i++) {
                // Only an operation with two operands (expression1 set) gets brackets; an
                // operation with one operand is left as it is. For example, "a+b" becomes "(a+b)".
                if (expressions[i] instanceof SqlOperationExpression && ((SqlOperationExpression) expressions[i]).getExpression1() != null) {
                    parameters[i] = "(" + parameters[i] + ")";
                }
            }
        }
        return function.createSql(parameters);
    }
}
