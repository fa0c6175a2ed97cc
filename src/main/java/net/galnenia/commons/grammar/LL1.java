/*
 * Sets up and runs a recursive-descent parser that chooses each rule by the type of one current
 * token. init walks the nonterminals reachable from the start symbol through initSymbol, which
 * calls initFirsts and initFollows; these cache results in firstsMap, ruleFirstsMap and
 * followsMap, call each other recursively, and throw GrammarException when alternatives cannot be
 * told apart by one token. A symbol with an entry in subAlgorithms is handed to that algorithm for
 * both setup and parsing. After the walk, follow sets are rebuilt until stable and noTerminals is
 * set last; parse then reads only these structures. In first sets null means the symbol can derive
 * empty.
 */
package net.galnenia.commons.grammar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.CollectionUtils;

public class LL1 extends AbstractGrammarParseAlgorithm {

    /**
     * Pairs one alternative with the terminals that can begin it, null included when the whole
     * alternative can derive empty; parse tests alternatives against these sets.
     */
    private static class ProductRuleFirsts {
        private GrammarProductRule productRule;
        private Set<Object> firsts = new HashSet<>();

        private ProductRuleFirsts(GrammarProductRule productRule) {
            this.productRule = productRule;
        }
    }

    /**
     * For each symbol not handed to a sub-algorithm, its alternatives in productRules order, which
     * parse tries in that order.
     */
    private Map<Object, List<ProductRuleFirsts>> ruleFirstsMap = new HashMap<>();
    private Map<Object, Set<Object>> firstsMap = new HashMap<>();
    private Map<Object, Set<Object>> followsMap = new HashMap<>();

    /**
     * The key set of productRules, used by parse to tell nonterminals from terminals.
     */
    private Set<Object> noTerminals;

    /**
     * Set once the first pass is done: the follow sets are then only completed, and the conflict
     * check is not made again, as a rule with tokens is tried before an empty one (e.g.
     * "exists x in c: a or b" keeps "or b" in the condition).
     */
    private boolean completing;

    /**
     * One token of lookahead decides every choice.
     */
    @Override
    public int getAheadCount() {
        return 1;
    }

    @Override
    public void init(GrammarParser parser, Object startSymbol, Map<Object, List<GrammarProductRule>> productRules) throws GrammarException {
        // The inherited setup runs before any set is built.
        super.init(parser, startSymbol);

        // A fresh visited set, so every reachable symbol is set up once.
        initSymbol(startSymbol, productRules, new HashSet<>());
        // A follow set may have copied another one that was still being built, so all are
        // recomputed until none grows.
        completing = true;
        boolean changed;
        do {
            changed = false;
            // Keys are copied because each rebuild removes and reinserts entries, which the live
            // key set would not allow during iteration.
            for (Object symbol : new ArrayList<>(followsMap.keySet())) {
                // Removing the entry makes initFollows rebuild it instead of returning the cached
                // set; other symbols' sets are read as they stand.
                int size = followsMap.remove(symbol).size();
                changed |= initFollows(symbol, productRules).size() != size;
            }
        } while (changed);

        // Assigned last, as parse depends on it.
        this.noTerminals = productRules.keySet();
    }

    /**
     * The visited set stops recursion on recursive rules; a symbol with a sub-algorithm is
     * initialised by that algorithm and its rules are not walked here.
     */
    private void initSymbol(Object symbol, Map<Object, List<GrammarProductRule>> productRules, Set<Object> initeds) throws GrammarException {
        if (!initeds.contains(symbol)) {
            initeds.add(symbol);
            // subAlgorithms may be null when no symbol is handed off.
            GrammarParseAlgorithm algorithm = subAlgorithms == null ? null : subAlgorithms.get(symbol);
            if (algorithm == null) {
                initFirsts(symbol, productRules);
                initFollows(symbol, productRules);
                for (GrammarProductRule productRule : productRules.get(symbol)) {
                    for (Object right : productRule.getRights()) {
                        if (productRules.containsKey(right)) {
                            initSymbol(right, productRules, initeds);
                        }
                    }
                }
            } else {
                algorithm.init(parser, symbol, productRules);
            }
        }
    }

