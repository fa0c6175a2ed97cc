/*
 * Puts a table named by its database name straight into the from clause as "table alias", with no
 * entity mapping behind it. A member name is used as a column name under the SQL alias, and its
 * type is reported as null. Only a single non-empty name without dots is accepted. Nothing depends
 * on the arguments, so both from-SQL phases give the same text and the where part is null.
 */
package net.galnenia.thunwind.oql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;

/**
 * A database table named directly in the from clause as "[table]"; its columns are read through
 * the alias and their types are unknown.
 */
class OqlRawTable extends AliasRequiredTable {
    private final String table;

    OqlRawTable(String table) {
        this.table = table;
    }

    @Override
    protected void init(OqlParseContext context, Set<String> aliasSet) throws PersistenceException {
        super.init(context, aliasSet);
        // Without an OQL alias, the table name itself is the name the SQL alias is requested
        // under.
        sqlAlias = context.getSqlAlias(aliasName == null ? table : aliasName);
    }

    @Override
    public Class<?> getMemberType(String memberChain, OqlParseContext context) throws PersistenceException {
        // For example, "" or "a.b" throws, while "price" passes with type null.
        if (memberChain.length() == 0 || memberChain.indexOf('.') >= 0) {
            throw new PersistenceException("column of table " + table + " may not be " + (memberChain.length() == 0 ? "empty" : memberChain));
        }
        return null;
    }

    @Override
    public String getMemberSql(String memberChain, OqlParseContext context) {
        if (memberChain.startsWith("[")) {
            // Brackets are stripped: with SQL alias t, "[price]" gives "t.price".
            memberChain = memberChain.substring(1, memberChain.length() - 1);
        }
        return sqlAlias + "." + memberChain;
    }

    /**
     * A raw table has no mapped members, so there are no parameter needs to record.
     */
    @Override
    public void initMemberLinkParameters(Map<String, List<Set<String>>> linkParameters, OqlParseContext context) {
    }

    @Override
    public boolean setNotNull(String property) {
        return false;
    }

    @Override
    protected String createFromSql(OqlMakeContext context) {
        return table + " " + sqlAlias;
    }

    @Override
    protected String createWhereSql(OqlMakeContext context) {
        return null;
    }

    @Override
    protected String createTempFromSql(OqlParseContext context) {
        return table + " " + sqlAlias;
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
