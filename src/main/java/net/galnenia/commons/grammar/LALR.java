/*
 * Builds the action table of a bottom-up parser from sets of LR items, reducing each complete item
 * on the follow set of its rule's left side. init closes the start symbol's rules into the start
 * state, then makeNextItemSet walks every transition depth-first: itemSets gives equal item sets
 * one shared instance, and itemSetMap records each state's successors by symbol. A second pass
 * turns those records into shift and reduction actions through the inherited addAction. getFollows
 * and getFirsts fill their caches for the whole grammar on first use. All work maps are needed
 * only while init runs and are released at its end.
 */
package net.galnenia.commons.grammar;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 向前LR算法
 *
 */
public class LALR extends LR {

    /**
     * LR算法中的项目
     */
    private class Item {
        private GrammarProductRule productRule;
        /**
         * Counts the right-side symbols already matched, from 0 to rights.length; a value equal to
         * the length marks a complete item, ready to reduce.
         */
        private int position;

        private Object symbol;

        private Item(GrammarProductRule productRule, int position) {
            this.productRule = productRule;
            this.position = position;
        }

        /**
         * Rules are compared by identity, so two items are equal only when they share the same
         * rule object and dot; item sets are compared by content through this and hashCode.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Item)) return false;

            Item item = (Item) obj;

            return position == item.position &&
                    productRule == item.productRule;
        }

        @Override
        public int hashCode() {
            return 31 * productRule.hashCode() + position;
        }

        @Override
        public String toString() {
            // Prints the dot before the symbol at position, e.g. rule S->a b at position 1 gives
            // "S->[a]·[b]".
            StringBuilder buffer = new StringBuilder();
            buffer.append(productRule.getLeft() + "->");
            Object[] rights = productRule.getRights();
            for (int i = 0; i < rights.length; i++) {
                if (i == position) buffer.append("·");
                buffer.append("[" + rights[i] + "]");
            }
            return buffer.toString();
        }
    }

    /**
     * Successor table: each state maps a symbol to the state reached on it; the value is null for
     * a state whose items are all complete.
     */
    private Map<Set<Item>, Map<Object, Set<Item>>> itemSetMap = new HashMap<>();

    /**
     * Maps an item set to the first equal instance built, so a state reached twice is stored once;
     * sets must not change once used as keys here or in itemSetMap, since their hash depends on
     * their content.
     */
    private Map<Set<Item>, Set<Item>> itemSets = new HashMap<>();
    /**
     * Caches keyed by nonterminal; in a first set null means the symbol can derive empty, in a
     * follow set it is the end marker.
     */
    private Map<Object, Set<Object>> followsMap = new HashMap<>();
    private Map<Object, Set<Object>> firstsMap = new HashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public void init(GrammarParser parser, Object startSymbol, Map<Object, List<GrammarProductRule>> productRules) throws GrammarException {
        init(parser, startSymbol);
        Set<Item> startItemSet = new HashSet<>();
        // startState is the same set object that the closures below fill.
        this.startState = startItemSet;
        // The start state is the closure of every rule of the start symbol with its dot at 0; the
        // start symbol must have an entry in productRules.
        for (GrammarProductRule productRule : productRules.get(startSymbol)) {
            makeClosure(new Item(productRule, 0), startItemSet, productRules);
        }
        // Replaced by makeNextItemSet once the start state's successors are known.
        itemSetMap.put(startItemSet, new HashMap<>());
        // Registering the start state lets a transition back to it reuse this instance.
        itemSets.put(startItemSet, startItemSet);
        makeNextItemSet(startItemSet, productRules);
        itemSets = null;
        for (Map.Entry<Set<Item>, Map<Object, Set<Item>>> entry : itemSetMap.entrySet()) {
            Set<Item> itemSet = entry.getKey();
            for (Item item : itemSet) {
                Object[] rights = item.productRule.getRights();
                // A complete item such as E->E + T at position 3 adds a reduction on every follow
                // symbol of E.
                if (item.position == rights.length) {
                    for (Object symbol : getFollows(item.productRule.getLeft(), productRules)) {
                        addAction(itemSet, symbol, new ReductionAction(item.productRule));
                    }
                } else {
                    Object symbol = rights[item.position];
                    // An incomplete item shifts or goes to the state reached on the symbol after
                    // its dot, which makeNextItemSet always recorded.
                    // Items sharing that symbol share the one successor, so its shift is added once.
                    if (!(getAction(itemSet, symbol) instanceof InputAction))
                        addAction(itemSet, symbol, new InputAction(entry.getValue().get(symbol)));
                }
            }
        }
        followsMap = null;
        firstsMap = null;
        itemSetMap = null;
    }

