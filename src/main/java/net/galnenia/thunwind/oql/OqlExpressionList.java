/*
 * Represents a bracketed list of value expressions and passes each phase (init, link parameters,
 * SQL building, constant evaluation) to its items in list order, then joins their results.
 * Parse-time SQL is produced only when every item already has SQL. Build-time SQL becomes the "#"
 * marker as soon as one item is a left-out optional parameter.
 */
package net.galnenia.thunwind.oql;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;

/**
 * A bracketed list of values, e.g. the right side of "in (1,2)" or a row "(a,b)"; its type is
 * Object[].
 */
public class OqlExpressionList extends ValueOqlExpression {
    private final List<ValueOqlExpression> expressions;

    public OqlExpressionList(List<ValueOqlExpression> expressions) {
        this.expressions = expressions;
    }

    public List<ValueOqlExpression> getExpressions() {
        return expressions;
    }

    @Override
    public Class<?> getType() {
        return Object[].class;
    }

    /**
     * The type all items can be compared as; null when unknown or when they do not match.
     */
    public Class<?> getElementType(PersistenceManager manager) {
        // The running type starts as null. It is passed together with each item's type to
        // OqlParseContext.match, so the result depends on every item in turn.
        Class<?> type = null;
        try {
            for (ValueOqlExpression expression : expressions) {
                type = OqlParseContext.match(type, expression.getType(), manager);
            }
        } catch (PersistenceException ex) {
            return null;
        }
        return type;
    }

    @Override
    public void init(OqlParseContext context) throws PersistenceException {
        for (ValueOqlExpression expression : expressions) {
            expression.init(context);
        }
    }

    @Override
    protected String createTempSql(OqlParseContext context) throws PersistenceException {
        StringBuilder buffer = new StringBuilder("(");
        // certain stays true only while every item gives SQL. After the first null, nothing more
        // is appended and the method returns null. For example, items "1" and null give null
        // rather than "(1)".
        boolean certain = true;
        for (ValueOqlExpression expression : expressions) {
            String sql = expression.getValueSql(context);
            if (sql == null) {
                certain = false;
            } else if (certain) {
                // A length above 1 means something already follows the "(", so a comma is needed.
                // Items "1" and "2" give "(1,2)".
                if (buffer.length() > 1) {
                    buffer.append(",");
                }
                buffer.append(sql);
            }
        }
        return certain ? buffer.append(")").toString() : null;
    }

    /**
     * "#" when an item is a left-out optional parameter.
     */
    @Override
    protected String createSql(OqlMakeContext context) throws PersistenceException {
        StringBuilder buffer = new StringBuilder("(");
        for (ValueOqlExpression expression : expressions) {
            String sql = expression.getValueSql(context);
            // One left-out optional item turns the whole list into "#". For example, "(1, ?x)"
            // with x absent gives "#" instead of a partial list.
            if ("#".equals(sql)) {
                return sql;
            }
            if (buffer.length() > 1) {
                buffer.append(",");
            }
            buffer.append(sql);
        }
        return buffer.append(")").toString();
    }

    @Override
    public void initLinkParameters(Map<OqlTable, Map<String, List<Set<String>>>> tableToParameters, OqlParseContext context) throws PersistenceException {
        for (ValueOqlExpression expression : expressions) {
            expression.initLinkParameters(tableToParameters, context);
        }
    }

    @Override
    public boolean isConst() {
        // The list is constant only when every item is constant, so an empty list counts as
        // constant.
        for (ValueOqlExpression expression : expressions) {
            if (!expression.isConst()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Serializable getConstValue(OqlMakeContext context) throws PersistenceException {
        // Items are evaluated in list order into an Object[], which matches getType.
        Object[] values = new Object[expressions.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = expressions.get(i).getConstValue(context);
        }
        return values;
    }
}
