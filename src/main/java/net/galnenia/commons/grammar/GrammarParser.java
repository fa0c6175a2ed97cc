package net.galnenia.commons.grammar;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * A parser built from rules, run by a parse algorithm (LL1, LALR...). Subclasses declare the
 * grammar in their constructor: separators, tokens (a regex and a parser for the value), rules
 * (with a production, from @Production methods, or made by createExpression for operators). A
 * right symbol that is neither a nonterminal nor a declared token is a literal matched as written.
 * The tables are built on the first parse; after that a parser may be shared between threads.
 *
 * @param <C> the context type
 * @param <R> the value of the start symbol that parse returns
 */
public class GrammarParser<C extends GrammarContext, R> {
    /**
     * Production of a rule such as "(" x ")": the value of the middle symbol.
     */
    public static final GrammarProduction BRACKETPRODUCTION = (values, context) -> values[1];

    /**
     * The value of the only symbol with a value; null when there is none (an empty rule) or more.
     */
    private static final GrammarProduction DEFAULTPRODUCTION = (values, context) -> values.length == 1 ? values[0] : null;

    private final Object startSymbol;
    private final GrammarParseAlgorithm algorithm;
    /**
     * LinkedHashMap keeps the nonterminals in declaration order for the algorithm.
     */
    private final Map<Object, List<GrammarProductRule>> productRules = new LinkedHashMap<>();
    private final Map<Object, GrammarTokenParser<C>> tokenParsers = new HashMap<>();
    final List<Pattern> separators = new ArrayList<>();
    /**
     * Linked so patterns keep their declaration order.
     */
    final Map<Object, Pattern> tokenPatterns = new LinkedHashMap<>();
    /**
     * Filled by init, from every right symbol that is neither a nonterminal nor a token.
     */
    final Map<Object, Pattern> literalPatterns = new LinkedHashMap<>();
    /**
     * Volatile for the double-checked init: a thread that reads true also sees the tables and
     * initException written before it.
     */
    private volatile boolean inited;
    private GrammarException initException;

    public GrammarParser(Object startSymbol, GrammarParseAlgorithm algorithm) {
        this.startSymbol = startSymbol;
        this.algorithm = algorithm;
    }

    public Object getStartSymbol() {
        return startSymbol;
    }

    /**
     * Text matching regex between tokens is skipped.
     */
    protected void addSeparator(String regex) {
        separators.add(Pattern.compile(regex));
    }

    /**
     * Declares the terminal symbol as the text matching regex; its value is what the parser makes
     * of the text.
     */
    protected void addToken(String symbol, String regex, GrammarTokenParser<C> parser) {
        // A second addToken with the same symbol replaces both the pattern and the parser.
        tokenPatterns.put(symbol, Pattern.compile(regex));
        tokenParsers.put(symbol, parser);
    }

    /**
     * A rule whose value is that of its only right symbol with a value (null if it has none).
     */
    protected void addProductRule(String left, String... rights) {
        addProductRule(left, DEFAULTPRODUCTION, rights);
    }

    protected void addProductRule(String left, GrammarProduction production, String... rights) {
        // Rules with the same left symbol keep the order in which they were added.
        productRules.computeIfAbsent(left, k -> new ArrayList<>()).add(new GrammarProductRule(left, production, rights));
    }

    /**
     * Adds a rule for every public static method of the class annotated with {@link Production};
     * the method is called with the values of the right symbols not marked with "\0".
     */
    protected void addProductRules(Class<?> type) {
        // getMethods returns only public methods, inherited ones included, in no defined order, so
        // the order of these rules is not fixed.
        for (Method method : type.getMethods()) {
            Production production = method.getAnnotation(Production.class);
            if (production != null) {
                addProductRule(production.left(), (values, context) -> invoke(method, values), production.rights());
            }
        }
    }

