package net.galnenia.thunwind.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.grammar.Production;
import net.galnenia.thunwind.PersistenceException;

/**
 * A bracketed list of values, "(a,b,c)": the right side of "in", a row of inserted values, a
 * bracketed subquery, or (without the brackets) the group by list.
 */
public class SqlExpressionList extends ValueSqlExpression {
    private List<ValueSqlExpression> expressions;

    public SqlExpressionList(ValueSqlExpression... expressions) {
        // The items are copied into an ArrayList because create adds items in front, which the
        // fixed-size list from Arrays.asList does not allow.
        this.expressions = new ArrayList<>(Arrays.asList(expressions));
    }

    public List<ValueSqlExpression> getExpressions() {
        return expressions;
    }

    @Production(left = "<group>", rights = {"\0group", "\0by", "<expression>", "<expression chain>"})
    public static SqlExpressionList create(ValueSqlExpression expression, SqlExpressionList list) {
        if (list == null) {
            list = new SqlExpressionList();
        }
        // The chain is reduced from its end, so each item goes in front.
        list.expressions.add(0, expression);
        return list;
    }

    @Production(left = "<expression chain>", rights = {"\0,", "<expression>", "<expression chain>"})
    public static SqlExpressionList createChain(ValueSqlExpression expression, SqlExpressionList list) {
        return create(expression, list);
    }

    /**
     * "(x)" is just x; "(x, y)" is a list.
     */
    @Production(left = "<bracket>", rights = {"<expression>", "<expression chain>"})
    public static ValueSqlExpression createBracket(ValueSqlExpression expression, SqlExpressionList list) {
        // A null chain means no comma followed, so "(x)" gives x itself and no list.
        return list == null ? expression : create(expression, list);
    }

    /**
     * A bracketed subquery is a list of one query, so it is bracketed once wherever it stands.
     */
    @Production(left = "<bracket>", rights = {"<select query>"})
    public static SqlExpressionList createSubQuery(SelectSqlQueryExpression query) {
        // The list writes the one pair of brackets for the query.
        query.setNoSubQuery();
        return new SqlExpressionList(query);
    }

    @Override
    public Class getType() {
        // A single item gives its own type (e.g. a bracketed subquery takes the type of the
        // query); two or more items give Object[].
        return expressions.size() == 1 ? expressions.get(0).getType() : Object[].class;
    }

    @Override
    public void initLinkParameters(Map<String, List<Set<String>>> tableToParameter, SqlParseContext context) {
        for (ValueSqlExpression expression : expressions) {
            expression.initLinkParameters(tableToParameter, context);
        }
    }

    @Override
    protected String createSql(SqlMakeContext context) throws PersistenceException {
        StringBuilder buffer = new StringBuilder("(");
        for (ValueSqlExpression expression : expressions) {
            // A length above 1 means an item follows the "(", so a comma goes in between: "(a,b)".
            if (buffer.length() > 1) {
                buffer.append(",");
            }
            buffer.append(expression.getValueSql(context));
        }
        return buffer.append(")").toString();
    }

    @Override
    protected String createTempSql(SqlParseContext context) throws PersistenceException {
        StringBuilder buffer = new StringBuilder("(");
        for (ValueSqlExpression expression : expressions) {
            String sql = expression.getValueSql(context);
            // A single item that depends on the arguments makes the whole list null. The later
            // items are still rendered, but they are no longer appended.
            if (sql == null) {
                buffer = null;
            } else if (buffer != null) {
                if (buffer.length() > 1) {
                    buffer.append(",");
                }
                buffer.append(sql);
            }
        }
        return buffer == null ? null : buffer.append(")").toString();
    }
}
