/*
 * Builds the single table of OQL operators that the parser uses. Each entry maps a source symbol
 * to a grammar operator that, when reduced, creates an operation or function node, and most
 * entries also store a generator and level under the operator's name. getGenerator and getLevel
 * look up by that name, not by the symbol, so the aliases "!=" and "is not" share the entries of
 * "<>" and "is". The nested generators type the operands and write the SQL, and the logic
 * generator folds constant and left-out operands so that conditions on absent optional parameters
 * drop out.
 */
package net.galnenia.thunwind.oql.operator;

import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.grammar.AbstractGrammarOperator;
import net.galnenia.commons.grammar.GrammarElement;
import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.grammar.GrammarOperatorList;
import net.galnenia.commons.grammar.GrammarOperatorType;
import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.oql.OqlConst;
import net.galnenia.thunwind.oql.OqlFunctionExpression;
import net.galnenia.thunwind.oql.OqlMakeContext;
import net.galnenia.thunwind.oql.OqlOperationExpression;
import net.galnenia.thunwind.oql.OqlParseContext;
import net.galnenia.thunwind.oql.ValueOqlExpression;

/**
 * The operators of OQL expressions with their levels (a lower level binds tighter) and the
 * generators that type and write them. Operators are named in lower case; "!=" is "&lt;&gt;",
 * "is not" is "is" with NOTNULL, and "||" and "%" are the concat and mod functions.
 */
public class OqlOperatorList extends GrammarOperatorList {
    /**
     * Every parse shares this instance; the maps are filled only by the private add methods, which
     * only the constructor calls.
     */
    public static final OqlOperatorList INSTANCE = new OqlOperatorList();

    /**
     * Keyed by operator name, e.g. "<>", and filled only when add is given a generator.
     */
    private final Map<String, AbstractOperationGenerator> generators = new HashMap<>();
    private final Map<String, Integer> levels = new HashMap<>();

    private OqlOperatorList() {
        // Levels run from 525 for or, the loosest, down to 50 for unary minus, the tightest; all
        // comparisons share 510.
        add("or", "or", new LogicOperationGenerator(" or "), 525);
        add("and", "and", new LogicOperationGenerator(" and "), 520);
        add("not", "not", new LogicOperationGenerator("not "), GrammarOperatorType.single_, 515);
        for (String operator : new String[]{"=", "<>", ">", ">=", "<", "<="}) {
            add(operator, operator, new CompareOperationGenerator(operator), 510);
        }
        // With a null generator only the grammar symbol is added; the node is named "<>" and uses
        // the generator registered for that name.
        add("!=", "<>", null, 510);
        add("like", "like", new CompareOperationGenerator(" like "), 510);
        add("not like", "not like", new CompareOperationGenerator(" not like "), 510);
        add("in", "in", new InOperationGenerator(" in "), 510);
        add("not in", "not in", new InOperationGenerator(" not in "), 510);
        add("is", "is", new IsOperationGenerator(), 510);
        // "is not" builds an "is" node whose right side is changed from null to NOTNULL, so it
        // needs no map entry of its own.
        addOperator("is not", new OqlOperator("is", GrammarOperatorType.double_) {
            @Override
            protected ValueOqlExpression compute(ValueOqlExpression expression1, ValueOqlExpression expression2) throws GrammarException {
                return super.compute(expression1, toNotNull(expression2));
            }
        }, 510);
        // Escape at 508 binds tighter than like at 510, so "a like b escape c" groups as a like (b
        // escape c).
        add("escape", "escape", new Escape(), 508);
        // Becomes a concat function node, so nothing is put in the maps for "||".
        addOperator("||", new FunctionOperator("concat"), 505);
        add("+", "+", new ArithmeticOperationGenerator("+"), 500);
        add("-", "-", new ArithmeticOperationGenerator("-"), 500);
        add("*", "*", new ArithmeticOperationGenerator("*"), 490);
        add("/", "/", new ArithmeticOperationGenerator("/"), 490);
        addOperator("%", new FunctionOperator("mod"), 490);
        // Unary minus adds only a grammar operator at level 50; its node is named "-", so lookups
        // by that name find the arithmetic generator, whose base generateSql writes "-" directly
        // before the operand when there is no first operand.
        addOperator("-", new OqlOperator("-", GrammarOperatorType.single_), 50);
    }

