/*
 * Models one SQL operator node, unary when the left operand is null and binary otherwise, and
 * renders it as SQL text. createSql renders the left side first so that "and"/"or" can stop early,
 * folds the literal results "true", "false", "null" and "#", expands an all/any predicate over a
 * placeholder argument, and adds brackets by operator level through isRequireBracket.
 * createTempSql builds a draft string from initSql and returns null as soon as any part cannot be
 * rendered. getAvailable applies the same folding to expression objects, using the SqlConst
 * constants. initLinkParameters gathers parameter sets per table; for operators other than "and"
 * it also merges the parameters of the two sides.
 */
package net.galnenia.thunwind.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.util.Predicate;

/**
 * @see SqlOperatorList
 */
public class SqlOperationExpression extends ValueSqlExpression {

    /**
     * Left operand; null makes this a unary operation such as "not" or unary minus, and the single
     * operand is then expression2.
     */
    private ValueSqlExpression expression1;
    private ValueSqlExpression expression2;
    private String operator;
    /**
     * Result type of the operation; isCompareOperation counts a boolean result as a comparison
     * unless the operator is logical or "is".
     */
    private Class type;

    public SqlOperationExpression(ValueSqlExpression expression1, ValueSqlExpression expression2, String operator, Class type) throws GrammarException {
        // An "is" node accepts only SqlConst.NULL or SqlConst.NOTNULL as its right side;
        // SqlOperatorList builds "is not null" as an "is" node with NOTNULL.
        if ("is".equals(operator) && expression2 != SqlConst.NULL && expression2 != SqlConst.NOTNULL) {
            throw new GrammarException("missing null", expression2.getRow(), expression2.getColumn());
        }
        this.expression1 = expression1;
        this.expression2 = expression2;
        this.operator = operator;
        this.type = type;
    }

    public ValueSqlExpression getExpression1() {
        return expression1;
    }

    public ValueSqlExpression getExpression2() {
        return expression2;
    }

    public String getOperator() {
        return operator;
    }

    @Override
    public Class getType() {
        return type;
    }