    /**
     * Caches an empty set before computing, so a recursive reference such as A->B x with B->A y
     * reads the partial set instead of looping. For a symbol parsed here it records each
     * alternative's first set and throws when two alternatives overlap.
     */
    private Set<Object> initFirsts(Object symbol, Map<Object, List<GrammarProductRule>> productRules) throws GrammarException {
        Set<Object> firsts = firstsMap.get(symbol);
        if (firsts == null) {
            firstsMap.put(symbol, firsts = new HashSet<>());
            if (subAlgorithms == null || !subAlgorithms.containsKey(symbol)) {
                List<ProductRuleFirsts> ruleFirstsList = new ArrayList<>();
                ruleFirstsMap.put(symbol, ruleFirstsList);
                for (GrammarProductRule productRule : productRules.get(symbol)) {
                    Object[] rights = productRule.getRights();
                    // Only immediate left recursion is caught: E->E + T throws.
                    if (rights.length > 0 && rights[0].equals(symbol)) {
                        throw new GrammarException("left recursion:" + productRule);
                    }
                    ProductRuleFirsts ruleFirsts = new ProductRuleFirsts(productRule);
                    if (rights.length == 0) {
                        ruleFirsts.firsts.add(null);
                    } else {
                        for (Object right : rights) {
                            if (!productRules.containsKey(right)) {
                                ruleFirsts.firsts.add(right);
                                // A terminal ends the prefix, so null from earlier nullable
                                // symbols is dropped: A->B c with B's firsts {b, null} gives {b,
                                // c}.
                                ruleFirsts.firsts.remove(null);
                                break;
                            } else {
                                Set<Object> symbolFirsts = initFirsts(right, productRules);
                                ruleFirsts.firsts.addAll(symbolFirsts);
                                if (!symbolFirsts.contains(null)) {
                                    ruleFirsts.firsts.remove(null);
                                    break;
                                }
                            }
                        }
                    }

                    // Each alternative is compared with the earlier ones; two nullable
                    // alternatives both contain null, so they also throw.
                    for (ProductRuleFirsts otherRuleFirsts : ruleFirstsList) {
                        if (CollectionUtils.isIntersectant(otherRuleFirsts.firsts, ruleFirsts.firsts)) {
                            throw new GrammarException("first set for " + otherRuleFirsts.productRule + " and first set for " +
                                    ruleFirsts.productRule + " is intersectant,and the first set for " +
                                    otherRuleFirsts.productRule + " is " + otherRuleFirsts.firsts + ",the first set for " + ruleFirsts.productRule +
                                    " is " + ruleFirsts.firsts);
                        }
                    }
                    // List order follows productRules order and decides parse's preference.
                    ruleFirstsList.add(ruleFirsts);
                    firsts.addAll(ruleFirsts.firsts);
                }
            } else {
                // A handed-off symbol only needs the union, for rules that reference it; it gets
                // no ruleFirstsMap entry and no overlap check.
                for (GrammarProductRule productRule : productRules.get(symbol)) {
                    Object[] rights = productRule.getRights();
                    if (rights.length == 0) {
                        firsts.add(null);
                        continue;
                    }
                    // Removals below keep a null that an earlier alternative put there.
                    boolean containedEmpty = firsts.contains(null);
                    for (Object right : rights) {
                        if (productRules.containsKey(right)) {
                            Set<Object> symbolFirsts = initFirsts(right, productRules);
                            firsts.addAll(symbolFirsts);
                            if (!symbolFirsts.contains(null)) {
                                if (!containedEmpty) firsts.remove(null);
                                break;
                            }
                        } else {
                            firsts.add(right);
                            if (!containedEmpty) firsts.remove(null);
                            break;
                        }
                    }
                }
            }
        }
        return firsts;
    }