    private void add(String symbol, String operator, AbstractOperationGenerator generator, int level) {
        add(symbol, operator, generator, GrammarOperatorType.double_, level);
    }

    private void add(String symbol, String operator, AbstractOperationGenerator generator, GrammarOperatorType type, int level) {
        addOperator(symbol, new OqlOperator(operator, type), level);
        // A null generator marks an alias whose node reuses another operator's name.
        if (generator != null) {
            generators.put(operator, generator);
            levels.put(operator, level);
        }
    }

    public AbstractOperationGenerator getGenerator(String operator) {
        return generators.get(operator);
    }

    public int getLevel(String operator) {
        Integer level = levels.get(operator);
        // Names with no stored level, such as function operators, give 0.
        return level == null ? 0 : level;
    }

    private static OqlConst toNotNull(ValueOqlExpression expression) throws GrammarException {
        // This is an identity check against the shared constant, so only a literal null may follow
        // "is not"; the error points at the operand that breaks the rule.
        if (expression != OqlConst.NULL) {
            throw new GrammarException("missing null", expression.getRow(), expression.getColumn());
        }
        return OqlConst.NOTNULL;
    }

    /**
     * Builds the operation node of an operator while parsing.
     */
    private static class OqlOperator extends AbstractGrammarOperator<OqlParseContext> {
        private final String operator;

        private OqlOperator(String operator, GrammarOperatorType type) {
            super(type);
            this.operator = operator;
        }

        @Override
        public GrammarElement compute(GrammarElement element1, GrammarElement element2, OqlParseContext context) throws GrammarException {
            return compute((ValueOqlExpression) element1, (ValueOqlExpression) element2);
        }

        protected ValueOqlExpression compute(ValueOqlExpression expression1, ValueOqlExpression expression2) throws GrammarException {
            // "a is null" passes, and so does "a is not null" after the rewrite; "a is 5" fails
            // here at the position of 5.
            if ("is".equals(operator) && expression2 != OqlConst.NULL && expression2 != OqlConst.NOTNULL) {
                throw new GrammarException("missing null", expression2.getRow(), expression2.getColumn());
            }
            return new OqlOperationExpression(expression1, expression2, operator);
        }
    }

    /**
     * An operator that is a two parameter function.
     */
    private static class FunctionOperator extends AbstractGrammarOperator<OqlParseContext> {
        private final String functionName;

        private FunctionOperator(String functionName) {
            super(GrammarOperatorType.double_);
            this.functionName = functionName;
        }

        @Override
        public GrammarElement compute(GrammarElement element1, GrammarElement element2, OqlParseContext context) {
            // The two operands become the function's two parameters, e.g. "a || b" becomes
            // concat(a, b) and "a % b" becomes mod(a, b).
            return new OqlFunctionExpression(functionName, (ValueOqlExpression) element1, (ValueOqlExpression) element2);
        }
    }

    private static boolean isBoolean(Class<?> type) {
        // An unknown (null) type counts as boolean, so operands whose type is not yet known are
        // not rejected.
        return type == null || type == boolean.class || type == Boolean.class;
    }

    /**
     * and, or and not: conditions give a condition.
     */
    private static class LogicOperationGenerator extends AbstractOperationGenerator {
        private LogicOperationGenerator(String operator) {
            super(operator);
        }

        @Override
        protected Class getResultType(Class type1, Class type2, OqlParseContext context) {
            return isBoolean(type1) && isBoolean(type2) ? boolean.class : null;
        }

