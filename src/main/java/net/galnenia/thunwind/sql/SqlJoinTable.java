package net.galnenia.thunwind.sql;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.grammar.Production;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.dialect.Dialect;

/**
 * A join of the sources before it with one more table: "inner join", "left join", "right join",
 * "full join" (each with "on") or "cross join". A left joined table that the query does not refer
 * to in a call (only under optional parameters without argument, or not at all) is left out. On a
 * dialect without join syntax an inner or cross join becomes "a,b" with the condition in where.
 */
public class SqlJoinTable implements SqlSelectable {
    /**
     * This is set by create once the chain is built, and stays null until then.
     */
    private SqlSelectable left;
    private String join;
    private SqlTable right;
    private ValueSqlExpression on;
    /**
     * This is set by initLinkParamerters. While it is null, the join is never left out.
     */
    private Map<String, List<Set<String>>> linkParameters;

    private SqlJoinTable(String join, SqlTable right, ValueSqlExpression on) {
        this.join = join;
        this.right = right;
        this.on = on;
    }

    /**
     * Joins group from the left: "a join b on x join c on y" is (a join b) join c.
     */
    @Production(left = "<from item>", rights = {"<join item>", "<join chain>"})
    public static SqlSelectable create(SqlTable table, LinkedList<SqlJoinTable> joins) {
        SqlSelectable selectable = table;
        if (joins != null) {
            for (SqlJoinTable join : joins) {
                // For "a join b join c", b gets a as its left side, c gets (a join b), and the
                // join to c is returned.
                join.left = selectable;
                selectable = join;
            }
        }
        return selectable;
    }

    /**
     * The join words as written ("LEFT OUTER JOIN") are kept in the short lower case form.
     */
    @Production(left = "<join chain>", rights = {"<join>", "<join item>", "\0on", "<expression>", "<join chain>"})
    public static LinkedList<SqlJoinTable> createChain(Object join, SqlTable table, ValueSqlExpression on, LinkedList<SqlJoinTable> joins) {
        // For example, "LEFT  OUTER JOIN" becomes "left  outer join", and its first word is
        // "left".
        String type = join.toString().trim().toLowerCase();
        // A bare "join" has no space, so indexOf gives -1, max gives 0, and the type is "", which
        // counts as inner. "full outer join" becomes "full join".
        type = type.substring(0, Math.max(type.indexOf(' '), 0));
        return addFirst(new SqlJoinTable(type.isEmpty() || "inner".equals(type) ? "inner join" : type + " join", table, on), joins);
    }

    @Production(left = "<join chain>", rights = {"\0cross join", "<join item>", "<join chain>"})
    public static LinkedList<SqlJoinTable> createCrossChain(SqlTable table, LinkedList<SqlJoinTable> joins) {
        return addFirst(new SqlJoinTable("cross join", table, null), joins);
    }

    private static LinkedList<SqlJoinTable> addFirst(SqlJoinTable join, LinkedList<SqlJoinTable> joins) {
        if (joins == null) {
            joins = new LinkedList<>();
        }
        // The chain is reduced from its end, so adding in front keeps the written order.
        joins.addFirst(join);
        return joins;
    }

    @Override
    public String getFromSql(SqlMakeContext context) throws PersistenceException {
        String leftSql = left.getFromSql(context);
        // When the table is left out, only the sources before it remain, and its condition is
        // dropped as well.
        if (isLeftOut(context)) {
            return leftSql;
        }
        return toFromSql(leftSql, right.getFromSql(context), on == null ? null : on.getSql(context), context.getDialect());
    }

    @Override
    public String getWhereSql(SqlMakeContext context) throws PersistenceException {
        String leftSql = left.getWhereSql(context);
        // The condition goes into where only on a dialect without join syntax, and never for a
        // cross join, which has no condition.
        if (on == null || context.getDialect().isSupportJoin() || isLeftOut(context)) {
            return leftSql;
        }
        return toWhereSql(leftSql, on.getSql(context));
    }

    @Override
    public String initFromSql(SqlParseContext context) throws PersistenceException {
        String leftSql = left.initFromSql(context);
        String rightSql = right.initFromSql(context);
        String onSql = on == null ? null : on.initSql(context);
        Boolean leftOut = isLeftOut();
        // When the left side or the left-out decision depends on the arguments, the result does
        // too. A table known to be left out still needs only the left side.
        if (leftSql == null || leftOut == null) {
            return null;
        }
        if (leftOut) {
            return leftSql;
        }
        // Because && binds tighter, this reads: the right side is unknown, or a condition exists
        // and is unknown.
        if (rightSql == null || on != null && onSql == null) {
            return null;
        }
        return toFromSql(leftSql, rightSql, onSql, context.getDialect());
    }

