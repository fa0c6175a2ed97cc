/*
 * Represents one operator node of an OQL expression tree, with a left and a right operand; prefix
 * operators such as "not" leave the left operand null. init initialises the operands and then asks
 * the operator's generator in OqlOperatorList for the result type. SQL text, constness and
 * constant values are also delegated to that generator, looked up by the lower-cased operator.
 * getAvailable folds the tree against a make context, where empty placeholder arguments become
 * UNCERTAIN. initFullTextSearchExpression and getFullTextJoinQuery choose which subtree can be
 * answered by a full-text index, and createFullTextQuery turns that subtree into QueryExpression
 * objects.
 */
package net.galnenia.thunwind.oql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.QueryParseException;
import net.galnenia.thunwind.fulltext.EqualQuery;
import net.galnenia.thunwind.fulltext.NotNullQuery;
import net.galnenia.thunwind.fulltext.NullQuery;
import net.galnenia.thunwind.fulltext.OperationQuery;
import net.galnenia.thunwind.fulltext.QueryExpression;
import net.galnenia.thunwind.fulltext.QueryOperator;
import net.galnenia.thunwind.fulltext.RangQuery;
import net.galnenia.thunwind.fulltext.SetQuery;
import net.galnenia.thunwind.fulltext.WildcardWordQuery;
import net.galnenia.thunwind.oql.operator.OqlOperatorList;

public class OqlOperationExpression extends ValueOqlExpression {

    /**
     * Left operand; null for a prefix operator, which init, isRequireBracket and
     * getFullTextJoinQuery all allow for.
     */
    private ValueOqlExpression expression1;
    /**
     * Right operand; init dereferences it without a check, so it must be set before init runs.
     */
    private ValueOqlExpression expression2;
    private String operator;
    /**
     * Result type set only by init and null before it; isCompareOperation tests it against
     * boolean.class.
     */
    private Class type;

    /**
     * Leaves every field null; the package-private setters fill in the operands afterwards.
     */
    public OqlOperationExpression() {
    }

    public OqlOperationExpression(final ValueOqlExpression expression1, final ValueOqlExpression expression2,
            final String operator) {
        this.expression1 = expression1;
        this.expression2 = expression2;
        this.operator = operator;
    }

    public ValueOqlExpression getExpression1() {
        return expression1;
    }

    void setExpression1(final ValueOqlExpression expression1) {
        this.expression1 = expression1;
    }

    public ValueOqlExpression getExpression2() {
        return expression2;
    }

    void setExpression2(final ValueOqlExpression expression2) {
        this.expression2 = expression2;
    }

