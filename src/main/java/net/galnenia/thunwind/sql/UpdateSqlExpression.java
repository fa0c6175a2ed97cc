/*
 * Builds UPDATE SQL from the parsed table, optional alias, set items and where condition, quoting
 * names through the dialect and leaving the final statement to the dialect. createTempSql tries to
 * fix the text once at parse time and gives null when any set value or the where clause depends on
 * arguments. createSql then builds the text for each call, dropping sets whose value renders as
 * the "#" marker.
 */
package net.galnenia.thunwind.sql;

import java.util.LinkedList;
import java.util.List;

import net.galnenia.commons.grammar.Production;
import net.galnenia.commons.util.KeyValue;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.dialect.Dialect;

/**
 * Parsed form of an UPDATE statement. A column set to an optional parameter without argument is
 * left out; with no column left the statement gives null SQL (nothing to update). Parameters of
 * the where clause are never left out, so a missing argument cannot widen the update.
 */
public class UpdateSqlExpression extends RealSqlExpression {
    private String table;
    private String aliasName;
    private List<KeyValue<ValueSqlExpression>> sets;
    private ValueSqlExpression where;

    @Production(left = "<update>", rights = {"\0update", "<name>", "<table alias>", "\0set", "<set item>", "<set chain>", "<where>"})
    public static UpdateSqlExpression create(SqlName table, SqlName alias, KeyValue<ValueSqlExpression> set, LinkedList<KeyValue<ValueSqlExpression>> sets, ValueSqlExpression where) {
        UpdateSqlExpression expression = new UpdateSqlExpression();
        expression.table = table.getName();
        if (alias != null) {
            expression.aliasName = alias.getName();
        }
        // Null when the statement has a single set item, since no chain matched.
        if (sets == null) {
            sets = new LinkedList<>();
        }
        // The chain is right-recursive, so the first item is prepended last. For "set a=1, b=2,
        // c=3", the chain gives [b, c] and this makes it [a, b, c], in written order.
        sets.addFirst(set);
        expression.sets = sets;
        expression.where = where;
        return expression;
    }

    @Production(left = "<set item>", rights = {"<name>", "\0=", "<expression>"})
    public static KeyValue<ValueSqlExpression> createSet(SqlName column, ValueSqlExpression value) {
        return new KeyValue<>(column.getName(), value);
    }

    @Production(left = "<set chain>", rights = {"\0,", "<set item>", "<set chain>"})
    public static LinkedList<KeyValue<ValueSqlExpression>> createSetChain(KeyValue<ValueSqlExpression> set, LinkedList<KeyValue<ValueSqlExpression>> sets) {
        if (sets == null) {
            sets = new LinkedList<>();
        }
        sets.addFirst(set);
        return sets;
    }

    @Override
    protected String createSql(SqlMakeContext context) throws PersistenceException {
        Dialect dialect = context.getDialect();
        PersistenceManager manager = context.getManager();
        StringBuilder setSql = new StringBuilder();
        for (KeyValue<ValueSqlExpression> set : sets) {
            String sql = set.getValue().getValueSqlWithNullParameterAwared(context);
            // "#" is the marker getValueSqlWithNullParameterAwared gives for an optional parameter
            // without argument, so that column is skipped.
            if ("#".equals(sql)) {
                continue;
            }
            if (setSql.length() > 0) {
                setSql.append(",");
            }
            setSql.append(dialect.warpKeyWord(set.getKey(), manager)).append("=").append(sql);
        }
        // Every set was dropped, so there is no statement to run.
        if (setSql.length() == 0) {
            return null;
        }
        // Set only after the set values are rendered, so the change applies to the where clause
        // and not to the set loop above.
        context.setParameterNullable(false);
        String whereSql = where == null ? null : where.getSql(context);
        return dialect.getUpdateSql(dialect.warpKeyWord(table, manager), aliasName == null ? null : dialect.warpKeyWord(aliasName, manager), setSql.toString(), whereSql);
    }

    @Override
    protected String createTempSql(SqlParseContext context) throws PersistenceException {
        Dialect dialect = context.getDialect();
        PersistenceManager manager = context.getManager();
        StringBuilder setSql = new StringBuilder();
        for (KeyValue<ValueSqlExpression> set : sets) {
            String sql = set.getValue().getValueSql(context);
            // A value that may be left out makes the statement depend on the arguments.
            if (sql == null) {
                // Once null, setSql stays null; later set values are still rendered but not
                // appended.
                setSql = null;
            } else if (setSql != null) {
                if (setSql.length() > 0) {
                    setSql.append(",");
                }
                setSql.append(dialect.warpKeyWord(set.getKey(), manager)).append("=").append(sql);
            }
        }
        context.setParameterNullable(false);
        String whereSql = where == null ? null : where.initSql(context);
        // No where clause is fine with a null whereSql. A where clause whose text is null depends
        // on arguments, as does any set value, so the whole statement is deferred to createSql.
        if (setSql == null || where != null && whereSql == null) {
            return null;
        }
        return dialect.getUpdateSql(dialect.warpKeyWord(table, manager), aliasName == null ? null : dialect.warpKeyWord(aliasName, manager), setSql.toString(), whereSql);
    }
}
