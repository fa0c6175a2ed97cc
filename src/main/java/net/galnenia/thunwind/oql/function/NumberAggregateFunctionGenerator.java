/*
 * Adds to the aggregate type check a demand for numbers and maps the value type to the result
 * type, exact BigDecimal or Double.
 */
package net.galnenia.thunwind.oql.function;

import java.math.BigDecimal;

import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.oql.OqlFunctionExpression;
import net.galnenia.thunwind.oql.OqlParseContext;

/**
 * An aggregate of numbers (sum, avg, std, var...).
 */
public class NumberAggregateFunctionGenerator extends AggregateFunctionGenerator {

    public NumberAggregateFunctionGenerator(String name) {
        super(name);
    }

    @Override
    protected Class getResultType(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
        // The base class has already checked the parameters and resolved a lone collection to its
        // element type.
        Class type = super.getResultType(expression, context);
        if (type != null) {
            Class valueType = type;
            // Enums count as numbers when their stored value type is a number.
            if (valueType.isEnum()) {
                valueType = context.getManager().getEnumerated(valueType).getValueType();
            } else if (AdvancedEnum.class.isAssignableFrom(valueType)) {
                valueType = DataConvert.getValueType(valueType);
            }
            if (!DataConvert.isNumber(valueType)) {
                throw new PersistenceException("function " + expression.getFunctionName() + " can only be applied to numbers");
            }
        }
        // An unknown value type skips the number check and still gets a result type, Double.
        return getResultType(type, context.getManager());
    }

    /**
     * The result type for a value type (null when unknown): BigDecimal stays exact, the rest is
     * Double.
     */
    protected Class getResultType(Class parameterType, PersistenceManager manager) throws PersistenceException {
        // E.g. sum over a BigDecimal column stays BigDecimal, while over an Integer column it
        // gives Double.
        return parameterType == BigDecimal.class ? BigDecimal.class : Double.class;
    }
}