        /**
         * Folds operands that came out as "true", "false" or "#" (left out, which counts as true).
         */
        @Override
        public String generateSql(String sql1, String sql2, OqlOperationExpression operationExpression, ValueOqlExpression expression1, ValueOqlExpression expression2, OqlMakeContext context) throws PersistenceException {
            // "#" counts as true, so a left-out condition drops out of and, and it makes or true.
            boolean true1 = "true".equals(sql1) || "#".equals(sql1);
            boolean true2 = "true".equals(sql2) || "#".equals(sql2);
            if (expression1 == null) {
                // For not, "not #" stays "#" so the left-out state reaches the enclosing operator;
                // "not true" gives "false" and "not false" gives "true".
                if (true2) {
                    return "#".equals(sql2) ? sql2 : "false";
                } else if ("false".equals(sql2)) {
                    return "true";
                }
            } else if ("and".equals(operationExpression.getOperator())) {
                // For and, false wins even over "#", so "# and false" gives "false"; otherwise a
                // true or "#" side is dropped, e.g. "# and x=1" gives "x=1" and "true and #" gives
                // "#".
                if ("false".equals(sql1) || "false".equals(sql2)) {
                    return "false";
                } else if (true1) {
                    return sql2;
                } else if (true2) {
                    return sql1;
                }
            } else {
                // For or, any true or "#" side gives "true", e.g. "x=1 or #"; a false side is
                // dropped.
                if (true1 || true2) {
                    return "true";
                } else if ("false".equals(sql1)) {
                    return sql2;
                } else if ("false".equals(sql2)) {
                    return sql1;
                }
            }
            // When nothing folds, the operands are joined and bracketed as in the base class.
            return super.generateSql(sql1, sql2, operationExpression, expression1, expression2, context);
        }
    }

    /**
     * "is null" and "is not null".
     */
    private static class IsOperationGenerator extends AbstractOperationGenerator {
        private IsOperationGenerator() {
            super(" is ");
        }

        @Override
        protected Class getResultType(Class type1, Class type2, OqlParseContext context) {
            // Any operand types are accepted here, because the right side was already limited to
            // null or not null while parsing.
            return boolean.class;
        }
    }

    /**
     * in and not in: the value against a list, a collection, a sub query or a parameter holding
     * several values.
     */
    private static class InOperationGenerator extends AbstractOperationGenerator {
        private final CompareOperationGenerator compare;

        private InOperationGenerator(String operator) {
            super(operator);
            // A comparison generator with the same operator text, used only for its type check;
            // init has already reduced lists, collections and sub queries to their element types.
            compare = new CompareOperationGenerator(operator);
        }

        @Override
        protected Class getResultType(Class type1, Class type2, OqlParseContext context) throws PersistenceException {
            return compare.check(type1, type2, context.getManager()) ? boolean.class : null;
        }
    }

    /**
     * + - * / on numbers; "+" with text joins the texts.
     */
    private static class ArithmeticOperationGenerator extends AbstractOperationGenerator {
        private ArithmeticOperationGenerator(String operator) {
            super(operator);
        }

        /**
         * Enum types are replaced by the value type that the manager or DataConvert gives for
         * them, so the number test checks that type instead.
         */
        private static Class getValueType(Class type, PersistenceManager manager) throws PersistenceException {
            if (type != null) {
                if (type.isEnum()) {
                    return manager.getEnumerated(type).getValueType();
                } else if (AdvancedEnum.class.isAssignableFrom(type)) {
                    return DataConvert.getValueType(type);
                }
            }
            return type;
        }

        @Override
        protected Class getResultType(Class type1, Class type2, OqlParseContext context) throws PersistenceException {
            // This check runs before enum conversion: "+" with text on either side gives a String
            // result, e.g. 'a' + 1. For the other operators, text fails the number test and init
            // reports an illegal operation.
            if ("+".equals(operator) && ((type1 != null && DataConvert.isString(type1)) || (type2 != null && DataConvert.isString(type2)))) {
                return String.class;
            }
            type1 = getValueType(type1, context.getManager());
            type2 = getValueType(type2, context.getManager());
            // A null type is unknown and passes; any known type that is not a number makes the
            // operation illegal.
            if ((type1 != null && !DataConvert.isNumber(type1)) || (type2 != null && !DataConvert.isNumber(type2))) {
                return null;
            }
            Class type = context.match(type1, type2);
            // When match gives no type, the result falls back to Double.
            return type == null ? Double.class : type;
        }

        @Override
        public String generateSql(String sql1, String sql2, OqlOperationExpression operationExpression, ValueOqlExpression expression1, ValueOqlExpression expression2, PersistenceManager manager, Class<?> type1, Class<?> type2) throws PersistenceException {
            // A String operation type is written through OqlFunctionExpression.generateSql for
            // concat rather than with the "+" operator.
            if (operationExpression.getType() == String.class) {
                return OqlFunctionExpression.generateSql("concat", manager.getDialect(), sql1, sql2);
            }
            return super.generateSql(sql1, sql2, operationExpression, expression1, expression2, manager, type1, type2);
        }
    }
}