    @Override
    public String createSql(SqlMakeContext context) throws PersistenceException {
        String operator = this.operator;
        // Word operators are padded with spaces, while symbols are joined directly: "a and b" but
        // "a=b".
        if (Character.isLetter(operator.charAt(0))) {
            operator = " " + operator + " ";
        }
        if (expression1 == null) {
            ValueSqlExpression expression2 = getAvailable(this.expression2, context);
            String sql = expression2.getSql(context);
            // Folds "not": "not false" gives true, "not true" gives false, "not null" gives false,
            // and "not #" gives true.
            if ("not".equals(this.operator)) {
                if ("false".equals(sql)) {
                    return "true";
                } else if ("true".equals(sql)) {
                    return "false";
                } else if ("null".equals(sql)) {
                    return "false";
                } else if ("#".equals(sql)) {
                    return "true";
                }
            } else {
                // Any other unary operator applied to "#" stays "#".
                if ("#".equals(sql)) {
                    return "#";
                }
            }
            StringBuilder buffer = new StringBuilder(operator);
            // Example: for "not (a and b)", "and" has level 520 and "not" has 515; 520 >= 515, so
            // the operand is bracketed.
            boolean bracket = isRequireBracket(expression2, 1);
            if (bracket) buffer.append("(");
            buffer.append(sql);
            if (bracket) buffer.append(")");
            return buffer.toString();
        }
        ValueSqlExpression expression1 = getAvailable(this.expression1, context);
        String sql1 = expression1.getSql(context);
        // Short-circuit on the left side alone: "false and x" gives false, and "true or x" or "#
        // or x" gives true, without rendering the right side.
        if ("and".equals(this.operator)) {
            if ("false".equals(sql1)) {
                return "false";
            }
        } else if ("or".equals(this.operator)) {
            if ("true".equals(sql1) || "#".equals(sql1)) {
                return "true";
            }
        } else {
            // A null or "#" left operand decides the result of a comparison (false or true) or of
            // other operators ("null" or "#"). "is" is left out because "x is null" must still be
            // compared.
            if ("null".equals(sql1)) {
                if (!"is".equals(this.operator)) {
                    return isCompareOperation() ? "false" : "null";
                }
            } else if ("#".equals(sql1)) {
                if (!"is".equals(this.operator)) {
                    return isCompareOperation() ? "true" : "#";
                }
            }
        }
        ValueSqlExpression expression2;
        // A right side of the form all/any over a placeholder is shaped by the actual argument
        // value and is not folded first.
        if (this.expression2 instanceof SqlPredicateOperationExpression) {
            ValueSqlExpression expression3 = ((SqlPredicateOperationExpression) this.expression2).getExpression();
            if (expression3 instanceof SqlPlaceHolder) {
                String argName = ((SqlPlaceHolder) expression3).getName();
                Object value = context.getArg(argName);
                String sql2 = expression3.getSql(context);
                // A null argument drops the whole condition to "true".
                if (value == null) {
                    return "true";
                }
                Iterator iterator = CollectionUtils.getIterator(value);
                Predicate predicate = ((SqlPredicateOperationExpression) this.expression2).getPredicate();
                // An empty collection is vacuously true for all and false for any.
                if (iterator != null && !iterator.hasNext()) {
                    if (predicate == Predicate.all) {
                        return "true";
                    } else {
                        return "false";
                    }
                }
                // The dialect writes the predicate natively. The argument's SQL is wrapped in
                // brackets only when no iterator was obtained for the value.
                if (context.getDialect().isSupportPredicate(this.operator, 1)) {
                    StringBuilder buffer = new StringBuilder();
                    boolean bracket = isRequireBracket(expression1, 0);
                    if (bracket) buffer.append("(");
                    buffer.append(sql1);
                    if (bracket) buffer.append(")");
                    buffer.append(operator).append(predicate);
                    if (iterator == null) buffer.append("(");
                    buffer.append(sql2);
                    if (iterator == null) buffer.append(")");
                    return buffer.toString();
                } else {
                    if (iterator != null) {
                        // the dialect lacks the predicate: one comparison per non-null element, joined by and/or
                        if (isRequireBracket(expression1, 0)) {
                            sql1 = "(" + sql1 + ")";
                        }
                        StringBuilder buffer = new StringBuilder();
                        // i counts null elements too, so every reference keeps its element's
                        // position. Example: ids = [5, null, 7] with "=" and any gives "x=#ids[0]
                        // or x=#ids[2]".
                        int i = 0;
                        while (iterator.hasNext()) {
                            value = iterator.next();
                            if (value != null) {
                                if (buffer.length() > 0) {
                                    buffer.append(predicate == Predicate.all ? " and " : " or ");
                                }
                                buffer.append(sql1);
                                buffer.append(operator);
                                buffer.append("#").append(argName).append("[").append(i).append("]");
                            }
                            i += 1;
                        }
                        return buffer.toString();
                    }
                }
                // Reached when the dialect lacks the predicate and no iterator was obtained;
                // renders the plain "left operator right" form without brackets.
                return sql1 + operator + sql2;
            }
            // A predicate whose inner expression is not a placeholder is used as it is, without
            // getAvailable.
            expression2 = this.expression2;
        } else {
            expression2 = getAvailable(this.expression2, context);
        }
        String sql2 = expression2.getSql(context);
        // Folding with both sides known. Example: "#" and "x=1" gives "x=1", because "#" counts as
        // true under "and".
        if ("and".equals(this.operator)) {
            if ("false".equals(sql2)) {
                return "false";
            } else if ("#".equals(sql1) && "#".equals(sql2)) {
                return "true";
            } else if ("true".equals(sql1) || "#".equals(sql1)) {
                return sql2;
            } else if ("true".equals(sql2) || "#".equals(sql2)) {
                return sql1;
            }
        } else if ("or".equals(this.operator)) {
            // Under "or", a true or "#" right side wins, and a false side is dropped in favour of
            // the other side.
            if ("true".equals(sql2) || "#".equals(sql2)) {
                return "true";
            } else if ("false".equals(sql1)) {
                return sql2;
            } else if ("false".equals(sql2)) {
                return sql1;
            }
        } else if ("null".equals(sql2)) {
            if (!"is".equals(this.operator)) {
                return isCompareOperation() ? "false" : "null";
            } else if ("#".equals(sql1) || "null".equals(sql1)) {
                return "true";
            }
        } else if ("not null".equals(sql2) && "is".equals(this.operator) && "#".equals(sql1) || "null".equals(sql1)) {
            return "false";
        } else if ("#".equals(sql2)) {
            return isCompareOperation() ? "true" : "#";
        }

        // Left side is bracketed only when its level is strictly looser, and the right side also
        // when equal, so "(a-b)-c" renders as "a-b-c" while "a-(b-c)" keeps its brackets.
        StringBuilder buffer = new StringBuilder();
        boolean bracket = isRequireBracket(expression1, 0);
        if (bracket) buffer.append("(");
        buffer.append(sql1);
        if (bracket) buffer.append(")");
        buffer.append(operator);

        bracket = isRequireBracket(expression2, 1);
        if (bracket) buffer.append("(");
        buffer.append(sql2);
        if (bracket) buffer.append(")");
        return buffer.toString();
    }