    /**
     * Adds item and, when its dot stands before a nonterminal, every rule of that nonterminal at
     * position 0, recursively; the contains check ends the recursion for recursive rules such as
     * E->E + T.
     */
    private void makeClosure(Item item, Set<Item> itemSet, Map<Object, List<GrammarProductRule>> productRules) {
        if (!itemSet.contains(item)) {
            itemSet.add(item);
            Object[] rights = item.productRule.getRights();
            Object nextSymbol;
            // Only keys of productRules are nonterminals; a terminal or a dot at the end adds
            // nothing more.
            if (item.position < rights.length && productRules.containsKey((nextSymbol = rights[item.position]))) {
                for (GrammarProductRule productRule : productRules.get(nextSymbol)) {
                    makeClosure(new Item(productRule, 0), itemSet, productRules);
                }
            }
        }
    }

    /**
     * Computes the successors of itemSet and recurses into each new one, so the single call from
     * init builds the whole state graph. Items are grouped by the symbol after their dot, and each
     * group's advanced items are closed into one set: A->·a B and A->·a C both advance on a into
     * the set {A->a·B, A->a·C} plus its closure.
     */
    private void makeNextItemSet(Set<Item> itemSet, Map<Object, List<GrammarProductRule>> productRules) {
        // Stays null when every item is complete, and that null is what gets recorded.
        Map<Object, Set<Item>> nextItemMap = null;
        for (Item item : itemSet) {
            Object[] rights = item.productRule.getRights();
            if (item.position < rights.length) {
                Object symbol = rights[item.position];
                if (nextItemMap == null) nextItemMap = new HashMap<>();
                Set<Item> nextItemSet = nextItemMap.get(symbol);
                if (nextItemSet == null) {
                    nextItemMap.put(symbol, nextItemSet = new HashSet<>());
                }
                makeClosure(new Item(item.productRule, item.position + 1), nextItemSet, productRules);
            }
        }
        if (nextItemMap != null) {
            for (Map.Entry<Object, Set<Item>> entry : nextItemMap.entrySet()) {
                // Each new set is fully built before this lookup, so its hash is stable as a key.
                Set<Item> nextItemSet = entry.getValue(), existedItemSet = itemSets.get(nextItemSet);
                if (existedItemSet == null) {
                    itemSets.put(nextItemSet, nextItemSet);
                    // Registered before recursing, so a cycle back to this state finds it and
                    // stops.
                    makeNextItemSet(nextItemSet, productRules);
                } else {
                    // The existing equal state replaces the new copy, so transitions point at the
                    // instance used as a key in itemSetMap.
                    entry.setValue(existedItemSet);
                }
            }
        }
        // Recorded after the recursion, under the instance registered in itemSets.
        itemSetMap.put(itemSet, nextItemMap);
    }

