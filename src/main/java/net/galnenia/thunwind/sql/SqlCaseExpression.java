/*
 * Represents a parsed SQL case expression, built by grammar productions from its test, its
 * when/then branches and its else value, and rendered through the dialect's createCaseSql.
 * createSql renders it for one call. createTempSql renders it at parse time and gives null as soon
 * as any part depends on the arguments. initLinkParameters passes the call on to every part.
 */
package net.galnenia.thunwind.sql;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.grammar.Production;
import net.galnenia.commons.util.KeyValue;
import net.galnenia.thunwind.PersistenceException;

/**
 * "case [test] when x then y ... [else z] end", written by the dialect (createCaseSql). Without a
 * test each "when" holds a condition, with one a value compared with the test.
 */
public class SqlCaseExpression extends ValueSqlExpression {
    private ValueSqlExpression test;
    private List<SqlCaseBranch> branches;
    private ValueSqlExpression defaultValue;

    @Production(left = "<expression item>", rights = {"\0case", "<case test>", "<case branches>", "<case else>", "\0end"})
    public static SqlCaseExpression create(ValueSqlExpression test, LinkedList<SqlCaseBranch> branches, ValueSqlExpression defaultValue) throws GrammarException {
        // A null branch list means no when clause was reduced; getType relies on there being at
        // least one branch.
        if (branches == null) {
            throw new GrammarException("missing when");
        }
        SqlCaseExpression expression = new SqlCaseExpression();
        expression.test = test;
        expression.branches = branches;
        expression.defaultValue = defaultValue;
        return expression;
    }

    @Production(left = "<case branches>", rights = {"\0when", "<expression>", "\0then", "<expression>", "<case branches>"})
    public static LinkedList<SqlCaseBranch> createBranch(ValueSqlExpression condition, ValueSqlExpression value, LinkedList<SqlCaseBranch> branches) {
        if (branches == null) {
            branches = new LinkedList<>();
        }
        // The chain is reduced from its end, so addFirst keeps source order: for "when a then 1
        // when b then 2" the b branch is added first, then the a branch goes in front of it.
        branches.addFirst(new SqlCaseBranch(condition, value));
        return branches;
    }

    @Override
    public Class getType() {
        // Only the first branch's value decides the type; the other branches and the else value
        // are not consulted.
        return branches.get(0).getValue().getType();
    }

    @Override
    public void initLinkParameters(Map<String, List<Set<String>>> tableToParameter, SqlParseContext context) {
        if (test != null) {
            test.initLinkParameters(tableToParameter, context);
        }
        for (SqlCaseBranch branch : branches) {
            branch.getCondition().initLinkParameters(tableToParameter, context);
            branch.getValue().initLinkParameters(tableToParameter, context);
        }
        if (defaultValue != null) {
            defaultValue.initLinkParameters(tableToParameter, context);
        }
    }

    @Override
    protected String createSql(SqlMakeContext context) throws PersistenceException {
        List<KeyValue<String>> rows = new ArrayList<>(branches.size());
        for (SqlCaseBranch branch : branches) {
            // Without a test, each when is a condition and is rendered with getSql; with a test,
            // it is a value compared with the test, so getValueSql is used.
            String condition = test == null ? branch.getCondition().getSql(context) : branch.getCondition().getValueSql(context);
            rows.add(new KeyValue<>(condition, branch.getValue().getValueSql(context)));
        }
        return context.getDialect().createCaseSql(test == null ? null : test.getValueSql(context), rows,
                defaultValue == null ? null : defaultValue.getValueSql(context));
    }

    @Override
    protected String createTempSql(SqlParseContext context) throws PersistenceException {
        // Stays true only while every branch condition and value has rendered; a single null makes
        // the whole result null.
        boolean certain = true;
        List<KeyValue<String>> rows = new ArrayList<>(branches.size());
        for (SqlCaseBranch branch : branches) {
            String condition = test == null ? branch.getCondition().initSql(context) : branch.getCondition().getValueSql(context);
            String value = branch.getValue().getValueSql(context);
            certain &= condition != null && value != null;
            rows.add(new KeyValue<>(condition, value));
        }
        String testSql = test == null ? null : test.getValueSql(context);
        String defaultSql = defaultValue == null ? null : defaultValue.getValueSql(context);
        // A test or else value that is present but gave null SQL also makes the result depend on
        // the arguments; an absent one is passed to the dialect as null.
        if (!certain || test != null && testSql == null || defaultValue != null && defaultSql == null) {
            return null;
        }
        return context.getDialect().createCaseSql(testSql, rows, defaultSql);
    }
}