    @Override
    public String initWhereSql(SqlParseContext context) throws PersistenceException {
        String leftSql = left.initWhereSql(context);
        // Both a left-out table (true) and an undecided one (null) add nothing here; only a table
        // known to be kept (false) adds its condition.
        if (on == null || context.getDialect().isSupportJoin() || !Boolean.FALSE.equals(isLeftOut())) {
            return leftSql;
        }
        return toWhereSql(leftSql, on.initSql(context));
    }

    /**
     * The tables this join's condition refers to (other than the joined one) are kept whenever
     * the join is, so they count as unconditional references for the sources before it.
     */
    @Override
    public void initLinkParamerters(Map<String, List<Set<String>>> tableToParameter, SqlParseContext context) {
        // The map kept here is the caller's map, taken before this join's condition adds its
        // tables.
        linkParameters = tableToParameter;
        if (on != null) {
            Map<String, List<Set<String>>> onTables = new HashMap<>();
            on.initLinkParameters(onTables, context);
            // The map is copied, so the caller's map keeps its entries, and the extra keys reach
            // only the sources before this join.
            tableToParameter = new HashMap<>(tableToParameter);
            for (String table : onTables.keySet()) {
                // The joined table's own names do not keep it, and the "" key is skipped. A null
                // key (an unqualified name) is added as unconditional.
                if (!"".equals(table) && !equalsName(table, right.getAliasName())) {
                    tableToParameter.put(table, null);
                }
            }
        }
        left.initLinkParamerters(tableToParameter, context);
    }

    private String toFromSql(String leftSql, String rightSql, String onSql, Dialect dialect) throws PersistenceException {
        if (!dialect.isSupportJoin()) {
            // Only inner and cross joins can become "a,b", with the condition moved to where by
            // getWhereSql. Left, right and full joins fail here.
            if ("inner join".equals(join) || "cross join".equals(join)) {
                return leftSql + "," + rightSql;
            }
            throw new PersistenceException(join + " is not supported by the dialect " + dialect.getName());
        }
        if (onSql == null) {
            return leftSql + " " + join + " " + rightSql;
        }
        // A condition folded to a constant is written so every database takes it.
        if ("true".equals(onSql) || "#".equals(onSql)) {
            // A condition that is uncertain as a whole ("#") is dropped, just like one that is
            // true.
            onSql = "1=1";
        } else if ("false".equals(onSql)) {
            onSql = "1<>1";
        }
        return leftSql + " " + join + " " + rightSql + " on " + onSql;
    }

    private String toWhereSql(String leftSql, String onSql) {
        // A true or uncertain condition adds nothing to where.
        if ("true".equals(onSql) || "#".equals(onSql)) {
            return leftSql;
        }
        if (on instanceof SqlOperationExpression && "or".equals(((SqlOperationExpression) on).getOperator())) {
            // An "or" is bracketed because it is joined with "and": "x and (p or q)".
            onSql = "(" + onSql + ")";
        }
        // A null left side means there is no condition yet.
        return leftSql == null ? onSql : leftSql + " and " + onSql;
    }

    /**
     * Whether the call leaves out this left joined table: it does when neither the table nor an
     * unqualified name is referred to under parameters that have arguments.
     */
    private boolean isLeftOut(SqlMakeContext context) {
        if (linkParameters == null || !"left join".equals(join)) {
            return false;
        }
        for (Map.Entry<String, List<Set<String>>> entry : linkParameters.entrySet()) {
            // A null key is an unqualified name that may belong to this table, so it counts as a
            // reference.
            if (entry.getKey() == null || equalsName(entry.getKey(), right.getAliasName())) {
                // A null value is an unconditional reference. Otherwise, the reference holds when
                // some parameter set has all its arguments.
                if (entry.getValue() == null || context.hasParameter(entry.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Like isLeftOut(SqlMakeContext) at parse time; null when it depends on the arguments.
     */
    private Boolean isLeftOut() {
        if (linkParameters == null || !"left join".equals(join)) {
            return false;
        }
        // A Boolean so the loop can end undecided: one conditional reference gives null, and one
        // unconditional reference gives false.
        Boolean leftOut = true;
        for (Map.Entry<String, List<Set<String>>> entry : linkParameters.entrySet()) {
            if (entry.getKey() == null || equalsName(entry.getKey(), right.getAliasName())) {
                if (entry.getValue() == null) {
                    return false;
                }
                leftOut = null;
            }
        }
        return leftOut;
    }

    /**
     * Names of the database are compared without case.
     */
    private static boolean equalsName(String name1, String name2) {
        // A null first name never matches, and a null second name gives false through
        // equalsIgnoreCase.
        return name1 != null && name1.equalsIgnoreCase(name2);
    }
}
