package net.galnenia.thunwind.sql;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.grammar.GrammarParser;
import net.galnenia.commons.grammar.LL1;

/**
 * Parses portable SQL into expressions that each dialect writes its own way: select (joins,
 * where, group by, having, order by, "limit [start,]count"), "exists source where ...", insert,
 * update, delete, and "values expression" for a bare value. Keywords are matched in any case;
 * parameters are ":name" (required) and "?name" (optional), a bare ":" or "?" being numbered from 1;
 * a name that is a keyword of the grammar is written in brackets, "[order]", or back quotes. Use
 * INSTANCE.
 */
public class SqlParser extends GrammarParser<SqlParseContext, RealSqlExpression> {

    /**
     * The words of the grammar, declared as tokens so they match in any case. They come before
     * the name token, which they beat at equal length.
     */
    private static final String[] KEYWORDS = {
            "select", "distinct", "from", "as", "where", "group", "by", "having", "order", "asc", "desc", "limit",
            "join", "inner join", "left join", "left outer join", "right join", "right outer join", "full join",
            "full outer join", "cross join", "on", "exists", "insert", "into", "values", "update", "set", "delete",
            "case", "when", "then", "else", "end", "null", "true", "false", "between",
            "or", "and", "not", "like", "not like", "in", "not in", " is ", "is not", "escape", "all", "each", "any",
            "some"};

    /**
     * One dotted part is either a letter or underscore followed by letters, digits, "_" or "$", or
     * any text in brackets or back quotes other than the closing mark.
     */
    private static final String NAME_PART = "(?:[\\p{L}_][\\p{L}\\p{N}_$]*|\\[[^\\]]+\\]|`[^`]+`)";

    /**
     * Declared after KEYWORDS, which the constructor reads.
     */
    public static final SqlParser INSTANCE = new SqlParser();