    @Override
    protected String createTempSql(SqlParseContext context) throws PersistenceException {
        String operator = this.operator;
        if (Character.isLetter(operator.charAt(0))) {
            operator = " " + operator + " ";
        }
        if (expression1 == null) {
            String sql = expression2.initSql(context);
            if (sql == null) {
                return null;
            }
            StringBuilder buffer = new StringBuilder(operator);
            boolean bracket = isRequireBracket(expression2, 1);
            if (bracket) buffer.append("(");
            buffer.append(sql);
            if (bracket) buffer.append(")");
            return buffer.toString();
        }
        String sql1 = expression1.initSql(context);
        // "in" with a placeholder list returns null before the right side is rendered, just like
        // an unrenderable part.
        if ("in".equals(this.operator) && expression2 instanceof SqlPlaceHolder) {
            return null;
        }
        String sql2 = expression2.initSql(context);
        if (sql1 == null || sql2 == null) {
            return null;
        }

        StringBuilder buffer = new StringBuilder();
        boolean bracket = isRequireBracket(expression1, 0);
        if (bracket) buffer.append("(");
        buffer.append(sql1);
        if (bracket) buffer.append(")");
        buffer.append(operator);

        bracket = isRequireBracket(expression2, 1);
        if (bracket) buffer.append("(");
        buffer.append(sql2);
        if (bracket) buffer.append(")");
        return buffer.toString();
    }

    /**
     * Shortcut that uses this node's own operator as the parent operator.
     */
    private boolean isRequireBracket(SqlExpression expression, int index) {
        return isRequireBracket(expression, operator, index);
    }

