/*
 * Represents a call of a named function with its argument expressions. The type rules, constant
 * handling and SQL all come from the FunctionGenerator that is looked up by name in
 * OqlFunctionList on each use. init must run first: it initialises the arguments and then lets the
 * generator set the result type. generateSql is a static helper that writes either the dialect's
 * native form or a plain name(...) call.
 */
package net.galnenia.thunwind.oql;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.QueryParseException;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.oql.function.FunctionGenerator;
import net.galnenia.thunwind.oql.function.OqlFunctionList;
import net.galnenia.thunwind.util.NativeFunction;

/**
 * A call of a function of OqlFunctionList; its generator checks the parameters, gives the type
 * and writes the SQL.
 */
public class OqlFunctionExpression extends SimpleOqlExpression {
    private final String functionName;
    private final ValueOqlExpression[] parameters;
    /**
     * Null until init stores the type the generator returns.
     */
    private Class<?> type;

    public OqlFunctionExpression(String functionName, ValueOqlExpression... parameters) {
        this.functionName = functionName;
        this.parameters = parameters;
    }

    public String getFunctionName() {
        return functionName;
    }

    public ValueOqlExpression[] getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(functionName).append("(");
        for (int i = 0; i < parameters.length; i++) {
            if (i > 0) {
                buffer.append(",");
            }
            buffer.append(parameters[i]);
        }
        return buffer.append(")").toString();
    }

    /**
     * The generator is looked up on every call rather than stored. An unknown name becomes a parse
     * error at this call's position.
     */
    private FunctionGenerator getGenerator() throws PersistenceException {
        FunctionGenerator generator = OqlFunctionList.INSTANCE.getGenerator(functionName);
        if (generator == null) {
            throw new QueryParseException("unknown function " + functionName, row, column);
        }
        return generator;
    }

    /**
     * The SQL of a function for the dialect: its native form when it has one, else name(...).
     */
    public static String generateSql(String functionName, Dialect dialect, String... parameters) throws PersistenceException {
        // A native form from the dialect takes precedence. Without one, the name "f" with
        // parameters "a" and "b" gives "f(a,b)".
        NativeFunction function = dialect.getNativeFunction(functionName);
        if (function != null) {
            return function.createSql(parameters);
        }
        StringBuilder buffer = new StringBuilder(functionName).append("(");
        for (int i = 0; i < parameters.length; i++) {
            if (i > 0) {
                buffer.append(",");
            }
            buffer.append(parameters[i]);
        }
        return buffer.append(")").toString();
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    @Override
    public void init(OqlParseContext context) throws PersistenceException {
        // Arguments are initialised before the generator runs, so their types are already set when
        // it checks them.
        for (ValueOqlExpression parameter : parameters) {
            parameter.init(context);
        }
        try {
            type = getGenerator().init(this, context);
        } catch (QueryParseException ex) {
            // Parse errors pass through unchanged. Any other persistence error is rethrown as a
            // parse error at this call's row and column.
            throw ex;
        } catch (PersistenceException ex) {
            throw new QueryParseException(ex.getMessage(), row, column);
        }
    }

    @Override
    protected String createSql(OqlMakeContext context) throws PersistenceException {
        return getGenerator().generateSql(this, context);
    }

    @Override
    protected String createTempSql(OqlParseContext context) throws PersistenceException {
        return getGenerator().generateSql(this, context);
    }

    @Override
    public void initLinkParameters(Map<OqlTable, Map<String, List<Set<String>>>> tableToParameters, OqlParseContext context) throws PersistenceException {
        for (ValueOqlExpression parameter : parameters) {
            parameter.initLinkParameters(tableToParameters, context);
        }
    }

    @Override
    public boolean isConst() {
        // Unlike getGenerator, an unknown name here gives false rather than an exception.
        FunctionGenerator generator = OqlFunctionList.INSTANCE.getGenerator(functionName);
        return generator != null && generator.isConst(this);
    }

    @Override
    public Serializable getConstValue(OqlMakeContext context) throws PersistenceException {
        return getGenerator().getConstValue(this, context);
    }
}