    public String getOperator() {
        return operator;
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    @Override
    public String createSql(final OqlMakeContext context) throws PersistenceException {
        // Only the generator lookups lower-case the operator; the string comparisons in the other
        // methods use it as stored.
        return OqlOperatorList.INSTANCE.getGenerator(operator.toLowerCase()).generateSql(this, context);
    }

    @Override
    protected String createTempSql(final OqlParseContext context) throws PersistenceException {
        // Same generator path as createSql, but with the parse-time context overload.
        return OqlOperatorList.INSTANCE.getGenerator(operator.toLowerCase()).generateSql(this, context);
    }

    public boolean isRequireBracket(final ValueOqlExpression expression, final int index) {
        return isRequireBracket(expression, operator, index);
    }

    /**
     * Decides whether a child printed at position index (0 left, 1 right) of operator needs
     * brackets. Lists never do; any expression kind not handled below always does. For an operator
     * child the levels are compared: on the left it needs brackets only when its level is strictly
     * higher, on the right also when the levels are equal. For example, a child with the same
     * level as its parent is bare on the left and bracketed on the right.
     */
    public static boolean isRequireBracket(final ValueOqlExpression expression, final String operator, final int index) {
        if (expression instanceof OqlExpressionList) {
            return false;
        } else if (expression instanceof SimpleOqlExpression) {
            // A simple expression is bracketed only as the right operand of "in", and a
            // placeholder is not bracketed even there.
            return index == 1 && "in".equals(operator) && !(expression instanceof OqlPlaceHolder);
        } else if (expression instanceof OqlOperationExpression) {
            ValueOqlExpression expression2 = ((OqlOperationExpression) expression).getExpression2();
            // A child whose right side is a predicate wrapping a placeholder or a list is always
            // bracketed, whatever the levels.
            if (expression2 instanceof OqlPredicateOperationExpression) {
                expression2 = ((OqlPredicateOperationExpression) expression2).getExpression();
                if (expression2 instanceof OqlPlaceHolder || expression2 instanceof OqlExpressionList) {
                    return true;
                }
            }
            // A prefix child (left operand null) in the right position is never bracketed.
            return (index != 1 || ((OqlOperationExpression) expression).getExpression1() != null) && (index == 0 ?
                    OqlOperatorList.INSTANCE.getLevel(((OqlOperationExpression) expression).operator) > OqlOperatorList.INSTANCE.getLevel(operator) :
                    OqlOperatorList.INSTANCE.getLevel(((OqlOperationExpression) expression).operator) >= OqlOperatorList.INSTANCE.getLevel(operator));
        }
        return true;
    }

    /**
     * Folds this node against the context into one of the OqlConst markers, a child, or this node.
     * All tests use identity against the OqlConst singletons. An and, or or not that is not
     * decided by its TRUE/FALSE operands falls through to the shared NULL/UNCERTAIN handling
     * below.
     */
    public ValueOqlExpression getAvailable(final OqlMakeContext context) {
        if ("not".equals(operator)) {
            OqlExpression expression2 = getAvailable(this.expression2, context);
            if (expression2 == OqlConst.TRUE) {
                return OqlConst.FALSE;
            } else if (expression2 == OqlConst.FALSE) {
                return OqlConst.TRUE;
            }
        } else if ("and".equals(operator)) {
            // The left side is folded first; FALSE ends the and without folding the right side.
            ValueOqlExpression expression1 = getAvailable(this.expression1, context);
            if (expression1 == OqlConst.FALSE) {
                return OqlConst.FALSE;
            }
            ValueOqlExpression expression2 = getAvailable(this.expression2, context);
            if (expression2 == OqlConst.FALSE) {
                return OqlConst.FALSE;
            }
            // A TRUE side makes the and equal to the other folded side, so the result can be a
            // child rather than this node. For example, "a and TRUE" returns the folded a.
            if (expression1 == OqlConst.TRUE) {
                return expression2;
            } else if (expression2 == OqlConst.TRUE) {
                return expression1;
            }
        } else if ("or".equals(operator)) {
            ValueOqlExpression expression1 = getAvailable(this.expression1, context);
            // A TRUE left operand decides the result before the right operand is folded.
            if (expression1 == OqlConst.TRUE) {
                return OqlConst.TRUE;
            }
            ValueOqlExpression expression2 = getAvailable(this.expression2, context);
            if (expression2 == OqlConst.TRUE) {
                return OqlConst.TRUE;
            }
            if (expression1 == OqlConst.FALSE) {
                return expression2;
            } else if (expression2 == OqlConst.FALSE) {
                return expression1;
            }
        }
        // For a prefix operator the left operand is null and folds to null, so only the right
        // operand can trigger the cases below.
        OqlExpression expression1 = getAvailable(this.expression1, context);
        if (expression1 == OqlConst.NULL) {
            // A NULL operand makes a comparison FALSE; for other operators NULL propagates upward.
            return isCompareOperation() ? OqlConst.FALSE : OqlConst.NULL;
        } else if (expression1 == OqlConst.UNCERTAIN && !"is".equals(operator)) {
            return isCompareOperation() ? OqlConst.TRUE : OqlConst.UNCERTAIN;
        }
        if (!"is".equals(operator)) {
            OqlExpression expression2 = getAvailable(this.expression2, context);
            if (expression2 == OqlConst.NULL) {
                return isCompareOperation() ? OqlConst.FALSE : OqlConst.NULL;
            } else if (expression2 == OqlConst.UNCERTAIN) {
                return isCompareOperation() ? OqlConst.TRUE : OqlConst.UNCERTAIN;
            }
        } else if (expression1 == OqlConst.NULL || expression1 == OqlConst.UNCERTAIN) {
            return this.expression2 == OqlConst.NULL ? OqlConst.TRUE : OqlConst.FALSE;
        }
        // No fold applied, so the node is kept as is; children that folded to other expressions
        // are not substituted into it.
        return this;
    }

    /**
     * Recurses into operator nodes, turns a placeholder with an empty argument into UNCERTAIN, and
     * returns anything else unchanged, including null.
     */
    public static ValueOqlExpression getAvailable(final ValueOqlExpression expression, final OqlMakeContext context) {
        return expression instanceof OqlOperationExpression ? ((OqlOperationExpression) expression).getAvailable(context) :
                (expression instanceof OqlPlaceHolder && ((OqlPlaceHolder) expression).isArgEmpty(context)) ? OqlConst.UNCERTAIN : expression;
    }

    /**
     * True for boolean-typed operators other than the logical ones and "is", such as = or like. It
     * is false before init sets the type.
     */
    public boolean isCompareOperation() {
        return type == boolean.class && !"not".equals(operator) && !"and".equals(operator) && !"or".equals(operator)
                && !"is".equals(operator);
    }

    @Override
    public void init(final OqlParseContext context) throws PersistenceException {
        if (expression1 != null) {
            expression1.init(context);
        }
        expression2.init(context);

        try {
            // The generator both validates the operands and returns the result type.
            this.type = OqlOperatorList.INSTANCE.getGenerator(operator.toLowerCase()).init(this, context);
        } catch (QueryParseException ex) {
            // Parse errors keep their own position; other persistence errors are rethrown as parse
            // errors at this node's row and column.
            throw ex;
        } catch (PersistenceException ex) {
            throw new QueryParseException(ex.getMessage(), row, column);
        }
    }

    /**
     * Fills a map of table to property to lists of parameter sets. The null table key with
     * property "" holds unqualified parameters. A prefix operator passes the map straight through,
     * and both sides of an and write into the same map. For any other operator each side is
     * collected separately. Each side's unqualified parameters are then added to every property of
     * the other side, and both results are merged into the target.
     */
    @Override
    public void initLinkParameters(final Map<OqlTable, Map<String, List<Set<String>>>> tableToParameters,
            final OqlParseContext context)
            throws PersistenceException {
        if (expression1 == null) {
            expression2.initLinkParameters(tableToParameters, context);
        } else if ("and".equals(operator)) {
            expression1.initLinkParameters(tableToParameters, context);
            expression2.initLinkParameters(tableToParameters, context);
        } else {
            Map<OqlTable, Map<String, List<Set<String>>>> tableToParameters1 = new HashMap<>();
            expression1.initLinkParameters(tableToParameters1, context);
            Map<OqlTable, Map<String, List<Set<String>>>> tableToParameters2 = new HashMap<>();
            expression2.initLinkParameters(tableToParameters2, context);
            Map<String, List<Set<String>>> map = tableToParameters2.get(null);
            if (map != null) {
                mergeLinkParameters(tableToParameters1, map.get(""));
            }
            map = tableToParameters1.get(null);
            if (map != null) {
                mergeLinkParameters(tableToParameters2, map.get(""));
            }
            mergeLinkParameters(tableToParameters, tableToParameters1);
            mergeLinkParameters(tableToParameters, tableToParameters2);
            // This removes the null-table entry from the whole target map, including anything that
            // was already there before this call.
            if (!tableToParameters1.containsKey(null) && tableToParameters2.containsKey(null)) {
            	// unqualified parameters found only on the right side are not kept
            	tableToParameters.remove(null);
            }
        }
    }

    /**
     * Adds only the first set of source to every set of every property in target. A property
     * mapped to null gets a new list holding a copy of that set. When source is non-null, it must
     * hold at least one set.
     */
    private void mergeLinkParameters(final Map<OqlTable, Map<String, List<Set<String>>>> target,
            final List<Set<String>> source) {
        if (source != null) {
            Set<String> parameterSet0 = source.get(0);
            for (Map<String, List<Set<String>>> linkParameters : target.values()) {
                for (Entry<String, List<Set<String>>> entry : linkParameters.entrySet()) {
                    List<Set<String>> parameters = entry.getValue();
                    if (parameters == null) {
                        parameters = new ArrayList<>();
                        parameters.add(new HashSet<>(parameterSet0));
                        entry.setValue(parameters);
                    } else {
                        for (Set<String> parameterSet : parameters) {
                            parameterSet.addAll(parameterSet0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges property lists table by table. A property already mapped to null in target stays
     * null, and a null in source sets the property to null. Otherwise the lists are united, and
     * sets equal to ones already present are skipped.
     */
    private void mergeLinkParameters(final Map<OqlTable, Map<String, List<Set<String>>>> target,
            final Map<OqlTable, Map<String, List<Set<String>>>> source) {
        for (Entry<OqlTable, Map<String, List<Set<String>>>> entry : source.entrySet()) {
            OqlTable table = entry.getKey();
            Map<String, List<Set<String>>> linkParameters = target.get(table);
            if (linkParameters == null) {
                target.put(table, linkParameters = new HashMap<>());
            }
            for (Entry<String, List<Set<String>>> entry1 : entry.getValue().entrySet()) {
                String property = entry1.getKey();
                List<Set<String>> parameters = linkParameters.get(property);
                if (parameters == null && linkParameters.containsKey(property)) {
                    continue;
                }
                List<Set<String>> parameters0 = entry1.getValue();
                if (parameters0 == null) {
                    linkParameters.put(property, null);
                } else if (parameters == null) {
                    // Copies the list but not the sets it holds, so later additions to those sets
                    // show in both maps.
                    linkParameters.put(property, new ArrayList<>(parameters0));
                } else {
                    for (Set<String> parameterSet : parameters0) {
                        if (!parameters.contains(parameterSet)) {
                            parameters.add(parameterSet);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the part of this condition that can be checked against the full-text index: this
     * node when all of it qualifies, a reduced node, or null. For and, an unusable side may be
     * dropped, since that only loosens the condition. An or with an unusable side gets no special
     * case and falls to the final constness test.
     */
    @Override
    public ValueOqlExpression getFullTextJoinQuery(final OqlFullTextSearchExpression fullTextSearchExpression) {
        if ("and".equals(operator) || "or".equals(operator) || "not".equals(operator)) {
            if (expression1 == null) {// not op
                ValueOqlExpression fullTextJoinQuery = expression2.getFullTextJoinQuery(fullTextSearchExpression);
                // Identity with the child means nothing was reduced, so this node is reused
                // instead of a copy.
                if (fullTextJoinQuery == expression2) {
                    return this;
                } else if (fullTextJoinQuery != null) {
                    return new OqlOperationExpression(null, fullTextJoinQuery, operator);
                }
            } else if (expression2 == null) {
                ValueOqlExpression fullTextJoinQuery = expression1.getFullTextJoinQuery(fullTextSearchExpression);
                if (fullTextJoinQuery == expression1) {
                    return this;
                } else if (fullTextJoinQuery != null) {
                    return new OqlOperationExpression(fullTextJoinQuery, null, operator);
                }
            } else {// other op
                ValueOqlExpression fullTextJoinQuery1 = expression1.getFullTextJoinQuery(fullTextSearchExpression);
                ValueOqlExpression fullTextJoinQuery2 = expression2.getFullTextJoinQuery(fullTextSearchExpression);
                if (fullTextJoinQuery1 != null && fullTextJoinQuery2 != null) {
                    if (fullTextJoinQuery1 == expression1 && fullTextJoinQuery2 == expression2) {
                        return this;
                    }
                    return new OqlOperationExpression(fullTextJoinQuery1, fullTextJoinQuery2, operator);
                } else if ("and".equals(operator)) {
                    if (fullTextJoinQuery1 == null) {
                        return fullTextJoinQuery2;
                    }
                    return fullTextJoinQuery1;
                }
            }
        } else if ((">".equals(operator) || ">=".equals(operator) || "<".equals(operator) || "<=".equals(operator)
                || "=".equals(operator) || "<>".equals(operator))) {
            // A comparison qualifies when a constant faces an OqlName that itself qualifies, in
            // either order.
            if (expression1.isConst()) {
                if (expression2 instanceof OqlName
                        && expression2.getFullTextJoinQuery(fullTextSearchExpression) != null) {
                    return this;
                }
            } else if (expression2.isConst() && expression1 instanceof OqlName
                    && expression1.getFullTextJoinQuery(fullTextSearchExpression) != null) {
                return this;
            }
        } else if (("like".equals(operator) || "not like".equals(operator)
                || "in".equals(operator) || "not in".equals(operator))) {
            // For like and in, the name must be the left operand and the pattern or set a
            // constant.
            if (expression2.isConst() && expression1 instanceof OqlName
                    && expression1.getFullTextJoinQuery(fullTextSearchExpression) != null) {
                return this;
            }
        } else if ("is".equals(operator) && (expression2 == OqlConst.NULL || expression2 == OqlConst.NOTNULL)
                && expression1 instanceof OqlName
                && expression1.getFullTextJoinQuery(fullTextSearchExpression) != null) {
            return this;
        }
        // Constant subtrees are kept because the index can evaluate them; anything else is
        // excluded.
        return isConst() ? this : null;
    }

    /**
     * Builds the operands' search expressions first and may combine them. For and/or with search
     * expressions on the same parent chain whose queries are exactly the operands, this node
     * becomes the query of the left one and the right one's query is cleared. An and whose
     * operands were reduced instead gets a new and of both queries. The returned object is the
     * operand's own search expression, changed in place; null means none applies.
     */
    @Override
    public OqlFullTextSearchExpression initFullTextSearchExpression() {
        OqlFullTextSearchExpression fullTextSearchExpression1 = null;
        if (expression1 != null) {
            fullTextSearchExpression1 = expression1.initFullTextSearchExpression();
        }
        OqlFullTextSearchExpression fullTextSearchExpression2 = null;
        if (expression2 != null) {
            fullTextSearchExpression2 = expression2.initFullTextSearchExpression();
        }
        if ("and".equals(operator) || "or".equals(operator)) {
            if (fullTextSearchExpression1 != null && fullTextSearchExpression2 != null) {
                String parentChain1 = fullTextSearchExpression1.getParentChain();
                String parentChain2 = fullTextSearchExpression2.getParentChain();
                // Search expressions on different parent chains are never merged, and an or in
                // that case yields null.
                if (parentChain1.equals(parentChain2)) {
                    if (fullTextSearchExpression1.getFullTextQueryExpression() == expression1
                            && fullTextSearchExpression2.getFullTextQueryExpression() == expression2) {
                        fullTextSearchExpression1.setFullTextQueryExpression(this);
                        fullTextSearchExpression2.setFullTextQueryExpression(null);
                        return fullTextSearchExpression1;
                    } else if ("and".equals(operator)) {
                        fullTextSearchExpression1
                                .setFullTextQueryExpression(new OqlOperationExpression(fullTextSearchExpression1.getFullTextQueryExpression(), fullTextSearchExpression2.getFullTextQueryExpression(), "and"));
                        return fullTextSearchExpression1;
                    }
                }
            } else if ("and".equals(operator)) {
                // Only one side produced a search expression; for and, the other side is tested
                // with getFullTextJoinQuery and anded in if usable.
                OqlFullTextSearchExpression fullTextSearchExpression = null;
                ValueOqlExpression expression = null;
                ValueOqlExpression expression0 = null;
                if (fullTextSearchExpression1 != null) {
                    fullTextSearchExpression = fullTextSearchExpression1;
                    expression = expression2;
                    expression0 = expression1;
                } else if (fullTextSearchExpression2 != null) {
                    fullTextSearchExpression = fullTextSearchExpression2;
                    expression = expression1;
                    expression0 = expression2;
                }
                if (fullTextSearchExpression != null) {
                    ValueOqlExpression fullTextJoinQuery = expression
                            .getFullTextJoinQuery(fullTextSearchExpression);
                    if (fullTextJoinQuery != null) {
                        // Nothing was reduced on either side, so this whole node becomes the
                        // query.
                        if (fullTextSearchExpression.getFullTextQueryExpression() == expression0
                                && fullTextJoinQuery == expression) {
                            fullTextSearchExpression.setFullTextQueryExpression(this);
                        } else {
                            fullTextSearchExpression
                                    .setFullTextQueryExpression(new OqlOperationExpression(fullTextSearchExpression.getFullTextQueryExpression(), fullTextJoinQuery, "and"));
                        }
                    }
                    // Returned even when the other side adds nothing, since dropping a conjunct
                    // only widens the match.
                    return fullTextSearchExpression;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isConst() {
        return OqlOperatorList.INSTANCE.getGenerator(operator.toLowerCase()).isConst(this);
    }

    @Override
    public Serializable getConstValue(final OqlMakeContext context) throws PersistenceException {
        return OqlOperatorList.INSTANCE.getGenerator(operator.toLowerCase()).getConstValue(this, context);
    }

    /**
     * Translates this node into a full-text QueryExpression, folding the TRUE and FALSE singletons
     * for and, or and not. A null constant in a comparison, like or in gives TRUE, so that
     * condition stops filtering. Any case not matched returns null.
     */
    @Override
    public QueryExpression createFullTextQuery(final OqlMakeContext context) throws PersistenceException {
        // A local copy lets a mirrored comparison change the operator without touching the node's
        // field.
        String operator = this.operator;
        if ("and".equals(operator)) {
            QueryExpression query1 = expression1.createFullTextQuery(context);
            QueryExpression query2 = expression2.createFullTextQuery(context);
            if (query1 == QueryExpression.TRUE) {
                return query2;
            } else if (query2 == QueryExpression.TRUE) {
                return query1;
            } else if (query1 == QueryExpression.FALSE || query2 == QueryExpression.FALSE) {
                return QueryExpression.FALSE;
            }
            return new OperationQuery(query1, query2, QueryOperator.and);
        } else if ("or".equals(operator)) {
            QueryExpression query1 = expression1.createFullTextQuery(context);
            QueryExpression query2 = expression2.createFullTextQuery(context);
            if (query1 == QueryExpression.FALSE) {
                return query2;
            } else if (query2 == QueryExpression.FALSE) {
                return query1;
            } else if (query1 == QueryExpression.TRUE || query2 == QueryExpression.TRUE) {
                return QueryExpression.TRUE;
            }
            return new OperationQuery(query1, query2, QueryOperator.or);
        } else if ("not".equals(operator)) {
            QueryExpression query = expression2.createFullTextQuery(context);
            if (query == QueryExpression.FALSE) {
                return QueryExpression.TRUE;
            } else if (query == QueryExpression.TRUE) {
                return QueryExpression.FALSE;
            }
            return query.not();
        } else if ((">".equals(operator) || ">=".equals(operator) || "<".equals(operator) || "<=".equals(operator)
                || "=".equals(operator) || "<>".equals(operator))) {
            OqlName oqlName;
            Serializable value;
            // When the left operand is not an OqlName, the right one must be, or the cast fails.
            if (expression1 instanceof OqlName) {
                oqlName = (OqlName) expression1;
                value = expression2.getConstValue(context);
                if (value == null) {// null compare
                    return QueryExpression.TRUE;
                }
            } else {
                oqlName = (OqlName) expression2;
                value = expression1.getConstValue(context);
                if (value == null) {// null compare
                    return QueryExpression.TRUE;
                }
                // operands are swapped, so the comparison is mirrored
                switch (operator) {
                case ">":
                    operator = "<";
                    break;
                case ">=":
                    operator = "<=";
                    break;
                case "<":
                    operator = ">";
                    break;
                case "<=":
                    operator = ">=";
                    break;
                }
            }

            Class<?> type = oqlName.getType();
            String memberChain = oqlName.getMemberChain();
            // The field is the last segment of the member chain: "a.b.price" gives "price". A dot
            // at position 0 is ignored, so ".x" stays ".x".
            int index = memberChain.lastIndexOf('.');
            String field;
            if (index > 0) {
                field = memberChain.substring(index + 1);
            } else {
                field = memberChain;
            }
            if ("=".equals(operator)) {
                return new EqualQuery(field, type, value);
            } else if ("<>".equals(operator)) {
                return new EqualQuery(field, type, value).not();
            }

            // Each range sets only one bound; the other stays unset, so the range is open on that
            // side.
            RangQuery query = new RangQuery();
            query.setField(field);
            query.setType(type);
            switch (operator) {
            case ">":
                query.setMin(value);
                query.setIncludeMin(false);
                break;
            case ">=":
                query.setMin(value);
                query.setIncludeMin(true);
                break;
            case "<":
                query.setMax(value);
                query.setIncludeMax(false);
                break;
            case "<=":
                query.setMax(value);
                query.setIncludeMax(true);
                break;
            }
            return query;
        } else if (("like".equals(operator) || "not like".equals(operator)
                || "in".equals(operator) || "not in".equals(operator))) {
            OqlName oqlName = (OqlName) expression1;
            Serializable value = expression2.getConstValue(context);
            if (value == null) {// NULL compare
                return QueryExpression.TRUE;
            }

            Class<?> type = oqlName.getType();
            String memberChain = oqlName.getMemberChain();
            int index = memberChain.lastIndexOf('.');
            String field;
            if (index > 0) {
                field = memberChain.substring(index + 1);
            } else {
                field = memberChain;
            }
            switch (operator) {
            case "like":
                return new WildcardWordQuery(field, DataConvert.toString(value));
            case "not like":
                return new WildcardWordQuery(field, DataConvert.toString(value)).not();
            case "in":
                // The constant is turned into a collection of set members.
                return new SetQuery(field, type, CollectionUtils.getCollection(value));
            case "not in":
                return new SetQuery(field, type, CollectionUtils.getCollection(value)).not();
            }
        } else if ("is".equals(operator)) {
            OqlName oqlName = (OqlName) expression1;
            Class<?> type = oqlName.getType();
            String memberChain = oqlName.getMemberChain();
            int index = memberChain.lastIndexOf('.');
            String field;
            if (index > 0) {
                field = memberChain.substring(index + 1);
            } else {
                field = memberChain;
            }
            // Only the NULL and NOTNULL markers are translated; any other right operand falls
            // through to null.
            if (expression2 == OqlConst.NULL) {
                return new NullQuery(field, type);
            } else if (expression2 == OqlConst.NOTNULL) {
                return new NotNullQuery(field, type);
            }
        }
        return null;
    }
}
