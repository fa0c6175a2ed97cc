/*
 * Builds a join of a left selectable with a right table. Each phase goes to the left side, then
 * the right table, then the on-condition. The right table's own where condition is folded into the
 * on clause, while the join's where is the left side's alone. Both parse-time and build-time SQL
 * are assembled by join, which throws when the dialect lacks join support.
 */
package net.galnenia.thunwind.oql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;

/**
 * "left join table alias on condition" in a from clause: the left item joined with a table.
 */
class OqlJoin extends OqlSelectable {
    private final OqlSelectable left;
    private final String joinType;
    private final OqlTable right;
    private final ValueOqlExpression condition;

    /**
     * @param joinType the join words as written, e.g. "left outer join"
     */
    OqlJoin(OqlSelectable left, String joinType, OqlTable right, ValueOqlExpression condition) {
        this.left = left;
        // Normalises case and spacing, so "LEFT   Outer join" becomes "left outer join".
        this.joinType = joinType.trim().toLowerCase().replaceAll("\\s+", " ");
        this.right = right;
        this.condition = condition;
    }

    @Override
    protected void init(OqlParseContext context, Set<String> aliasSet) throws PersistenceException {
        left.init(context, aliasSet);
        right.init(context, aliasSet);
        condition.init(context);
    }

    @Override
    public void initLinkParameters(Map<OqlTable, Map<String, List<Set<String>>>> tableToParameters, OqlParseContext context) throws PersistenceException {
        left.initLinkParameters(tableToParameters, context);
        right.initLinkParameters(tableToParameters, context);
        condition.initLinkParameters(tableToParameters, context);
    }

    private String join(String leftSql, String rightSql, String rightWhereSql, String conditionSql, OqlParseContext parseContext, OqlMakeContext makeContext) throws PersistenceException {
        // Exactly one context is non-null: createTempFromSql passes parseContext and createFromSql
        // passes makeContext.
        boolean joinSupported = parseContext == null ? makeContext.getDialect().isSupportJoin() : parseContext.getDialect().isSupportJoin();
        if (!joinSupported) {
            throw new PersistenceException("join is not supported by the dialect");
        }
        // The right table's filter is added to the on clause rather than the where clause. This
        // keeps it from removing unmatched left rows in an outer join.
        if (rightWhereSql != null) {
            conditionSql = conditionSql + " and " + rightWhereSql;
        }
        return leftSql + " " + joinType + " " + rightSql + " on " + conditionSql;
    }

    @Override
    protected String createTempFromSql(OqlParseContext context) throws PersistenceException {
        String leftSql = left.initFromSql(context);
        String rightSql = right.initFromSql(context);
        String rightWhereSql = right.initWhereSql(context);
        String conditionSql = condition.initSql(context);
        // If any part has no SQL yet, or the right table has a where condition that cannot be
        // written yet, null is returned and the join is built at make time.
        if (leftSql == null || rightSql == null || conditionSql == null || (rightWhereSql == null && right.containsWhere(context))) {
            return null;
        }
        return join(leftSql, rightSql, rightWhereSql, conditionSql, context, null);
    }

    @Override
    protected String createFromSql(OqlMakeContext context) throws PersistenceException {
        return join(left.getFromSql(context), right.getFromSql(context), right.getWhereSql(context), condition.getSql(context), null, context);
    }

    @Override
    protected String createTempWhereSql(OqlParseContext context) throws PersistenceException {
        // Only the left side's where is used, because the right side's where is already inside the
        // on clause.
        return left.initWhereSql(context);
    }

    @Override
    protected String createWhereSql(OqlMakeContext context) throws PersistenceException {
        return left.getWhereSql(context);
    }
}