    /**
     * index 0 means the left operand and 1 the right operand. Expression lists and predicate nodes
     * are never bracketed; operation nodes carrying a predicate over a placeholder always are; any
     * type not listed here always is.
     */
    public static boolean isRequireBracket(SqlExpression expression, String operator, int index) {
        if (expression instanceof SqlExpressionList) {
            return false;
        } else if (expression instanceof SimpleSqlExpression) {
            // A simple expression is bracketed only as the right side of "in", unless it is a
            // placeholder.
            return index == 1 && "in".equals(operator) && !(expression instanceof SqlPlaceHolder);
        } else if (expression instanceof SqlOperationExpression) {
            ValueSqlExpression expression2 = ((SqlOperationExpression) expression).getExpression2();
            if (expression2 instanceof SqlPredicateOperationExpression) {
                if (((SqlPredicateOperationExpression) expression2).getExpression() instanceof SqlPlaceHolder) {
                    return true;
                }
            }
            // A lower level binds tighter. Example: "a+b" (500) as the left side of "*" (490)
            // gives 500 > 490, so the result is "(a+b)*c". A unary right operand is never
            // bracketed.
            return index == 1 && ((SqlOperationExpression) expression).getExpression1() == null ? false :
                    index == 0 ?
                            SqlOperatorList.INSTANCE.getLevel(((SqlOperationExpression) expression).operator) > SqlOperatorList.INSTANCE.getLevel(operator) :
                            SqlOperatorList.INSTANCE.getLevel(((SqlOperationExpression) expression).operator) >= SqlOperatorList.INSTANCE.getLevel(operator);
        } else if (expression instanceof SqlPredicateOperationExpression) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Folds this node against SqlConst values and returns either a constant or this node
     * unchanged; folded children are never placed into a new node.
     */
    public ValueSqlExpression getAvailable(SqlMakeContext context) {
        if ("not".equals(operator)) {
            SqlExpression expression2 = getAvailable(this.expression2, context);
            // Only TRUE and FALSE are folded here; a NULL or UNCERTAIN operand falls through to
            // the general checks, which return NULL or UNCERTAIN, since "not" is not a comparison.
            if (expression2 == SqlConst.TRUE) {
                return SqlConst.FALSE;
            } else if (expression2 == SqlConst.FALSE) {
                return SqlConst.TRUE;
            }
        } else if ("and".equals(operator)) {
            // The left operand is folded first, so a FALSE on the left returns before the right
            // side is examined.
            ValueSqlExpression expression1 = getAvailable(this.expression1, context);
            if (expression1 == SqlConst.FALSE) {
                return SqlConst.FALSE;
            }
            ValueSqlExpression expression2 = getAvailable(this.expression2, context);
            if (expression2 == SqlConst.FALSE) {
                return SqlConst.FALSE;
            } else if (expression1 == SqlConst.TRUE) {
                return expression2;
            } else if (expression2 == SqlConst.TRUE) {
                return expression1;
            }
        } else if ("or".equals(operator)) {
            ValueSqlExpression expression1 = getAvailable(this.expression1, context);
            // A TRUE left operand decides the result before the right operand is folded.
            if (expression1 == SqlConst.TRUE) {
                return SqlConst.TRUE;
            }
            ValueSqlExpression expression2 = getAvailable(this.expression2, context);
            if (expression2 == SqlConst.TRUE) {
                return SqlConst.TRUE;
            } else if (expression1 == SqlConst.FALSE) {
                return expression2;
            } else if (expression2 == SqlConst.FALSE) {
                return expression1;
            }
        }

        // General case: null or uncertain operands propagate, with comparisons collapsing to FALSE
        // or TRUE, matching the rules in createSql.
        SqlExpression expression1 = getAvailable(this.expression1, context);
        if (expression1 == SqlConst.NULL && !"is".equals(operator)) {
            return isCompareOperation() ? SqlConst.FALSE : SqlConst.NULL;
        } else if (expression1 == SqlConst.UNCERTAIN && !"is".equals(operator)) {
            return isCompareOperation() ? SqlConst.TRUE : SqlConst.UNCERTAIN;
        } else if (!"is".equals(operator)) {
            SqlExpression expression2 = getAvailable(this.expression2, context);
            if (expression2 == SqlConst.NULL) {
                return isCompareOperation() ? SqlConst.FALSE : SqlConst.NULL;
            } else if (expression2 == SqlConst.UNCERTAIN) {
                // As in the left-operand case, an uncertain right operand of a non-comparison
                // yields UNCERTAIN.
                return isCompareOperation() ? SqlConst.TRUE : SqlConst.UNCERTAIN;
            }
        } else if (expression1 == SqlConst.NULL || expression1 == SqlConst.UNCERTAIN) {
            // For "is" with a NULL or UNCERTAIN left side, the unfolded right operand field
            // decides the result: NULL ("is null") gives TRUE, and NOTNULL gives FALSE.
            return expression2 == SqlConst.NULL ? SqlConst.TRUE : SqlConst.FALSE;
        }
        return this;
    }

    /**
     * Operation nodes fold recursively, and a placeholder whose argument is empty becomes
     * UNCERTAIN. Anything else, including null, is returned unchanged.
     */
    private static ValueSqlExpression getAvailable(ValueSqlExpression expression, SqlMakeContext context) {
        return expression instanceof SqlOperationExpression ? ((SqlOperationExpression) expression).getAvailable(context) :
                expression instanceof SqlPlaceHolder && ((SqlPlaceHolder) expression).isArgEmpty(context) ?
                        SqlConst.UNCERTAIN : expression;
    }

    /**
     * True for boolean operators such as "=", "like" or "in"; these collapse to FALSE on null
     * operands and TRUE on uncertain ones.
     */
    public boolean isCompareOperation() {
        return type == boolean.class && !"not".equals(operator) && !"and".equals(operator) && !"or".equals(operator) && !"is".equals(operator);
    }

    @Override
    public void initLinkParameters(Map<String, List<Set<String>>> tableToParameter, SqlParseContext context) {
        if (expression1 == null) {
            expression2.initLinkParameters(tableToParameter, context);
        } else if ("and".equals(operator)) {
            expression1.initLinkParameters(tableToParameter, context);
            expression2.initLinkParameters(tableToParameter, context);
        } else {
            Map<String, List<Set<String>>> tableToParameter1 = new HashMap<>();
            expression1.initLinkParameters(tableToParameter1, context);
            Map<String, List<Set<String>>> tableToParameter2 = new HashMap<>();
            expression2.initLinkParameters(tableToParameter2, context);

            mergeLinkParameters(tableToParameter1, tableToParameter2.get(""));
            mergeLinkParameters(tableToParameter2, tableToParameter1.get(""));
            mergeLinkParameters(tableToParameter, tableToParameter1);
            mergeLinkParameters(tableToParameter, tableToParameter2);
        }
    }

    /**
     * Adds the first set of source into every set of every target entry. A null entry is replaced
     * by a new list holding one copy of that set; setValue is allowed while iterating entrySet.
     */
    private void mergeLinkParameters(Map<String, List<Set<String>>> target, List<Set<String>> source) {
        if (source != null) {
            Set<String> sourceParameters = source.get(0);
            for (Map.Entry<String, List<Set<String>>> entry : target.entrySet()) {
                List<Set<String>> parameters = entry.getValue();
                if (parameters == null) {
                    parameters = new ArrayList<>();
                    parameters.add(new HashSet(sourceParameters));
                    entry.setValue(parameters);
                    continue;
                }
                for (Set<String> parameterSet : parameters) {
                    parameterSet.addAll(sourceParameters);
                }
            }
        }
    }

    /**
     * The "" key is merged into a single set; the singletonList is fixed, but its set can still be
     * changed. A table already mapped to null keeps null, a null source turns the target to null,
     * and other sets are appended unless an equal set is already present.
     */
    private void mergeLinkParameters(Map<String, List<Set<String>>> target, Map<String, List<Set<String>>> source) {
        for (Map.Entry<String, List<Set<String>>> entry : source.entrySet()) {
            String table = entry.getKey();
            if ("".equals(table)) {
                Set<String> parameterSet = entry.getValue().get(0);
                List<Set<String>> parameters = target.get("");
                if (parameters == null) {
                    target.put("", Collections.singletonList(new HashSet<>(parameterSet)));
                    continue;
                }
                parameters.get(0).addAll(parameterSet);
                continue;
            }
            List<Set<String>> parameters = target.get(table);
            if (parameters == null && target.containsKey(table)) {
                continue;
            }
            List<Set<String>> sourceParameters = entry.getValue();
            if (sourceParameters == null) {
                target.put(table, null);
                continue;
            }
            if (parameters == null) {
                // The new list shares the source's set objects, so later addAll calls on these
                // sets affect both maps.
                target.put(table, new ArrayList<>(sourceParameters));
                continue;
            }
            for (Set<String> parameterSet : sourceParameters) {
                if (!parameters.contains(parameterSet)) {
                    parameters.add(parameterSet);
                }
            }
        }
    }
}
