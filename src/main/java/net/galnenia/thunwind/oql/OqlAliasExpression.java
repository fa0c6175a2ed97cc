/*
 * Wraps a select item's expression with an alias name; type, initialisation, final and parse-time
 * SQL, and link parameters all pass straight to the wrapped expression, so the alias shows only
 * through getAliasName and toString.
 */
package net.galnenia.thunwind.oql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.grammar.Production;
import net.galnenia.thunwind.PersistenceException;

/**
 * A select item with an alias ("expression as alias"); the select query unwraps it in init.
 */
public class OqlAliasExpression extends ValueOqlExpression {
    private final ValueOqlExpression expression;
    private final String aliasName;

    public OqlAliasExpression(ValueOqlExpression expression, String aliasName) {
        this.expression = expression;
        this.aliasName = aliasName;
    }

    /**
     * Without an alias the item is the bare expression.
     */
    @Production(left = "<select item>", rights = {"<expression>", "<select alias>"})
    public static ValueOqlExpression create(ValueOqlExpression expression, OqlName alias) {
        // A non-null alias keeps only its name, e.g. "price * 2 as total" gives a wrapper holding
        // the product and "total", while "price * 2" yields the product itself with no wrapper.
        return alias == null ? expression : new OqlAliasExpression(expression, alias.getName());
    }

    public ValueOqlExpression getExpression() {
        return expression;
    }

    public String getAliasName() {
        return aliasName;
    }

    @Override
    public String toString() {
        return expression + " as " + aliasName;
    }

    @Override
    public Class<?> getType() {
        return expression.getType();
    }

    @Override
    public void init(OqlParseContext context) throws PersistenceException {
        expression.init(context);
    }

    @Override
    protected String createSql(OqlMakeContext context) throws PersistenceException {
        // The alias never reaches SQL: only the wrapped expression's SQL is returned, and at parse
        // time its initSql is used instead.
        return expression.getSql(context);
    }

    @Override
    protected String createTempSql(OqlParseContext context) throws PersistenceException {
        return expression.initSql(context);
    }

    @Override
    public void initLinkParameters(Map<OqlTable, Map<String, List<Set<String>>>> tableToParameters, OqlParseContext context) throws PersistenceException {
        expression.initLinkParameters(tableToParameters, context);
    }
}
