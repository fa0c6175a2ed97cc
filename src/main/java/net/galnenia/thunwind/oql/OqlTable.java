package net.galnenia.thunwind.oql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.QueryParseException;

/**
 * A source of rows whose members names resolve against: an entity class, a collection member, a
 * sub query, a parameter. aliasName is the name in the OQL, sqlAlias the one in the SQL.
 */
public abstract class OqlTable extends OqlSelectable {
    protected String aliasName;
    protected String sqlAlias;

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(OqlName aliasName) {
        this.aliasName = aliasName.getName();
    }

    public void setSqlAlias(String sqlAlias) {
        this.sqlAlias = sqlAlias;
    }

    /**
     * A from item checks that its alias is new and makes it and itself visible to the names of
     * the query.
     */
    @Override
    protected void init(OqlParseContext context, Set<String> aliasSet) throws PersistenceException {
        // A null aliasSet registers nothing: the alias is not checked and the table is not added
        // to the context.
        if (aliasSet != null) {
            // A table without an alias is still added to the context below, but it is not put into
            // the alias map.
            if (aliasName != null) {
                // Set.add returns false for a name seen before, so a repeated alias fails at the
                // table's position.
                if (!aliasSet.add(aliasName)) {
                    throw new QueryParseException("alias " + aliasName + " is alreadly used", row, column);
                }
                context.getAliasMap().put(aliasName, this);
            }
            context.addTable(this);
        }
    }

    /**
     * The type of the member chain; "" is the row itself. Throws when the chain cannot be read.
     */
    public abstract Class<?> getMemberType(String memberChain, OqlParseContext context) throws PersistenceException;

    public abstract String getMemberSql(String memberChain, OqlParseContext context) throws PersistenceException;

    /**
     * Receives the member chains used on this table with the optional parameters each needs.
     */
    public abstract void initMemberLinkParameters(Map<String, List<Set<String>>> linkParameters, OqlParseContext context) throws PersistenceException;

    /**
     * Takes over a "property is not null" condition on a to-one member; false if it cannot.
     */
    public abstract boolean setNotNull(String property);

    /**
     * Whether the table adds conditions to the where clause.
     */
    protected abstract boolean containsWhere(OqlParseContext context) throws PersistenceException;
}