    /**
     * Collects what can follow symbol from every occurrence in every rule. An empty set is cached
     * first so recursive lookups return the partial set; those partial copies are why init
     * rebuilds all follow sets afterwards.
     */
    private Set<Object> initFollows(Object symbol, Map<Object, List<GrammarProductRule>> productRules) throws GrammarException {
        Set<Object> follows = followsMap.get(symbol);
        if (follows == null) {
            followsMap.put(symbol, follows = new HashSet<>());

            for (List<GrammarProductRule> productRuleList : productRules.values()) {
                for (GrammarProductRule productRule : productRuleList) {
                    Object[] rights = productRule.getRights();
                    for (int i = 0; i < rights.length; i++) {
                        Object right = rights[i];
                        if (right.equals(symbol)) {
                            int j = i + 1;
                            for (; j < rights.length; j++) {
                                Object nextRight = rights[j];
                                if (!productRules.containsKey(nextRight)) {
                                    follows.add(nextRight);
                                    break;
                                }

                                // A nullable next symbol contributes its firsts and lets the scan
                                // continue.
                                Set<Object> firsts = initFirsts(nextRight, productRules);
                                follows.addAll(firsts);
                                if (!firsts.contains(null)) break;
                            }
                            // Reaching the end means the rest can vanish, so the left side's
                            // follow set is added.
                            if (j == rights.length) {
                                Object left;
                                // Skipped for the symbol itself, whose set would add nothing to
                                // itself.
                                if (!(left = productRule.getLeft()).equals(symbol))
                                    follows.addAll(initFollows(left, productRules));
                            }
                        }
                    }
                }
            }
            // Follow sets hold terminals only; parse handles end of input through a null token
            // instead.
            follows.remove(null);

            if (!completing && (subAlgorithms == null || !subAlgorithms.containsKey(symbol))) {
                Set<Object> firsts = initFirsts(symbol, productRules);
                // A nullable symbol whose firsts meet its follows leaves a token on which the
                // choice between a token-led alternative and the empty one is ambiguous; for A->x
                // B | empty with x also following A, this throws.
                if (firsts.contains(null) && CollectionUtils.isIntersectant(firsts, follows)) {
                    String message = "first set for " + symbol + " which contains empty symbol and follow set for " + symbol
                            + " is intersectant,and the first set is " + firsts + ",the follow set is " + follows + ",and the intersection is ";
                    // firsts is narrowed to the shared terminals for the message, and init then
                    // fails.
                    firsts.retainAll(follows);
                    message += firsts;
                    throw new GrammarException(message);
                }
            }
        }
        return follows;
    }

    @Override
    public GrammarSymbol parse(GrammarTokens tokens, GrammarContext context) throws GrammarException, IOException {
        return parse(startSymbol, tokens, context);
    }

    /**
     * Parses one symbol and returns what the chosen rule's product builds from the parsed right
     * side, recursing for nonterminals and matching terminals in order.
     */
    public GrammarSymbol parse(Object symbol, GrammarTokens tokens, GrammarContext context) throws GrammarException, IOException {
        GrammarParseAlgorithm algorithm = subAlgorithms == null ? null : subAlgorithms.get(symbol);
        if (algorithm != null) {
            return algorithm.parse(tokens, context);
        }
        // A null token means the input has ended.
        GrammarToken token = tokens.getToken();
        if (token == null) {
            // At end of input only a nullable alternative can finish the symbol; the first in list
            // order is taken, and its rights, all nullable nonterminals, are parsed on the same
            // ended input.
            for (ProductRuleFirsts ruleFirsts : ruleFirstsMap.get(symbol)) {
                if (ruleFirsts.firsts.contains(null)) {
                    Object[] rights = ruleFirsts.productRule.getRights();
                    GrammarSymbol[] symbols = new GrammarSymbol[rights.length];
                    for (int i = 0; i < rights.length; i++) {
                        symbols[i] = parse(rights[i], tokens, context);
                    }
                    return ruleFirsts.productRule.product(symbols, context);
                }
            }
            throw new GrammarException("not completed statement");
        } else {
            Object first = token.getType();
            Set<Object> follows;
            follows = followsMap.get(symbol);
            for (ProductRuleFirsts ruleFirsts : ruleFirstsMap.get(symbol)) {
                // First match in list order wins: for A->x B | empty with y following A, token x
                // picks the first and token y the empty one.
                if (ruleFirsts.firsts.contains(first) || (ruleFirsts.firsts.contains(null) && follows.contains(first))) {
                    Object[] rights = ruleFirsts.productRule.getRights();
                    GrammarSymbol[] symbols = new GrammarSymbol[rights.length];
                    for (int i = 0; i < rights.length; i++) {
                        Object right = rights[i];
                        GrammarSymbol grammarSymbol;
                        // Handed-off symbols are keys of productRules too, so they come through
                        // here and reach their own algorithm.
                        if (noTerminals.contains(right)) {
                            grammarSymbol = parse(right, tokens, context);
                        } else {
                            // The current token must have exactly the expected terminal type; at
                            // end of input the error position comes from context.
                            token = tokens.getToken();
                            if (token == null || !token.getType().equals(right))
                                throw new GrammarException("missing " + right, token == null ? context.getRow() : token.getRow(), token == null ? context.getColumn() : token.getColumn());
                            grammarSymbol = nextToken(tokens, context);
                        }
                        symbols[i] = grammarSymbol;
                    }
                    return ruleFirsts.productRule.product(symbols, context);
                }
            }
            // No alternative starts with this token and none that can vanish allows it to follow.
            throw new GrammarException("not matched " + token, token.getRow(), token.getColumn());
        }
    }

}
