/*
 * Checks and writes calls of functions that take a set range of parameters. init hands over to
 * getResultType, which checks the count against minCount and maxCount and tests each parameter
 * that has a data type with isAccepted. Each generateSql collects every parameter's SQL, read as a
 * condition or as a value according to isCondition, and passes it to createSql. createSql wraps
 * parameters that need converting in tochar, tonumber or todate and writes name(...) through
 * OqlFunctionExpression. Subclasses change the type rules, the condition parameters or the SQL
 * shape by overriding these three methods.
 */
package net.galnenia.thunwind.oql.function;

import java.io.Serializable;

import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.oql.OqlFunctionExpression;
import net.galnenia.thunwind.oql.OqlMakeContext;
import net.galnenia.thunwind.oql.OqlParseContext;
import net.galnenia.thunwind.oql.ValueOqlExpression;

/**
 * A function with a fixed range of parameters and a result type. A parameter with a data type
 * must be of that kind, or text that SQL converts to it (tonumber, todate); a string parameter
 * takes any value, converted with tochar. The SQL is the dialect's native function of the name,
 * or name(...).
 */
public class BaseFunctionGenerator implements FunctionGenerator {
    protected final String name;
    private final int minCount;
    private final int maxCount;
    private final Class<?> resultType;
    /**
     * May be shorter than the parameter count; parameters past its end are neither checked nor
     * converted.
     */
    private final DataType[] dataTypes;

    public BaseFunctionGenerator(String name, int count, Class<?> resultType, DataType... dataTypes) {
        this(name, count, count, resultType, dataTypes);
    }

    public BaseFunctionGenerator(String name, int minCount, int maxCount, Class<?> resultType, DataType... dataTypes) {
        this.name = name;
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.resultType = resultType;
        this.dataTypes = dataTypes;
    }

    @Override
    public Class<?> init(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
        return getResultType(expression, context);
    }

    /**
     * Checks the number and the kinds of the parameters and returns the result type.
     */
    protected Class getResultType(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
        ValueOqlExpression[] parameters = expression.getParameters();
        String functionName = expression.getFunctionName();
        if (parameters.length < minCount) {
            // E.g. minCount 2 and maxCount 2 give "must have 2 parameter(s)", while minCount 1 and
            // maxCount 3 give "must have at least 1 parameter(s)".
            throw new PersistenceException("function " + functionName + " must have " + (minCount == maxCount ? "" : "at least ") + minCount + " parameter(s)");
        }
        if (parameters.length > maxCount) {
            throw new PersistenceException("function " + functionName + " can have at most " + maxCount + " parameter(s)");
        }
        for (int i = 0; i < parameters.length && i < dataTypes.length; i++) {
            if (!isAccepted(dataTypes[i], parameters[i].getType(), context)) {
                throw new PersistenceException("type of parameter " + (i + 1) + " for function " + functionName + " must be " + dataTypes[i]);
            }
        }
        return resultType;
    }

    private static boolean isAccepted(DataType dataType, Class type, OqlParseContext context) throws PersistenceException {
        // An unknown type (e.g. a parameter) and a string target accept anything; a text value
        // passes every kind because createSql converts it in SQL.
        if (type == null || dataType == DataType.string || DataConvert.isString(type) || type == char[].class) {
            return true;
        }
        // A date target takes only date types once text is ruled out; numbers are refused.
        if (dataType == DataType.date) {
            return DataConvert.isDate(type);
        }
        // Enums are checked by their stored value type, so an enum stored as a number passes a
        // number slot.
        if (type.isEnum()) {
            type = context.getManager().getEnumerated(type).getValueType();
        } else if (AdvancedEnum.class.isAssignableFrom(type)) {
            type = DataConvert.getValueType(type);
        }
        return DataConvert.isNumber(type);
    }

    @Override
    public boolean isConst(OqlFunctionExpression expression) {
        return false;
    }

    @Override
    public Serializable getConstValue(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException {
        return null;
    }

    /**
     * Whether the parameter is a condition, written as is rather than as a value.
     */
    protected boolean isCondition(OqlFunctionExpression expression, int index) {
        return false;
    }

    @Override
    public String generateSql(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
        ValueOqlExpression[] parameters = expression.getParameters();
        String[] sqls = new String[parameters.length];
        // Set to false when any parameter's SQL is still unknown, which makes the whole call
        // unknown.
        boolean certain = true;
        for (int i = 0; i < parameters.length; i++) {
            // Conditions are read with initSql so the dialect does not turn them into values.
            sqls[i] = isCondition(expression, i) ? parameters[i].initSql(context) : parameters[i].getValueSql(context);
            if (sqls[i] == null) {
                certain = false;
            }
        }
        return certain ? createSql(expression, sqls, context.getDialect()) : null;
    }

    /**
     * "#" (a left-out optional parameter) in a parameter leaves the whole call out.
     */
    @Override
    public String generateSql(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException {
        ValueOqlExpression[] parameters = expression.getParameters();
        String[] sqls = new String[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            sqls[i] = isCondition(expression, i) ? parameters[i].getSql(context) : parameters[i].getValueSql(context);
            // The first left-out parameter ends the loop and leaves the whole call out.
            if ("#".equals(sqls[i])) {
                return "#";
            }
        }
        return createSql(expression, sqls, context.getDialect());
    }

    /**
     * Converts the parameters to their data types and calls the function.
     */
    protected String createSql(OqlFunctionExpression expression, String[] sqls, Dialect dialect) throws PersistenceException {
        ValueOqlExpression[] parameters = expression.getParameters();
        // Rewrites sqls in place, so the array holds the converted SQL afterwards.
        for (int i = 0; i < sqls.length && i < dataTypes.length; i++) {
            Class<?> type = parameters[i].getType();
            if (type == null) {
                // With an unknown type the needed conversion cannot be chosen, so the SQL stays as
                // it is.
                continue;
            }
            boolean string = DataConvert.isString(type) || type == char[].class;
            // E.g. a number in a string slot becomes tochar(x), and text in a number slot becomes
            // tonumber(x).
            if (dataTypes[i] == DataType.string && !string) {
                sqls[i] = OqlFunctionExpression.generateSql("tochar", dialect, sqls[i]);
            } else if (dataTypes[i] == DataType.number && string) {
                sqls[i] = OqlFunctionExpression.generateSql("tonumber", dialect, sqls[i]);
            } else if (dataTypes[i] == DataType.date && string) {
                sqls[i] = OqlFunctionExpression.generateSql("todate", dialect, sqls[i]);
            }
        }
        return OqlFunctionExpression.generateSql(name, dialect, sqls);
    }
}