    private static Object invoke(Method method, Object[] values) throws GrammarException {
        try {
            // The null target means the method must be static.
            return method.invoke(null, values);
        } catch (InvocationTargetException ex) {
            // Unwrapped so that a GrammarException or runtime failure thrown by the method reaches
            // the parser unchanged.
            Throwable cause = ex.getCause();
            if (cause instanceof GrammarException) throw (GrammarException) cause;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            // Any other checked exception cannot pass through the production, so it is wrapped.
            throw new UndeclaredThrowableException(cause);
        } catch (IllegalAccessException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Adds the rules of an expression: symbol is item values joined by the operators, each level
     * a nonterminal ("symbol@level", the loosest level being symbol itself) without left
     * recursion, so both LL1 and LR algorithms take it. Infix operators of one level group from
     * the left; a single_ operator takes an operand of its own level, so "- - a" works.
     */
    protected void createExpression(String symbol, String item, GrammarOperatorList operators) {
        // TreeMap orders levels ascending, so the tightest level is built first and becomes the
        // operand of the next.
        TreeMap<Integer, List<GrammarOperatorList.Entry>> levels = new TreeMap<>();
        for (GrammarOperatorList.Entry entry : operators.entries) {
            levels.computeIfAbsent(entry.level, k -> new ArrayList<>()).add(entry);
        }
        // Without operators the expression is just the item.
        if (levels.isEmpty()) {
            addProductRule(symbol, item);
            return;
        }
        String operand = item;
        for (Map.Entry<Integer, List<GrammarOperatorList.Entry>> level : levels.entrySet()) {
            // For example, with "*" at 1 and "+" at 2: e@1 -> num e@1~, e@1~ -> "*" num e@1~ |
            // empty; e -> e@1 e~, e~ -> "+" e@1 e~ | empty.
            String name = level.getKey().equals(levels.lastKey()) ? symbol : symbol + "@" + level.getKey();
            // The operator pairs that follow the first operand of this level.
            String tail = name + "~";
            boolean infix = false;
            for (GrammarOperatorList.Entry entry : level.getValue()) {
                if (entry.operator.getType() == GrammarOperatorType.single_) {
                    // values[1] is the operand; being of the same level, it lets prefixes nest.
                    addProductRule(name, (values, context) -> compute(entry.operator, null, values[1], context), entry.symbol, name);
                } else {
                    infix = true;
                    if (entry.symbol.isEmpty()) {
                        // An empty symbol means operands simply follow each other; values[0] is
                        // the operand and values[1] the rest of the tail.
                        addProductRule(tail, (values, context) -> addFirst(operator(entry, null), values[0], values[1]), operand, tail);
                    } else {
                        // values[0] is the symbol's value, which is applied as the operator when
                        // it was registered with EMPTYOPERATOR.
                        addProductRule(tail, (values, context) -> addFirst(operator(entry, values[0]), values[1], values[2]), entry.symbol, operand, tail);
                    }
                }
            }
            if (infix) {
                // Right recursion collects the pairs and fold applies them from the left, so a - b
                // - c gives (a - b) - c.
                addProductRule(name, GrammarParser::fold, operand, tail);
                // The empty rule ends the tail; under DEFAULTPRODUCTION its value is null.
                addProductRule(tail);
            } else {
                addProductRule(name, operand);
            }
            // The next, looser level takes this one as its operand.
            operand = name;
        }
    }

    private static GrammarOperator<?> operator(GrammarOperatorList.Entry entry, Object value) {
        // EMPTYOPERATOR means the symbol's own value is the operator.
        return entry.operator == GrammarOperator.EMPTYOPERATOR ? (GrammarOperator<?>) value : entry.operator;
    }

    @SuppressWarnings("unchecked")
    private static Object addFirst(GrammarOperator<?> operator, Object operand, Object tail) {
        // A null tail comes from the empty rule at the end; pairs are added at the front, so the
        // list ends up in input order.
        LinkedList<Object[]> list = tail == null ? new LinkedList<>() : (LinkedList<Object[]>) tail;
        list.addFirst(new Object[]{operator, operand});
        return list;
    }

    /**
     * Applies the operator pairs of a level from the left; every result starts where the first
     * operand does.
     */
    @SuppressWarnings("unchecked")
    private static Object fold(Object[] values, GrammarContext context) throws GrammarException {
        Object result = values[0];
        // A null list means no operator followed, so the first operand is returned as it is.
        if (values[1] != null) {
            GrammarElement first = (GrammarElement) result;
            for (Object[] pair : (List<Object[]>) values[1]) {
                GrammarElement element = compute((GrammarOperator<?>) pair[0], (GrammarElement) result, pair[1], context);
                // Only results the operator left without a position take the first operand's
                // position.
                if (element != null && element.getRow() == 0 && first != null) {
                    element.setPosition(first.getRow(), first.getColumn());
                }
                result = element;
            }
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static GrammarElement compute(GrammarOperator operator, GrammarElement element1, Object element2, GrammarContext context) throws GrammarException {
        return operator.compute(element1, (GrammarElement) element2, context);
    }

    /**
     * Parses the whole text; tokens left over after the start symbol are an error.
     */
    @SuppressWarnings("unchecked")
    public R parse(String text, C context) throws GrammarException {
        // Builds the tables on first use; a rejected grammar throws the stored exception on every
        // call.
        init();
        try {
            GrammarTokens tokens = new GrammarTokens(this, text);
            GrammarSymbol symbol = algorithm.parse(tokens, context);
            GrammarToken token = tokens.getToken();
            // A token left over after the start symbol is reported at its own position.
            if (token != null) {
                throw new GrammarException("not matched " + token, token.getRow(), token.getColumn());
            }
            return (R) symbol.getValue();
        } catch (GrammarException ex) {
            // Attached here so every parse error quotes the text; a text set by a nested parse is
            // kept.
            ex.setQuery(text);
            throw ex;
        } catch (IOException ex) {
            // parse declares only GrammarException, so an IOException is rethrown unchecked.
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Collects the literals and builds the algorithm's tables, once; a grammar the algorithm
     * rejects fails every parse with the same exception.
     */
    private void init() throws GrammarException {
        // Double-checked: once inited is true, no lock is taken.
        if (!inited) {
            synchronized (this) {
                if (!inited) {
                    for (List<GrammarProductRule> rules : productRules.values()) {
                        for (GrammarProductRule rule : rules) {
                            for (Object right : rule.getRights()) {
                                // Each new literal is compiled once, keyed by the symbol as
                                // written.
                                if (!productRules.containsKey(right) && !tokenPatterns.containsKey(right) && !literalPatterns.containsKey(right)) {
                                    literalPatterns.put(right, literalPattern(right.toString()));
                                }
                            }
                        }
                    }
                    try {
                        // Caught and kept, so a rejected grammar is not rebuilt on each parse.
                        algorithm.init(this, startSymbol, productRules);
                    } catch (GrammarException ex) {
                        initException = ex;
                    }
                    // Set last, so literalPatterns and initException are written before this
                    // volatile write.
                    inited = true;
                }
            }
        }
        // Read outside the lock; initException never changes once inited is true.
        if (initException != null) throw initException;
    }

    /**
     * A literal matches as written, any whitespace standing for the spaces between its words.
     */
    private static Pattern literalPattern(String literal) {
        StringBuilder regex = new StringBuilder();
        // For example "group  by" becomes \Qgroup\E\s+\Qby\E, which also matches the two words
        // across a line break.
        for (String word : literal.trim().split("\\s+")) {
            if (regex.length() > 0) regex.append("\\s+");
            regex.append(Pattern.quote(word));
        }
        return Pattern.compile(regex.toString());
    }

    /**
     * Consumes the current token and returns it as a symbol; its value is the text, or what the
     * token's parser makes of it.
     */
    @SuppressWarnings("unchecked")
    public GrammarSymbol nextToken(GrammarTokens tokens, GrammarContext context) throws GrammarException {
        GrammarToken token = tokens.getToken();
        // Tokens without a token parser, literals included, keep their text as their value.
        Object value = token.text;
        GrammarTokenParser<C> tokenParser = tokenParsers.get(token.getType());
        if (tokenParser != null) {
            GrammarElement element = tokenParser.parse(token.text, (C) context);
            // The token's position is set only when the token parser left the element without one.
            if (element != null && element.getRow() == 0) {
                element.setPosition(token.getRow(), token.getColumn());
            }
            value = element;
        }
        // After the token is consumed, the context holds the end of that token.
        tokens.nextToken();
        context.setPosition(token.endRow, token.endColumn);
        // The symbol keeps the token's start position.
        return new GrammarSymbol(token.getType(), value, token.getRow(), token.getColumn());
    }
}
