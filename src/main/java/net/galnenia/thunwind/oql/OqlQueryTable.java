/*
 * Lets a sub query stand in the from clause as a derived table. Its SQL is put in brackets and
 * followed by the SQL alias, and members are read through that alias by the select items' SQL
 * aliases. init resolves the inner query, then registers the alias, then takes a SQL alias. Both
 * from-SQL phases need that SQL alias, so init must come first. The table adds nothing to the
 * where clause and takes over no not-null conditions.
 */
package net.galnenia.thunwind.oql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;

/**
 * The rows of a sub query; its select items are read through the alias by their aliases.
 */
public class OqlQueryTable extends AliasRequiredTable {
    private final OqlQueryExpression query;

    public OqlQueryTable(OqlQueryExpression query) {
        this.query = query;
    }

    /**
     * As a from item the table also resolves its query, before its alias becomes visible.
     */
    @Override
    protected void init(OqlParseContext context, Set<String> aliasSet) throws PersistenceException {
        // The query is resolved before super.init puts this table's alias into the alias map.
        query.init(context);
        super.init(context, aliasSet);
        // Without an OQL alias, the SQL alias is requested under the name "t".
        sqlAlias = context.getSqlAlias(aliasName == null ? "t" : aliasName);
    }

    @Override
    public Class<?> getMemberType(String memberChain, OqlParseContext context) throws PersistenceException {
        return query.getMemberType(memberChain, context);
    }

    @Override
    public String getMemberSql(String memberChain, OqlParseContext context) throws PersistenceException {
        // For example, SQL alias t1 and a member whose select item has SQL alias c2 give "t1.c2".
        return sqlAlias + "." + query.getMemberSql(memberChain, context);
    }

    @Override
    public void initMemberLinkParameters(Map<String, List<Set<String>>> linkParameters, OqlParseContext context) throws PersistenceException {
        query.initMemberLinkParameters(linkParameters, context);
    }

    @Override
    public boolean setNotNull(String property) {
        // Returning false leaves the not-null condition to the caller.
        return false;
    }

    @Override
    protected String createFromSql(OqlMakeContext context) throws PersistenceException {
        return "(" + query.getSql(context) + ") " + sqlAlias;
    }

    @Override
    protected String createWhereSql(OqlMakeContext context) {
        return null;
    }

    @Override
    protected String createTempFromSql(OqlParseContext context) throws PersistenceException {
        String sql = query.initSql(context);
        // This is null when the inner SQL needs arguments, and getFromSql then builds the from
        // part on each call.
        return sql == null ? null : "(" + sql + ") " + sqlAlias;
    }

    @Override
    protected String createTempWhereSql(OqlParseContext context) {
        return null;
    }

    @Override
    protected boolean containsWhere(OqlParseContext context) {
        return false;
    }
}
