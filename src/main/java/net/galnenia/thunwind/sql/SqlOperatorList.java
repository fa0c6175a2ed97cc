/*
 * Singleton table of SQL operators with precedence levels for the grammar parser, where a lower
 * level binds tighter. Unary minus (50) binds first; then "*", "/" and "%" (490), "+" and "-"
 * (500), the bit operators and "||" (501–505), comparisons (510), and finally "not", "and" and
 * "or" (515–525). Some operators build function expressions instead of infix SQL, and "!=" and "is
 * not" are rewritten.
 */
package net.galnenia.thunwind.sql;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.grammar.GrammarOperator;
import net.galnenia.commons.grammar.GrammarOperatorList;
import net.galnenia.commons.grammar.GrammarOperatorType;

public class SqlOperatorList extends GrammarOperatorList {

    public static final SqlOperatorList INSTANCE = new SqlOperatorList();

    private SqlOperatorList() {
        // "or" has the loosest level, so "a and b or c" groups as "(a and b) or c".
        addOperator("or", boolean.class, 525);
        addOperator("and", boolean.class, 520);

        // A unary prefix operator; SqlOperationExpression sees it with a null left operand.
        addOperator("not", boolean.class, GrammarOperatorType.single_, 515);

        addOperator("<between and>", GrammarOperator.EMPTYOPERATOR, 514);

        // The bit operators become bit_xor, bit_or and bit_and function calls with a double
        // result. Their levels lie between arithmetic (500) and comparisons (510).
        addOperator("^", new SqlExpressionOperator() {
            @Override
            protected ValueSqlExpression compute(ValueSqlExpression expression1, ValueSqlExpression expression2, SqlParseContext context) throws GrammarException {
                return new SqlFunctionExpression("bit_xor", double.class, expression1, expression2);
            }
        }, 503);

        addOperator("|", new SqlExpressionOperator() {
            @Override
            protected ValueSqlExpression compute(ValueSqlExpression expression1, ValueSqlExpression expression2, SqlParseContext context) throws GrammarException {
                return new SqlFunctionExpression("bit_or", double.class, expression1, expression2);
            }
        }, 502);

        addOperator("&", new SqlExpressionOperator() {
            @Override
            protected ValueSqlExpression compute(ValueSqlExpression expression1, ValueSqlExpression expression2, SqlParseContext context) throws GrammarException {
                return new SqlFunctionExpression("bit_and", double.class, expression1, expression2);
            }
        }, 501);

        addOperator(">", boolean.class, 510);
        addOperator(">=", boolean.class, 510);
        addOperator("<", boolean.class, 510);
        addOperator("<=", boolean.class, 510);
        addOperator("=", boolean.class, 510);
        addOperator("<>", boolean.class, 510);
        // Rendered as "<>", so both spellings produce the same SQL.
        addOperator("!=", new BaseSqlExpressionOperator("<>", boolean.class), 510);
        addOperator("like", boolean.class, 510);
        addOperator("not like", boolean.class, 510);
        addOperator("in", boolean.class, 510);
        addOperator("not in", boolean.class, 510);

        addOperator("<not operators>", 510);

        // Registered with spaces; the three-argument addOperator trims it, so nodes carry the bare
        // operator "is", which SqlOperationExpression checks for.
        addOperator(" is ", boolean.class, 510);

        addOperator("is not", new SqlExpressionOperator() {
            @Override
            protected ValueSqlExpression compute(ValueSqlExpression expression1, ValueSqlExpression expression2, SqlParseContext context) throws GrammarException {
                // "is not" accepts only NULL and becomes an "is" node with SqlConst.NOTNULL.
                if (expression2 != SqlConst.NULL) {
                    throw new GrammarException("missing null", expression2.getRow(), expression2.getColumn());
                }
                return new SqlOperationExpression(expression1, SqlConst.NOTNULL, "is", boolean.class);
            }
        }, 510);

        addOperator("<is>", 510);

        addOperator("escape", String.class, 508);

        // "each" is a synonym for "all", and "some" for "any".
        addOperator("all", PredicateSqlExpressionOperator.ALL, 507);
        addOperator("each", PredicateSqlExpressionOperator.ALL, 507);
        addOperator("any", PredicateSqlExpressionOperator.ANY, 507);
        addOperator("some", PredicateSqlExpressionOperator.ANY, 507);

        SqlExpressionOperator contact = new SqlExpressionOperator() {
            @Override
            protected ValueSqlExpression compute(ValueSqlExpression expression1, ValueSqlExpression expression2, SqlParseContext context) throws GrammarException {
                return new SqlFunctionExpression("concat", String.class, expression1, expression2);
            }
        };
        // "||" becomes a concat function call with a String result.
        addOperator("||", contact, 505);

        addOperator("+", double.class, 500);
        addOperator("-", double.class, 500);

        addOperator("*", double.class, 490);
        addOperator("/", double.class, 490);

        // "%" becomes a mod function call.
        addOperator("%", new SqlExpressionOperator() {
            @Override
            protected ValueSqlExpression compute(ValueSqlExpression expression1, ValueSqlExpression expression2, SqlParseContext context) throws GrammarException {
                return new SqlFunctionExpression("mod", double.class, expression1, expression2);
            }
        }, 490);

        // Unary minus, with the tightest level of 50.
        addOperator("-", double.class, GrammarOperatorType.single_, 50);

    }

    /**
     * Trims the name, so a padded spelling such as " is " maps to the bare operator.
     */
    private void addOperator(String s, Class resultType, int level) {
        addOperator(s, new BaseSqlExpressionOperator(s.trim(), resultType), level);
    }

    /**
     * The unary form keeps the name untrimmed.
     */
    private void addOperator(String s, Class resultType, GrammarOperatorType type, int level) {
        addOperator(s, new BaseSqlExpressionOperator(s, resultType, type), level);
    }
}
