/*
 * Formats a date expression as text: the pattern becomes a QueryDateFormat once, using the parse
 * context's dialect, and each SQL build wraps the inner expression's value SQL with it.
 */
package net.galnenia.thunwind.oql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.util.QueryDateFormat;

/**
 * format(date, 'pattern'): a date as text in a Java date pattern, written for the dialect.
 */
public class OqlDateFormatExpression extends SimpleOqlExpression {
    private final ValueOqlExpression expression;
    private final QueryDateFormat format;

    public OqlDateFormatExpression(ValueOqlExpression expression, String format, OqlParseContext context) {
        this.expression = expression;
        this.format = new QueryDateFormat(format, context.getDialect());
    }

    @Override
    public Class<?> getType() {
        // Always String, whatever type the inner expression has.
        return String.class;
    }

    @Override
    public void init(OqlParseContext context) throws PersistenceException {
        expression.init(context);
    }

    @Override
    protected String createSql(OqlMakeContext context) throws PersistenceException {
        String sql = expression.getValueSql(context);
        // The "#" marker passes through unwrapped instead of being formatted.
        return "#".equals(sql) ? sql : format.createSql(sql, context.getDialect());
    }

    @Override
    protected String createTempSql(OqlParseContext context) throws PersistenceException {
        String sql = expression.getValueSql(context);
        // At parse time a null inner SQL stays null, so the formatted SQL is built only when the
        // inner SQL is known.
        return sql == null ? null : format.createSql(sql, context.getDialect());
    }

    @Override
    public void initLinkParameters(Map<OqlTable, Map<String, List<Set<String>>>> tableToParameters, OqlParseContext context) throws PersistenceException {
        expression.initLinkParameters(tableToParameters, context);
    }
}
