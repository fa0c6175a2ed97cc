/*
 * Defines the OQL grammar for an LL(1) parser. Token patterns come first, then product rules, some
 * collected from annotated classes and the rest added here, each with an optional action that
 * builds the expression tree. INSTANCE parses whole statements from <oql>; EXPRESSION parses a
 * single expression. Token actions use the OqlParseContext to number parameters without names.
 * Statement actions mark the top query as no sub-query and, for "with", resolve the entity and
 * bind the query to it.
 */
package net.galnenia.thunwind.oql;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.grammar.GrammarParser;
import net.galnenia.commons.grammar.LL1;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.oql.function.AggregateFunctionGenerator;
import net.galnenia.thunwind.oql.function.OqlFunction;
import net.galnenia.thunwind.oql.function.OqlFunctionList;
import net.galnenia.thunwind.oql.operator.OqlOperatorList;

/**
 * Parses OQL statements: "select [distinct] items from items [where] [group by] [having]
 * [order by] [limit]", "with Entity select ..." (the select about one entity, identified by the
 * positional parameters), "update Entity alias [set ...] where ..." and
 * "delete from Entity alias where ...". Keywords ignore case. Names are dotted ("u.dept.name"),
 * a part may be quoted with backquotes and "[column]" names a column or, in the from clause, a
 * table. Parameters are ":name" (required), "?name" (may be left out, the condition on it then
 * drops out) and ":" or "?" alone, numbered from 1. Conditions over collections read
 * "exists x in u.roles: ..." or "for all x in u.roles: ..." (the ':' before a name would start a
 * parameter, so a space follows it); "value > all (...)" and "= any :list" compare with every or
 * some element.
 */
public class OqlParser extends GrammarParser<OqlParseContext, RealOqlExpression> {
    /**
     * Entries that contain a space match any run of whitespace between their words.
     */
    private static final String[] KEYWORDS = {"select", "distinct", "from", "where", "group", "by", "having", "order",
            "asc", "desc", "limit", "as", "and", "or", "not like", "not in", "not", "like", "in", "is not", "is", "escape",
            "null", "true", "false", "all", "any", "some", "each", "for", "exists", "update", "set", "delete", "with", "on"};

    /**
     * One name part: an identifier of letters, digits, '_' and '$' that does not start with a
     * digit, or a backquoted part, or a bracketed part.
     */
    private static final String NAME = "(?:[\\p{L}_$][\\p{L}\\p{N}_$]*|`[^`]+`|\\[[^\\]]+\\])";

    /**
     * The argument list of count(*).
     */
    private static final Object ASTERISK = new Object();

    /**
     * Parses whole statements, starting from <oql>.
     */
    public static final OqlParser INSTANCE = new OqlParser("<oql>");

    /**
     * Parses one expression, e.g. the OQL of a computed column.
     */
    static final OqlParser EXPRESSION = new OqlParser("<expression>");

