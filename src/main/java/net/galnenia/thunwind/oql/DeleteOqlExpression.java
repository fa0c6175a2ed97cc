/*
 * Parses and renders an OQL delete statement. The grammar production create builds the target
 * OqlEntityClass with its source position, and init resolves the table and condition through
 * initStatement, which also takes the value list of an update. createTempSql builds the SQL at
 * parse time and gives null when the condition depends on the arguments; createSql builds it per
 * call through the dialect. Both route a condition over joined tables through getJoinedWhereSql,
 * which turns it into a subquery over the key columns.
 */
package net.galnenia.thunwind.oql;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.grammar.Production;
import net.galnenia.thunwind.PersistenceException;

/**
 * "delete from Entity alias where condition". Parameters of the condition may not be left out.
 */
public class DeleteOqlExpression extends RealOqlExpression {
    private final OqlEntityClass table;
    private final ValueOqlExpression where;

    public DeleteOqlExpression(OqlEntityClass table, ValueOqlExpression where) {
        this.table = table;
        this.where = where;
    }

    @Production(left = "<delete>", rights = {"\0delete", "\0from", "<name>", "<table alias>", "<where>"})
    public static DeleteOqlExpression create(OqlName name, OqlName alias, ValueOqlExpression where) {
        // The alias is optional, so the table may get a null alias.
        OqlEntityClass table = new OqlEntityClass(null, alias == null ? null : alias.getName(), name.getName());
        // Gives the table the row and column of the entity name in the source.
        table.setPosition(name.getRow(), name.getColumn());
        return new DeleteOqlExpression(table, where);
    }

    public Class<?> getEntityType() {
        return table.getEntityClass();
    }

    @Override
    public void init(OqlParseContext context) throws PersistenceException {
        initStatement(table, where, null, context);
    }

    /**
     * Resolves the table and the expressions of an update or delete, then tells the table which
     * members they use.
     */
    static void initStatement(OqlEntityClass table, ValueOqlExpression where, List<ValueOqlExpression> values, OqlParseContext context) throws PersistenceException {
        Map<String, OqlTable> aliasMap = context.getAliasMap();
        // A copy of the alias map scopes aliases declared here to this statement; the caller's map
        // is put back at the end.
        context.setAliasMap(aliasMap == null ? new HashMap<>() : new HashMap<>(aliasMap));
        // Opens a table scope for this statement; popTables below must pair with it.
        context.pushTables(new HashSet<>());
        // The table is resolved before the values and the condition so their names can refer to
        // it.
        table.init(context, new HashSet<>());
        Map<OqlTable, Map<String, List<Set<String>>>> tableToParameters = new HashMap<>();
        if (values != null) {
            for (ValueOqlExpression value : values) {
                value.init(context);
                value.initLinkParameters(tableToParameters, context);
            }
        }
        if (where != null) {
            // Parameters in the condition may not be left out; the flag is set before the
            // condition is resolved.
            context.setParameterNullable(false);
            where.init(context);
            where.initLinkParameters(tableToParameters, context);
        }
        Map<String, List<Set<String>>> linkParameters = tableToParameters.get(table);
        // When no expression used members of the table it gets an empty map, never null.
        table.initMemberLinkParameters(linkParameters == null ? Collections.emptyMap() : linkParameters, context);
        context.popTables();
        context.setAliasMap(aliasMap);
    }

    /**
     * The where SQL, "" for none; null when it depends on the arguments.
     */
    static String initWhereSql(OqlEntityClass table, ValueOqlExpression where, OqlParseContext context) throws PersistenceException {
        String fromSql = table.initFromSql(context);
        String joinWhereSql = table.initWhereSql(context);
        if (where == null) {
            return "";
        }
        String sql = where.initSql(context);
        // Null from the from SQL or the condition means the SQL depends on the arguments, so no
        // fixed SQL is built.
        return fromSql == null || sql == null ? null : getJoinedWhereSql(table, fromSql, joinWhereSql, sql);
    }

    static String getWhereSql(OqlEntityClass table, ValueOqlExpression where, OqlMakeContext context) throws PersistenceException {
        if (where == null) {
            return null;
        }
        String sql = where.getSql(context);
        // A condition that is always true leaves out the where clause, so every row is deleted.
        if ("true".equals(sql)) {
            return null;
        }
        if ("false".equals(sql)) {
            // Dialects without boolean results get 1<>1, which matches no row.
            return context.getDialect().isSupportBooleanResult() ? "false" : "1<>1";
        }
        return getJoinedWhereSql(table, table.getFromSql(context), table.getWhereSql(context), sql);
    }

    /**
     * A condition that reads members of joined tables chooses the rows by their keys in a select
     * over the joins, as update and delete name a single table. The select is wrapped as a derived
     * table, as MySQL takes no subquery on the table that it deletes from otherwise.
     */
    private static String getJoinedWhereSql(OqlEntityClass table, String fromSql, String joinWhereSql, String sql) throws PersistenceException {
        // Without joins the from SQL is just "table alias", and the condition is used directly.
        if (fromSql.equals(table.getEntityMap().getTable() + " " + table.sqlAlias)) {
            return sql;
        }
        // Example: keys "t.ID", from SQL with a join to u and condition "u.NAME=?" give "(t.ID) in
        // (select * from (select t.ID from ... where (u.NAME=?)) t)".
        String keys = table.getMemberSql("", null);
        return "(" + keys + ") in (select * from (select " + keys + " from " + fromSql + " where "
                + (joinWhereSql == null ? "" : joinWhereSql + " and ") + "(" + sql + ")) " + table.sqlAlias + ")";
    }

    @Override
    protected String createTempSql(OqlParseContext context) throws PersistenceException {
        String whereSql = initWhereSql(table, where, context);
        if (whereSql == null) {
            return null;
        }
        // An empty where SQL is passed as null, so the dialect writes a delete with no where
        // clause.
        return context.getDialect().getDeleteSql(table.getEntityMap().getTable(), table.sqlAlias, whereSql.length() == 0 ? null : whereSql);
    }

    @Override
    protected String createSql(OqlMakeContext context) throws PersistenceException {
        // Set before the condition is rendered, as at parse time.
        context.setParameterNullable(false);
        return context.getDialect().getDeleteSql(table.getEntityMap().getTable(), table.sqlAlias, getWhereSql(table, where, context));
    }
}
