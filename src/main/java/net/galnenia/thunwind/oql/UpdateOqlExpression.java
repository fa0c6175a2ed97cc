/*
 * Turns an update statement into SQL for its entity's table. The set clause becomes "column=value"
 * pairs, and the condition goes through the same helpers delete uses. init resolves the table,
 * condition and values through DeleteOqlExpression.initStatement, and only then maps each assigned
 * name to a column in set-clause order. createTempSql builds the whole statement without
 * arguments, or returns null if any part needs them. createSql then builds it on each call, after
 * marking parameters as not nullable. The dialect lays out the final update text.
 */
package net.galnenia.thunwind.oql;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.grammar.Production;
import net.galnenia.commons.util.KeyValue;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.QueryParseException;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.map.MemberMap;

/**
 * "update Entity alias set member=value,... where condition". Without set, the SQL keeps
 * "&lt;this&gt;" in place of the assignments for the caller to fill in. Parameters of the
 * condition may not be left out; a left-out optional parameter in a value sets null.
 */
public class UpdateOqlExpression extends RealOqlExpression {
    private final OqlEntityClass table;
    private final List<KeyValue<ValueOqlExpression>> items;
    private final ValueOqlExpression where;
    /**
     * init fills this with one column per item at the same index; it stays null without a set
     * clause.
     */
    private List<String> columns;

    public UpdateOqlExpression(OqlEntityClass table, List<KeyValue<ValueOqlExpression>> items, ValueOqlExpression where) {
        this.table = table;
        this.items = items;
        this.where = where;
    }

    @Production(left = "<update>", rights = {"\0update", "<name>", "<table alias>", "<update set>", "<where>"})
    public static UpdateOqlExpression create(OqlName name, OqlName alias, List<KeyValue<ValueOqlExpression>> items, ValueOqlExpression where) {
        OqlEntityClass table = new OqlEntityClass(null, alias == null ? null : alias.getName(), name.getName());
        // The table takes the entity name's position, so errors about it point there.
        table.setPosition(name.getRow(), name.getColumn());
        return new UpdateOqlExpression(table, items, where);
    }

    @Production(left = "<update set>", rights = {"\0set", "<update item>", "<update chain>"})
    public static List<KeyValue<ValueOqlExpression>> createItems(KeyValue<ValueOqlExpression> item, List<KeyValue<ValueOqlExpression>> chain) {
        if (chain == null) {
            chain = new ArrayList<>();
        }
        // The chain is built from its tail, so inserting at the front keeps the written order:
        // "set a=1, b=2" gives [a, b].
        chain.add(0, item);
        return chain;
    }

    @Production(left = "<update chain>", rights = {"\0,", "<update item>", "<update chain>"})
    public static List<KeyValue<ValueOqlExpression>> createChain(KeyValue<ValueOqlExpression> item, List<KeyValue<ValueOqlExpression>> chain) {
        return createItems(item, chain);
    }

    @Production(left = "<update item>", rights = {"<name>", "\0=", "<expression>"})
    public static KeyValue<ValueOqlExpression> createItem(OqlName name, ValueOqlExpression value) {
        return new KeyValue<>(name.getName(), value);
    }

    /**
     * The assignments as member name and value; null without a set clause.
     */
    public List<KeyValue<ValueOqlExpression>> getItems() {
        return items;
    }

    public Class<?> getEntityType() {
        return table.getEntityClass();
    }

    @Override
    public void init(OqlParseContext context) throws PersistenceException {
        List<ValueOqlExpression> values = null;
        if (items != null) {
            values = new ArrayList<>(items.size());
            for (KeyValue<ValueOqlExpression> item : items) {
                values.add(item.getValue());
            }
        }
        // This runs before getColumn reads the table's alias and entity map.
        DeleteOqlExpression.initStatement(table, where, values, context);
        if (items != null) {
            columns = new ArrayList<>(items.size());
            for (KeyValue<ValueOqlExpression> item : items) {
                columns.add(getColumn(item.getKey(), item.getValue()));
            }
        }
    }

    /**
     * The column a member name, optionally prefixed with the alias, is written to.
     */
    private String getColumn(String name, ValueOqlExpression value) throws PersistenceException {
        String aliasName = table.getAliasName();
        // An alias prefix is removed: with alias e, "e.name" becomes "name".
        if (aliasName != null && name.startsWith(aliasName + ".")) {
            name = name.substring(aliasName.length() + 1);
        }
        // A bracketed name is a raw column and skips the mapping: "[col]" gives "col".
        if (name.startsWith("[") && name.endsWith("]")) {
            return name.substring(1, name.length() - 1);
        }
        MemberMap memberMap = table.getEntityMap().getMember(name);
        // Only members mapped as a ColumnMap can be assigned. Any other member raises a parse
        // error at the value's position.
        if (!(memberMap instanceof ColumnMap)) {
            throw new QueryParseException("cannot set " + name + " of " + table.getEntityClass().getName(), value.getRow(), value.getColumn());
        }
        return ((ColumnMap) memberMap).getColumn();
    }

    private String getSetSql(OqlParseContext parseContext, OqlMakeContext makeContext) throws PersistenceException {
        if (items == null) {
            // With no set clause, the placeholder stays in the SQL for the caller to replace.
            return "<this>";
        }
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            ValueOqlExpression value = items.get(i).getValue();
            String sql;
            if (value instanceof OqlPlaceHolder) {
                // bound as given, so a missing optional value writes null
                sql = value.toString();
            } else {
                // A null parseContext means a per-call build. A null result in the parse phase
                // means the value needs arguments, and the whole set clause is then left to
                // createSql.
                sql = parseContext == null ? value.getValueSql(makeContext) : value.getValueSql(parseContext);
                if (sql == null) {
                    return null;
                }
            }
            if (i > 0) {
                buffer.append(",");
            }
            // For example, columns NAME and AGE whose values give SQL x and 3 produce
            // "NAME=x,AGE=3".
            buffer.append(columns.get(i)).append("=").append(sql);
        }
        return buffer.toString();
    }

    @Override
    protected String createTempSql(OqlParseContext context) throws PersistenceException {
        String setSql = getSetSql(context, null);
        String whereSql = DeleteOqlExpression.initWhereSql(table, where, context);
        // If either part needs arguments, the whole statement is built per call and tempSql stays
        // null.
        if (setSql == null || whereSql == null) {
            return null;
        }
        // An empty where string means there is no condition, and it is passed to the dialect as
        // null.
        return context.getDialect().getUpdateSql(table.getEntityMap().getTable(), table.sqlAlias, setSql, whereSql.length() == 0 ? null : whereSql);
    }

    @Override
    protected String createSql(OqlMakeContext context) throws PersistenceException {
        // Parameters of the condition may not be left out, so the flag is cleared before the where
        // SQL is built.
        context.setParameterNullable(false);
        String whereSql = DeleteOqlExpression.getWhereSql(table, where, context);
        return context.getDialect().getUpdateSql(table.getEntityMap().getTable(), table.sqlAlias, getSetSql(null, context), whereSql);
    }
}