    private SqlParser() {
        super("<sql>", new LL1());

        // Whitespace only separates tokens and is dropped.
        addSeparator("\\s+");
        for (String keyword : KEYWORDS) {
            // The keyword is trimmed and its inner spaces become \s+, so "left   outer join"
            // matches. The \b stops "order" from matching the start of "orders".
            addToken(keyword, "(?i)" + keyword.trim().replace(" ", "\\s+") + "\\b", null);
        }
        // Up to 9 digits is Integer, because 999999999 is below 2147483647. More digits is Long,
        // and a point or exponent gives Double: "12", "1234567890", "1.5e3".
        addToken("<number>", "\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?",
                (token, context) -> new SqlConst(token, token.matches("\\d{1,9}") ? Integer.class : token.matches("\\d+") ? Long.class : Double.class));
        // A doubled quote stays inside the string, as in 'it''s', and the token keeps its quotes.
        addToken("<string>", "'(?:[^']|'')*'", (token, context) -> new SqlConst(token, String.class));
        addToken("<placeholder>", "[:?][\\p{L}\\p{N}_$]*", (token, context) -> {
            String name = token.substring(1);
            // A bare ":" or "?" takes the next number from the context.
            if (name.isEmpty()) {
                name = Integer.toString(context.getParameterIndex());
            } else {
                context.setNamedParameter();
            }
            // ":" marks a required parameter and "?" an optional one.
            return new SqlPlaceHolder(name, token.charAt(0) == ':');
        });
        // "t.col", "t.*", "[order]", "`order`" (as SQLQuery writes column names); the brackets
        // and back quotes are not part of the name.
        addToken("<name>", NAME_PART + "(?:\\.(?:" + NAME_PART + "|\\*))*",
                (token, context) -> new SqlName(token.replaceAll("\\[([^\\]]+)\\]|`([^`]+)`", "$1$2")));

        // statements; a query standing alone is written without brackets
        addProductRule("<sql>", (values, context) -> {
            ((SelectSqlQueryExpression) values[0]).setNoSubQuery();
            return values[0];
        }, "<select query>");
        addProductRule("<sql>", "<exists query>");
        addProductRule("<sql>", "<insert>");
        addProductRule("<sql>", "<update>");
        addProductRule("<sql>", "<delete>");
        // A symbol marked "\0" is matched but not passed on, so the expression is the only value.
        addProductRule("<sql>", "\0values", "<expression>");

        // select
        addProductRules(SelectSqlQueryExpression.class);
        // An empty rule makes the item optional, and a missing item reaches the create methods as
        // null.
        addProductRule("<select chain>");
        addProductRule("<distinct>", "distinct");
        addProductRule("<distinct>");
        addProductRules(SqlAliasExpression.class);
        addProductRule("<select alias>", "\0as", "<name>");
        addProductRule("<select alias>", "<name>");
        addProductRule("<select alias>");
        addProductRules(SqlSelectableList.class);
        addProductRule("<from chain>");
        addProductRules(SqlJoinTable.class);
        addProductRule("<join chain>");
        // "cross join" is not listed because it has its own rule without "on" in SqlJoinTable.
        for (String join : new String[]{"join", "inner join", "left join", "left outer join", "right join", "right outer join", "full join", "full outer join"}) {
            addProductRule("<join>", join);
        }
        addProductRules(SqlTable.class);
        addProductRule("<table alias>", "\0as", "<name>");
        addProductRule("<table alias>", "<name>");
        addProductRule("<table alias>");
        addProductRule("<where>", "\0where", "<expression>");
        addProductRule("<where>");
        addProductRules(SqlExpressionList.class);
        addProductRule("<group>");
        addProductRule("<expression chain>");
        addProductRule("<having>", "\0having", "<expression>");
        addProductRule("<having>");
        addProductRules(SqlOrderExpression.class);
        addProductRule("<order>");
        addProductRule("<order chain>");
        addProductRules(SqlOrderItemExpression.class);
        addProductRule("<order type>", "asc");
        addProductRule("<order type>", "desc");
        addProductRule("<order type>");
        addProductRules(SqlLimitExpression.class);
        addProductRule("<limit>");
        addProductRule("<limit count>", "\0,", "<expression>");
        addProductRule("<limit count>");

        // exists, insert, update, delete
        addProductRules(ExistsSqlQueryExpression.class);
        addProductRules(InsertSqlExpression.class);
        addProductRules(SqlColumnList.class);
        addProductRule("<insert column list>");
        addProductRule("<column chain>");
        // A row of values is built with the same front-adding create as the group by list.
        addProductRule("<insert values>", (values, context) -> SqlExpressionList.create((ValueSqlExpression) values[0], (SqlExpressionList) values[1]),
                "\0values", "\0(", "<expression>", "<expression chain>", "\0)");
        addProductRule("<insert values>", "<select query>");
        addProductRules(UpdateSqlExpression.class);
        addProductRule("<set chain>");
        addProductRules(DeleteSqlExpression.class);
        addProductRule("<from for delete>", "from");
        addProductRule("<from for delete>");

        // expressions
        createExpression("<expression>", "<expression item>", SqlOperatorList.INSTANCE);
        addProductRule("<expression item>", "<number>");
        addProductRule("<expression item>", "<string>");
        addProductRule("<expression item>", "<placeholder>");
        addProductRule("<expression item>", (values, context) -> SqlConst.NULL, "\0null");
        addProductRule("<expression item>", (values, context) -> SqlConst.TRUE, "\0true");
        addProductRule("<expression item>", (values, context) -> SqlConst.FALSE, "\0false");
        // A bare "*" stands as an operand, as in count(*).
        addProductRule("<expression item>", (values, context) -> new SqlName("*"), "\0*");
        addProductRule("<expression item>", BRACKETPRODUCTION, "(", "<bracket>", ")");
        addProductRules(SqlFunctionExpression.class);
        addProductRule("<function args>");
        addProductRule("<function arg list>", (values, context) -> SqlExpressionList.create((ValueSqlExpression) values[0], (SqlExpressionList) values[1]),
                "<expression>", "<expression chain>");
        // An empty argument list gives null, which createArgs turns into an empty list.
        addProductRule("<function arg list>");
        addProductRules(SqlCaseExpression.class);
        addProductRule("<case test>", "<expression>");
        addProductRule("<case test>");
        addProductRule("<case branches>");
        addProductRule("<case else>", "\0else", "<expression>");
        addProductRule("<case else>");
        // operators of SqlOperatorList whose symbol is a rule giving the operator
        addProductRule("<between and>", (values, context) -> between((ValueSqlExpression) values[0], false),
                "\0between", "<expression>@510", "\0and");
        // The lower bound is parsed up to "and" and becomes the operator; the upper bound is its
        // second operand.
        addProductRule("<not operators>", (values, context) -> between((ValueSqlExpression) values[0], true),
                "\0not", "\0between", "<expression>@510", "\0and");
    }

    /**
     * "x between a and b" is "x>=a and x<=b" ("x<a or x>b" with not), so a bound whose optional
     * parameter has no argument drops out like any other comparison.
     */
    private static SqlExpressionOperator between(ValueSqlExpression low, boolean not) {
        // The tested expression is used in both comparisons, so it is written twice: "x between 1
        // and 5" gives "x>=1 and x<=5".
        return new SqlExpressionOperator() {
            @Override
            protected ValueSqlExpression compute(ValueSqlExpression expression1, ValueSqlExpression expression2, SqlParseContext context) throws GrammarException {
                // With not, the result is "x<1 or x>5".
                return new SqlOperationExpression(
                        new SqlOperationExpression(expression1, low, not ? "<" : ">=", boolean.class),
                        new SqlOperationExpression(expression1, expression2, not ? ">" : "<=", boolean.class),
                        not ? "or" : "and", boolean.class);
            }
        };
    }
}