    private OqlParser(String startSymbol) {
        super(startSymbol, new LL1());
        addSeparator("\\s+");
        for (String keyword : KEYWORDS) {
            // Each keyword is matched case-insensitively and only as a whole word. Spaces inside a
            // keyword end the \Q...\E quoting and insert \s+, so "is   not" still matches "is
            // not".
            addToken(keyword, "(?i)" + Pattern.quote(keyword).replace(" ", "\\E\\s+\\Q") + "\\b", null);
        }
        // inner, left, right or full, with an optional outer, followed by join forms a single
        // <join> token. OqlJoin normalises its spacing.
        addToken("<join>", "(?i)(?:(?:inner|left(?:\\s+outer)?|right(?:\\s+outer)?|full(?:\\s+outer)?)\\s+)?join\\b", null);
        addToken("<number>", "\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?", (token, context) -> OqlConst.number(token));
        addToken("<string>", "'(?:[^']|'')*'", (token, context) -> OqlConst.string(token));
        // "?" may stand alone or carry a name. ":" needs a name here; a lone ":" is handled by the
        // <placeholder> rule.
        addToken("<parameter>", "\\?[\\w$.]*|:[\\w$.]+", (token, context) -> {
            String name = token.substring(1);
            if (name.length() == 0) {
                // A bare "?" takes its number from the context's parameter index.
                name = Integer.toString(context.getParameterIndex());
            } else {
                // Every named parameter is reported to the context.
                context.setNamedParameter();
            }
            // A leading ':' makes the placeholder required, and '?' makes it optional.
            return new OqlPlaceHolder(name, token.charAt(0) == ':');
        });
        // Backquotes are removed, so `order`.name becomes order.name. Brackets are kept for the
        // <join item> rule.
        addToken("<name>", NAME + "(?:\\." + NAME + ")*", (token, context) -> new OqlName(token.replace("`", "")));

        // Operators come from OqlOperatorList, and <expression item> supplies the operands.
        createExpression("<expression>", "<expression item>", OqlOperatorList.INSTANCE);

        // These classes add further rules through their annotated factory methods, such as
        // OqlLimitExpression.create.
        addProductRules(OqlAliasExpression.class);
        addProductRules(OqlLimitExpression.class);
        addProductRules(OqlSelectableList.class);
        addProductRules(OqlOrderExpression.class);
        addProductRules(OqlOrderItemExpression.class);
        addProductRules(OqlPlaceHolderTable.class);
        addProductRules(OqlPredicateOperationExpression.class);
        addProductRules(OqlPredicateExpression.class);
        addProductRules(SelectOqlQueryExpression.class);
        addProductRules(UpdateOqlExpression.class);
        addProductRules(DeleteOqlExpression.class);

        // statements
        addProductRule("<oql>", (values, context) -> {
            ((OqlQueryExpression) values[0]).setNoSubQuery();
            // A top-level select is marked as no sub-query before it is returned.
            return values[0];
        }, "<select query>");
        addProductRule("<oql>", (values, context) -> {
            OqlName name = (OqlName) values[0];
            OqlQueryExpression query = (OqlQueryExpression) values[1];
            OqlParseContext parseContext = (OqlParseContext) context;
            try {
                // The entity name is resolved in the context's package, and a lookup failure
                // becomes a grammar error at the name.
                Class<?> type = parseContext.getManager().getEntityMap(name.getName(), parseContext.getPack()).getType();
                query.setNoSubQuery();
                query.with(type, parseContext);
            } catch (PersistenceException ex) {
                throw new GrammarException(ex.getMessage(), name.getRow(), name.getColumn());
            }
            return query;
        }, "\0with", "<name>", "<select query>");
        addProductRule("<oql>", "<update>");
        addProductRule("<oql>", "<delete>");

        // select clauses
        addProductRule("<distinct>", "distinct");
        // Rules with no right side make their symbol optional, and the missing value arrives as
        // null.
        addProductRule("<distinct>");
        addProductRule("<select chain>");
        addProductRule("<select alias>", "\0as", "<name>");
        addProductRule("<select alias>", "<name>");
        addProductRule("<select alias>");
        addProductRule("<from chain>");
        // Joins are applied in order around the first item, so "a join b on x join c on y" nests
        // as (a join b) join c.
        addProductRule("<from item>", (values, context) -> {
            OqlSelectable selectable = (OqlSelectable) values[0];
            if (values[1] != null) {
                for (Object[] join : (List<Object[]>) values[1]) {
                    selectable = new OqlJoin(selectable, (String) join[0], (OqlTable) join[1], (ValueOqlExpression) join[2]);
                }
            }
            return selectable;
        }, "<join item>", "<join chain>");
        addProductRule("<join chain>", (values, context) -> {
            // Each join is inserted at the front as the recursion unwinds, so the list ends up in
            // source order.
            List<Object[]> joins = values[3] == null ? new ArrayList<>() : (List<Object[]>) values[3];
            joins.add(0, new Object[]{values[0], values[1], values[2]});
            return joins;
        }, "<join>", "<join item>", "\0on", "<expression>", "<join chain>");
        addProductRule("<join chain>");
        addProductRule("<join item>", (values, context) -> {
            OqlName name = (OqlName) values[0];
            OqlName alias = (OqlName) values[1];
            String s = name.getName();
            // Only a name that is exactly one bracketed part, such as "[users]", is a raw table.
            // "[a].b" is not, because its first ']' is not its last character.
            if (s.startsWith("[") && s.endsWith("]") && s.indexOf(']') == s.length() - 1) {
                OqlRawTable table = new OqlRawTable(s.substring(1, s.length() - 1));
                if (alias != null) {
                    table.setAliasName(alias);
                }
                return table;
            }
            // Any other name is an entity class, with an optional alias.
            return new OqlEntityClass(null, alias == null ? null : alias.getName(), s);
        }, "<name>", "<table alias>");
        addProductRule("<join item>", (values, context) -> {
            OqlQueryTable table = new OqlQueryTable((OqlQueryExpression) values[0]);
            if (values[1] != null) {
                table.setAliasName((OqlName) values[1]);
            }
            return table;
        }, "\0(", "<select query>", "\0)", "<table alias>");
        addProductRule("<table alias>", "\0as", "<name>");
        addProductRule("<table alias>", "<name>");
        addProductRule("<table alias>");
        addProductRule("<where>", "\0where", "<expression>");
        addProductRule("<where>");
        // The group by items are collected into one OqlExpressionList.
        addProductRule("<group>", (values, context) -> new OqlExpressionList(addFirst(values[0], values[1])),
                "\0group", "\0by", "<expression>", "<expression chain>");
        addProductRule("<group>");
        addProductRule("<expression chain>", (values, context) -> addFirst(values[0], values[1]), "\0,", "<expression>", "<expression chain>");
        addProductRule("<expression chain>");
        addProductRule("<having>", "\0having", "<expression>");
        addProductRule("<having>");
        addProductRule("<order>");
        addProductRule("<order chain>");
        addProductRule("<order type>", "asc");
        addProductRule("<order type>", "desc");
        addProductRule("<order type>");
        addProductRule("<limit>");
        addProductRule("<limit count>", "\0,", "<expression>");
        addProductRule("<limit count>");

        // update and delete
        addProductRule("<update set>");
        addProductRule("<update chain>");

        // expression items
        addProductRule("<expression item>", "<number>");
        addProductRule("<expression item>", "<string>");
        addProductRule("<expression item>", (values, context) -> OqlConst.NULL, "\0null");
        addProductRule("<expression item>", (values, context) -> OqlConst.TRUE, "\0true");
        addProductRule("<expression item>", (values, context) -> OqlConst.FALSE, "\0false");
        addProductRule("<expression item>", "<placeholder>");
        addProductRule("<placeholder>", "<parameter>");
        addProductRule("<placeholder>", (values, context) -> new OqlPlaceHolder(Integer.toString(((OqlParseContext) context).getParameterIndex()), true), "\0:");
        addProductRule("<expression item>", (values, context) -> createFunction((OqlName) values[0], values[1], (OqlParseContext) context),
                "<name>", "<function call>");
        addProductRule("<function call>", BRACKETPRODUCTION, "(", "<arguments>", ")");
        addProductRule("<function call>");
        // "*" gives the ASTERISK marker, which createFunction accepts only for count.
        addProductRule("<arguments>", (values, context) -> ASTERISK, "\0*");
        addProductRule("<arguments>", (values, context) -> addFirst(values[0], values[1]), "<argument>", "<argument chain>");
        addProductRule("<arguments>", (values, context) -> addFirst(values[0], null), "<select query>");
        // Empty brackets give an empty list, so "f()" is still a call. A name with no brackets
        // gives null and stays a plain name.
        addProductRule("<arguments>", (values, context) -> new ArrayList<>());
        addProductRule("<argument>", (values, context) -> new OqlDistinctParameter((ValueOqlExpression) values[0]), "\0distinct", "<expression>");
        addProductRule("<argument>", "<expression>");
        addProductRule("<argument chain>", (values, context) -> addFirst(values[0], values[1]), "\0,", "<argument>", "<argument chain>");
        addProductRule("<argument chain>");
        addProductRule("<expression item>", BRACKETPRODUCTION, "(", "<bracket>", ")");
        addProductRule("<bracket>", "<select query>");
        // One expression in brackets is the expression itself; two or more form a row list such as
        // "(a,b)".
        addProductRule("<bracket>", (values, context) -> values[1] == null ? values[0] : new OqlExpressionList(addFirst(values[0], values[1])),
                "<expression>", "<expression chain>");
        addProductRule("<expression item>", "<compare right>");
        addProductRule("<predicate prefix>", "all");
        addProductRule("<predicate prefix>", "any");
        addProductRule("<predicate prefix>", "some");
        addProductRule("<predicate prefix>", "each");
        addProductRule("<expression item>", "<predicate expression>");
        addProductRule("<predicate>", "\0for", "<predicate prefix>");
        addProductRule("<predicate>", "exists");
        addProductRule("<id>", "<name>");
        addProductRule("<collection for predicate>", "<expression item>");
        addProductRule("<condition for predicate>", "<expression>");
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> addFirst(Object first, Object rest) {
        // The list built by the recursive rule is reused, and the first item is inserted at its
        // front.
        List<T> list = rest == null ? new ArrayList<>() : (List<T>) rest;
        list.add(0, (T) first);
        return list;
    }

    /**
     * A name alone, or the call of a function of OqlFunctionList.
     */
    @SuppressWarnings("unchecked")
    private static ValueOqlExpression createFunction(OqlName name, Object arguments, OqlParseContext context) throws GrammarException {
        if (arguments == null) {
            // A null argument list means there were no brackets, so the name itself is returned.
            return name;
        }
        String functionName = name.getName();
        // count(*) maps to the shared COUNTASTERISK expression; "*" with any other function is a
        // grammar error.
        if (arguments == ASTERISK) {
            if (!"count".equalsIgnoreCase(functionName)) {
                throw new GrammarException("* can only be used in count", name.getRow(), name.getColumn());
            }
            return AggregateFunctionGenerator.COUNTASTERISK;
        }
        OqlFunction function = OqlFunctionList.INSTANCE.getFunction(functionName);
        if (function == null) {
            throw new GrammarException("unknown function " + functionName, name.getRow(), name.getColumn());
        }
        List<ValueOqlExpression> parameters = (List<ValueOqlExpression>) arguments;
        // The function object builds the expression from the argument array.
        return function.createExpression(parameters.toArray(new ValueOqlExpression[0]), context);
    }
}