    /**
     * Returns the terminals that can begin symbol, plus null when it can derive empty; symbol is
     * expected to be a key of productRules. The first call computes every nonterminal at once,
     * later calls read the cache.
     */
    private Set<Object> getFirsts(Object symbol, Map<Object, List<GrammarProductRule>> productRules) throws GrammarException {
        Set<Object> firsts = firstsMap.get(symbol);
        if (firsts == null) {
            // Every symbol with rules is cached with an empty set, then all rules are scanned again
            // until no set grows, so a recursive symbol reads the partial result instead of looping
            // and every set still ends complete.
            for (Object left : productRules.keySet()) firstsMap.put(left, new HashSet<>());
            boolean changed;
            do {
                changed = false;
                for (Object left : productRules.keySet()) {
                    firsts = firstsMap.get(left);
                    int size = firsts.size();
                    for (GrammarProductRule productRule : productRules.get(left)) {
                        Object[] rights = productRule.getRights();
                        // An empty rule makes its left side nullable.
                        if (rights.length == 0) {
                            firsts.add(null);
                            continue;
                        }
                        // The null removals below only undo a null added by this rule's own
                        // nullable prefix: with A->(empty) and A->B c, B nullable, the null from
                        // the first rule stays.
                        boolean containedEmpty = firsts.contains(null);
                        for (Object right : rights) {
                            if (productRules.containsKey(right)) {
                                // All nonterminals are already cached, so this returns the
                                // current, possibly partial, set without recursing.
                                Set<Object> symbolFirsts = getFirsts(right, productRules);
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
                    // Sets only gain members across passes, so unchanged sizes everywhere mean the
                    // loop has reached its fixed point.
                    if (firsts.size() != size) changed = true;
                }
            } while (changed);
            firsts = firstsMap.get(symbol);
        }
        return firsts;
    }

    /**
     * Returns the terminals that can come right after symbol in a derivation, with null as the end
     * marker. All nonterminals are computed on the first call by a fixed-point loop, as in
     * getFirsts.
     */
    private Set<Object> getFollows(Object symbol, Map<Object, List<GrammarProductRule>> productRules) throws GrammarException {
        Set<Object> follows = followsMap.get(symbol);
        if (follows == null) {
            // Every symbol with rules is cached with an empty set, then all follow sets are
            // rebuilt again until no set grows, so mutually dependent symbols end complete.
            for (Object left : productRules.keySet()) followsMap.put(left, new HashSet<>());
            boolean changed;
            do {
                changed = false;
                for (Object target : productRules.keySet()) {
                    follows = followsMap.get(target);
                    int size = follows.size();
                    // The end marker follows the parser's start symbol.
                    if (target.equals(parser.getStartSymbol())) follows.add(null);
                    for (List<GrammarProductRule> productRuleList : productRules.values()) {
                        for (GrammarProductRule productRule : productRuleList) {
                            Object[] rights = productRule.getRights();
                            for (int i = 0; i < rights.length; i++) {
                                Object right = rights[i];
                                if (right.equals(target)) {
                                    int j = i + 1;
                                    for (; j < rights.length; j++) {
                                        Object nextRight = rights[j];
                                        if (!productRules.containsKey(nextRight)) {
                                            follows.add(nextRight);
                                            break;
                                        }
                                        Set<Object> firsts = getFirsts(nextRight, productRules);
                                        // A nullable next symbol lets the scan continue; the null
                                        // taken from its first set is dropped again unless already
                                        // present, so null here only ever means end of input.
                                        boolean followsHadEmpty = follows.contains(null);
                                        follows.addAll(firsts);
                                        if (!firsts.contains(null)) break;
                                        else if (!followsHadEmpty) follows.remove(null);
                                    }
                                    // j at the end means everything after target can vanish or
                                    // target is last, so what follows the rule's left side follows
                                    // target too: in E->T E' with E' nullable, T gets the follow
                                    // set of E.
                                    if (j == rights.length) {
                                        follows.addAll(getFollows(productRule.getLeft(), productRules));
                                    }
                                }
                            }
                        }
                    }
                    if (follows.size() != size) changed = true;
                }
            } while (changed);
            follows = followsMap.get(symbol);
        }
        return follows;
    }
}
