package net.galnenia.thunwind.sql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.grammar.Production;
import net.galnenia.thunwind.PersistenceException;

/**
 * A table or a bracketed subquery in a from list, with an optional alias.
 */
public class SqlTable implements SqlSelectable {
    private SqlName name;
    private SqlQueryExpression query;
    private SqlName alias;

    @Production(left = "<join item>", rights = {"<name>", "<table alias>"})
    public static SqlTable create(SqlName name, SqlName alias) {
        SqlTable table = new SqlTable();
        table.name = name;
        table.alias = alias;
        return table;
    }

    /**
     * The subquery keeps its own brackets.
     */
    @Production(left = "<join item>", rights = {"\0(", "<select query>", "\0)", "<table alias>"})
    public static SqlTable createQuery(SelectSqlQueryExpression query, SqlName alias) {
        SqlTable table = new SqlTable();
        table.query = query;
        table.alias = alias;
        return table;
    }

    /**
     * The name columns of this source are qualified with: the alias, or else the table name.
     */
    public String getAliasName() {
        // Null only for a subquery without alias.
        return alias != null ? alias.getName() : name != null ? name.getName() : null;
    }

    @Override
    public String getFromSql(SqlMakeContext context) throws PersistenceException {
        // The factories set exactly one of name and query.
        String sql = name != null ? name.getSql(context) : query.getSql(context);
        return alias == null ? sql : sql + " " + alias.getSql(context);
    }

    @Override
    public String getWhereSql(SqlMakeContext context) {
        // A plain table or subquery adds no condition to the where clause.
        return null;
    }

    @Override
    public String initFromSql(SqlParseContext context) throws PersistenceException {
        String sql = name != null ? name.initSql(context) : query.initSql(context);
        // A subquery whose SQL depends on the arguments leaves the from text to getFromSql at call
        // time; the alias is not rendered then.
        if (sql == null) {
            return null;
        }
        return alias == null ? sql : sql + " " + alias.initSql(context);
    }

    @Override
    public String initWhereSql(SqlParseContext context) {
        return null;
    }

    /**
     * A subquery works out its own links when it is rendered.
     */
    @Override
    public void initLinkParamerters(Map<String, List<Set<String>>> tableToParameter, SqlParseContext context) {
    }
}
