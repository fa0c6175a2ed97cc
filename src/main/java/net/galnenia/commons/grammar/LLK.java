/*
 * Builds a lookahead tree for each production of every nonterminal reachable from the start
 * symbol, then parses by recursive descent, choosing the production whose tree matches the
 * upcoming tokens. init walks the grammar, and initFirsts builds the first-token nodes, pulling in
 * follow tokens through initFlows when a production can derive nothing. When two productions of
 * one nonterminal share a path, initNexts deepens the shared leaf by one token and raises
 * aheadCount. Each node carries ProductRuleChain records of where its token came from, and
 * deepening resumes from them. A null node type is an end marker meaning the production may finish
 * there, and init must run before parse.
 */
package net.galnenia.commons.grammar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * LL(K)语法解析算法，能用于向前看，但只能向前看K个字符
 *
 * 算法会检验文法是否是LL(K)文法，所以可以确保不发生冲突
 */
public class LLK implements GrammarParseAlgorithm{
    /**
     * Records where a lookahead token came from: a production and an index into its right side.
     * When that right item is a nonterminal, the nested chains give the positions inside that
     * nonterminal's productions, so a chain is a path down the derivation to the terminal.
     * Equality and hashing use only productRule and index and ignore the nested chains.
     */
    private static class ProductRuleChain{
        GrammarProductRule productRule;
        int index;
        /**
         * Null until the first nested chain is added; null means the token sits directly at index
         * in productRule.
         */
        Set<ProductRuleChain> productRuleChains;

        ProductRuleChain(GrammarProductRule productRule, int index){
            this.productRule = productRule;
            this.index = index;
        }

        /**
         * Find-or-create: it returns an existing child with the same production and index, so
         * repeated merges never duplicate a position. The set is created lazily.
         */
        ProductRuleChain addProductRuleChain(GrammarProductRule productRule, int index){
            if(productRuleChains!=null){
                for(ProductRuleChain productRuleChain : productRuleChains){
                    if(productRuleChain.productRule.equals(productRule) && productRuleChain.index ==index){
                        return productRuleChain;
                    }
                }
            }else{
                productRuleChains = new HashSet<ProductRuleChain>();
            }
            ProductRuleChain productRuleChain = new ProductRuleChain(productRule, index);
            productRuleChains.add(productRuleChain);
            return productRuleChain;
        }

        /**
         * Merges the argument's chain tree into this one level by level, reusing matching
         * children; the argument is only read.
         */
        void addProductRuleChain(ProductRuleChain productRuleChain1){
            ProductRuleChain productRuleChain = addProductRuleChain(productRuleChain1.productRule, productRuleChain1.index);
            if(productRuleChain1.productRuleChains!=null){
                for(ProductRuleChain productRuleChain11: productRuleChain1.productRuleChains){
                    productRuleChain.addProductRuleChain(productRuleChain11);
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ProductRuleChain that = (ProductRuleChain) o;

            return index == that.index && productRule.equals(that.productRule);
        }

        @Override
        public int hashCode() {
            int result = productRule.hashCode();
            result = 31 * result + index;
            return result;
        }
    }

    /**
     * A set of lookahead nodes keyed by token type, in which a null type is the end marker meaning
     * the production may finish at this point. nodes must be non-null before addNode, isEnd or
     * removeEnd is called.
     */
    private static class NodeList{
        Set<Node> nodes;

        /**
         * Linear find-or-create by type, treating null as equal to null, which is consistent with
         * Node.equals.
         */
        public Node addNode(Object type){
            for(Node node: nodes){
                if(node.type==null){
                    if(type==null){
                        return node;
                    }
                }else if(node.type.equals(type)){
                    return node;
                }
            }
            Node node = new Node(type);
            nodes.add(node);
            return node;
        }

        public boolean isEnd(){
            for(Node node: nodes){
                if(node.type==null) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Removes the end marker if present; addNode reuses an existing one, so a set holds at
         * most one.
         */
        public void removeEnd(){
            Iterator<Node> iterator = nodes.iterator();
            while(iterator.hasNext()){
                Node node = iterator.next();
                if(node.type==null){
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * One lookahead token position, whose inherited nodes are the tokens that may follow it. nodes
     * stays null until initNexts deepens the node, so null nodes marks a leaf that already decides
     * the production.
     */
    private static class Node extends NodeList {
        Object type;
        Set<ProductRuleChain> productRuleChains;

        {
            productRuleChains = new HashSet<ProductRuleChain>();
        }

        Node(Object type){
            this.type = type;
        }

        /**
         * Peeks along this tree. The current token must equal type, and at a leaf that is enough.
         * Otherwise the stream advances, and some child must match the next token; if the input
         * ends there, an end-marker child is required instead.
         */
        boolean match(GrammarTokens tokens)throws GrammarException, IOException {
            GrammarToken token = tokens.getToken();
            // A null token here throws, so this is only used when input remains. An end marker
            // never matches a token.
            if(type!=null && type.equals(token.getType())){
                if(nodes==null){
                    return true;
                }else{
                    boolean matched = false;
                    if(tokens.nextToken()){
                        for(Node node: nodes){
                            if(node.match(tokens)){
                                matched = true;
                                break;
                            }
                        }
                    }else{
                        matched=isEnd();
                    }
                    // Undoes the nextToken step so that the match only peeks and parse still sees
                    // this node's token as current.
                    tokens.preToken();
                    return matched;
                }
            }else{
                return false;
            }
        }

        /**
         * Compares the trees of two different productions at the same position. It returns a
         * one-element list holding the leaf where the two paths still agree, which must be
         * deepened. It returns a list holding null when both paths reach the end marker together,
         * and null when they diverge.
         */
        List<Node> match(Node node){
            if (!type.equals(node.type)) {
                return null;
            }
            List<Node> productRuleNodes = new ArrayList<Node>();
            return match(node, productRuleNodes) ? productRuleNodes : null;
        }

        boolean match(Node node, List<Node> productRuleNodes){
            if(nodes==null){
                productRuleNodes.add(this);
                return true;
            }
            // Only one side is deepened at a time, so the other may still be a leaf; it is then
            // the node to deepen.
            if(node.nodes==null){
                productRuleNodes.add(node);
                return true;
            }
            // Children are paired by type. Types are unique within a set, so after the single
            // same-typed child of node has been tried, break skips the rest.
            for(Node node0: nodes){
                for(Node node1: node.nodes){
                    if(node0.type==null){
                        if(node1.type==null){
                            productRuleNodes.add(null);
                            return true;
                        }
                    }else if(node0.type.equals(node1.type)){
                        if (node0.match(node1, productRuleNodes)) {
                            return true;
                        }
                        break;
                    }
                }
            }
            return false;
        }

        /**
         * The same find-or-create as in ProductRuleChain, applied to this node's top-level chains.
         */
        ProductRuleChain addProductRuleChain(GrammarProductRule productRule, int index){
            for(ProductRuleChain productRuleChain : productRuleChains) {
                if (productRuleChain.productRule.equals(productRule) && productRuleChain.index == index) {
                    return productRuleChain;
                }
            }
            ProductRuleChain productRuleChain = new ProductRuleChain(productRule, index);
            productRuleChains.add(productRuleChain);
            return productRuleChain;
        }

        /**
         * Equality depends only on type, so a node set holds at most one node per token type plus
         * one end marker; chains and children are ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Node node = (Node) o;
            return type !=null ?type.equals(node.type) :node.type ==null;
        }

        @Override
        public int hashCode() {
            // An end-marker node has a null type and hashes to 0.
            return type!=null ? type.hashCode() : 0;
        }

        @Override
        public String toString() {
            return type.toString();
        }
    }

    /**
     * Root lookahead nodes of one production; nodes starts empty so addNode can be used at once.
     */
    private static class ProductRuleFirsts extends NodeList{
        private GrammarProductRule productRule;

        private ProductRuleFirsts(GrammarProductRule productRule) {
            this.productRule = productRule;
            this.nodes = new HashSet<Node>();
        }
    }

    /**
     * Holds one ProductRuleFirsts per production of each nonterminal, in production order, and
     * parse tries them in that order. initFirsts also uses it as its memo.
     */
    private Map<Object, List<ProductRuleFirsts>> ruleFirstsMap = new HashMap<Object, List<ProductRuleFirsts>>();
    /**
     * Key set of the rules map; parse treats a right item in it as a nonterminal and anything else
     * as a terminal.
     */
    private Set<Object> noTerminals;
    /**
     * Longest lookahead the trees need; it starts at 1 and only grows, in initNexts.
     */
    private int aheadCount = 1;
    protected GrammarParser parser;
    protected Object startSymbol;
    /**
     * Left sides whose follow is being collected, so cyclic follows stop.
     */
    private Set<Object> flowLefts = new HashSet<Object>();

    @Override
    public void init(GrammarParser parser, Object startSymbol, Map<Object, List<GrammarProductRule>> productRules) throws GrammarException {
        this.parser = parser;
        this.startSymbol = startSymbol;
        noTerminals = productRules.keySet();
        // initeds stops the walk at nonterminals already visited, so recursive grammars terminate.
        initSymbol(startSymbol, productRules, new HashSet<Object>());
    }

    /**
     * Depth-first over the nonterminals reachable from left through right sides, building each
     * one's trees once.
     */
    private void initSymbol(Object left, Map<Object, List<GrammarProductRule>> productRules, Set<Object> initeds)throws GrammarException{
        if(!initeds.contains(left)){
            initeds.add(left);
            initFirsts(left, productRules);
            for(GrammarProductRule productRule: productRules.get(left)){
                for(Object item: productRule.getRights()){
                    if(productRules.containsKey(item)){
                        initSymbol(item, productRules, initeds);
                    }
                }
            }
        }
    }

    private List<ProductRuleFirsts> initFirsts(Object left, Map<Object, List<GrammarProductRule>> productRules)throws GrammarException{
        List<ProductRuleFirsts> ruleFirstsList = ruleFirstsMap.get(left);
        if(ruleFirstsList==null){
            // The list is stored before it is filled, so a recursive request for left from an
            // inner nonterminal gets the partly built list instead of recursing without end.
            ruleFirstsMap.put(left, ruleFirstsList = new ArrayList<ProductRuleFirsts>());
            for(GrammarProductRule productRule: productRules.get(left)){
                Object[] productRuleRights = productRule.getRights();
                // Direct left recursion, where the first right item is left itself, is rejected.
                if(productRuleRights.length>0 &&productRuleRights[0].equals(left)){
                    throw new GrammarException("left recursion:"+ productRule);
                }
                ProductRuleFirsts ruleFirsts = new ProductRuleFirsts(productRule);
                ruleFirstsList.add(ruleFirsts);
                initFirsts(ruleFirsts, productRule,0,productRules);
                // A production that may derive nothing is chosen by the tokens that can follow
                // left, so those are added to its tree.
                if(ruleFirsts.isEnd()){
                    initFlows(ruleFirsts, productRule.getLeft(),productRules);
                }
            }
            // Repeats until no two productions overlap. Each overlap deepens one leaf and restarts
            // the scan. For A → x y and A → x z, the first pass deepens the first x leaf to {y}.
            // The next pass deepens the other leaf to {z}, and the third finds y and z disjoint
            // and stops with aheadCount 2.
            boolean isContinue = true;
            while(isContinue){
                isContinue = false;
                L1:for(ProductRuleFirsts ruleFirsts: ruleFirstsList){
                    for(ProductRuleFirsts ruleFirsts1: ruleFirstsList){
                        if(ruleFirsts1==ruleFirsts){
                            continue;
                        }
                        for(Node node0: ruleFirsts.nodes){
                            for(Node node1: ruleFirsts1.nodes){
                                // Two productions that may both end here cannot be told apart.
                                if(node0.type==null){
                                    if(node1.type==null){
                                        throw new GrammarException(ruleFirsts1.productRule+" and "+ruleFirsts.productRule+" are both end product rule");
                                    }
                                }else if(node0.type.equals(node1.type)){
                                    List<Node> productRuleNodes = node0.match(node1);
                                    if(productRuleNodes!=null){
                                        // A trailing null means both paths reach the end marker
                                        // through identical tokens, so no lookahead separates
                                        // them.
                                        if(productRuleNodes.get(productRuleNodes.size()-1)==null){
                                            throw new GrammarException(ruleFirsts1.productRule+" and "+ruleFirsts.productRule+" are conflicting.");
                                        }else{
                                            initNexts(productRuleNodes, productRules);
                                        }
                                        isContinue = true;
                                        break L1;
                                    }
                                    // Types are unique within a set, so no other node1 can share
                                    // node0's type.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return ruleFirstsList;
    }

    /**
     * Adds to node the tokens that can start productRule's right side from index on, attaching
     * chain (productRule, i) and the nested chains of any nonterminal crossed. It walks past
     * nullable nonterminals and stops at the first terminal or non-nullable nonterminal, dropping
     * the end marker there. An end marker survives only if the whole remainder may be empty, and
     * an index at the end adds just the end marker.
     */
    private void initFirsts(NodeList node, GrammarProductRule productRule, int index, Map<Object, List<GrammarProductRule>> productRules)throws GrammarException{
        Object[] rights = productRule.getRights();
        if(rights.length!=index){
            // Records whether node already had an end marker, so that a non-nullable nonterminal
            // does not remove one placed by an earlier call.
            boolean isEnd = node.isEnd();
            for (int i = index, n = rights.length; i < n; i++) {
                Object right = rights[i];
                if(productRules.containsKey(right)){
                    List<ProductRuleFirsts> ruleFirstsList = initFirsts(right, productRules);
                    // Despite its name, this becomes true when right may derive nothing (one of
                    // its firsts is an end marker), which means the walk must go on to the next
                    // item.
                    boolean notCanEnd = false;
                    for(ProductRuleFirsts ruleFirsts: ruleFirstsList){
                        for(Node node0: ruleFirsts.nodes){
                            ProductRuleChain productRuleChain0 = null;
                            for(ProductRuleChain productRuleChain: node0.productRuleChains){
                                Object left = productRuleChain.productRule.getLeft();
                                // A nested chain is copied only when its production belongs to
                                // right or to productRule's left.
                                if(left.equals(right) || left.equals(productRule.getLeft())){
                                    if(productRuleChain0==null){
                                        productRuleChain0 = node.addNode(node0.type).addProductRuleChain(productRule, i);
                                    }
                                    productRuleChain0.addProductRuleChain(productRuleChain);
                                    if(node0.type==null){
                                        notCanEnd = true;
                                    }
                                }
                            }
                        }
                    }
                    if(!notCanEnd){
                        if(!isEnd) {
                            node.removeEnd();
                        }
                        return;
                    }
                }else{
                    // A terminal fixes the next token, so later items add nothing and an end
                    // marker left by earlier nullable items is dropped.
                    node.addNode(right).addProductRuleChain(productRule, i);
                    node.removeEnd();
                    return;
                }
            }
        }else{
            // Empty remainder: the production may end here.
            node.addNode(null).addProductRuleChain(productRule, 0);
        }
    }

    /**
     * Adds the follow of left, that is, the tokens that can come after each occurrence of left on
     * any right side in the grammar.
     */
    private void initFlows(NodeList nodes, Object left, Map<Object, List<GrammarProductRule>> productRules)throws GrammarException{
        for(List<GrammarProductRule> productRuleList: productRules.values()){
            for(GrammarProductRule productRule: productRuleList){
                Object[] rights = productRule.getRights();
                for (int i = 0; i < rights.length; i++) {
                    Object right = rights[i];
                    if(right.equals(left)){//在产法式中找到了左值，需要寻找在产法式中紧跟随左值的终结符
                        initFlows(nodes, productRule, i, productRules);
                    }
                }
            }
        }
    }

    /**
     * Adds the tokens that can come after position index in productRule. Like initFirsts, it walks
     * past nullable nonterminals and copies their firsts, end markers included, under chain
     * (productRule, i).
     */
    private void initFlows(NodeList nodes, GrammarProductRule productRule, int index, Map<Object, List<GrammarProductRule>> productRules)throws GrammarException{
        int i = index + 1;
        Object[] rights = productRule.getRights();
        // i lives outside the loop because it stays below rights.length after a break and reaches
        // the end only when every later item is nullable.
        for (int n = rights.length; i < n; i++) {
            Object right = rights[i];
            if(productRules.containsKey(right)){
                boolean notCanEnd = false;
                List<ProductRuleFirsts> ruleFirstsList = initFirsts(right, productRules);
                for (ProductRuleFirsts ruleFirsts:ruleFirstsList) {
                    for (Node node : ruleFirsts.nodes) {
                        if (node.type == null) {
                            notCanEnd = true;
                        }
                        ProductRuleChain productRuleChain0 = nodes.addNode(node.type).addProductRuleChain(productRule, i);
                        for (ProductRuleChain productRuleChain : node.productRuleChains) {
                            productRuleChain0.addProductRuleChain(productRuleChain);
                        }
                    }
                }
                if(!notCanEnd){
                    nodes.removeEnd();
                    break;
                }
            }else{
                nodes.addNode(right).addProductRuleChain(productRule, i);
                break;
            }
        }
        // All the rest was nullable. After the start symbol, the input may end. The follow of the
        // enclosing rule's left side is taken too, unless that left side is already being followed.
        if(i == rights.length){
            Object left = productRule.getLeft();
            if(left.equals(startSymbol)){
                nodes.addNode(null).addProductRuleChain(productRule, i);
            }
            if(flowLefts.add(left)) {
                try {
                    initFlows(nodes, left, productRules);
                } finally {
                    flowLefts.remove(left);
                }
            }
        }
    }

    /**
     * The list from Node.match holds one leaf; that leaf is deepened, and the lookahead count
     * passed is the list size plus one.
     */
    private void initNexts(List<Node> productRuleNodes, Map<Object, List<GrammarProductRule>> productRules)throws GrammarException{
        initNexts(productRuleNodes.get(productRuleNodes.size()-1), productRuleNodes.size()+1, productRules);
    }

    /**
     * Raises aheadCount, then deepens node only once: a leaf whose nodes are already set is
     * skipped.
     */
    private void initNexts(Node node, int aheadCount, Map<Object, List<GrammarProductRule>> productRules)throws GrammarException{
        if(aheadCount>this.aheadCount){
            this.aheadCount = aheadCount;
        }
        if(node.nodes==null){
            node.nodes = new HashSet<Node>();
            for(ProductRuleChain productRuleChain: node.productRuleChains){
                initNexts(node, productRuleChain, productRules);
            }
        }
    }

    /**
     * Without nested chains the token sat directly in productRule, so the next tokens start at
     * index+1 there. Otherwise the inner positions are deepened first. If node then has an end
     * marker, initFlows adds tokens that follow from the enclosing production.
     */
    private void initNexts(Node node, ProductRuleChain productRuleChain, Map<Object, List<GrammarProductRule>> productRules)throws GrammarException{
        if(productRuleChain.productRuleChains==null){
            initFirsts(node, productRuleChain.productRule, productRuleChain.index+1, productRules);
        }else{
            for(ProductRuleChain productRuleChain1: productRuleChain.productRuleChains){
                initNexts(node, productRuleChain1, productRules);
            }
            if(node.isEnd()){
                initFlows(node, productRuleChain.productRule, productRuleChain.index + 1, productRules);
            }
        }
    }

    @Override
    public int getAheadCount() {
        return aheadCount;
    }

    @Override
    public GrammarSymbol parse(GrammarTokens tokens, GrammarContext context) throws GrammarException, IOException {
        return parse(startSymbol, tokens, context);
    }

    /**
     * One recursive-descent step for a nonterminal symbol. At end of input it takes the first
     * production whose tree has an end marker and parses each right item. Otherwise it takes the
     * first production with a node accepted by Node.match. A nullable production is reached
     * through its follow tokens, since an end marker never matches a token.
     */
    public GrammarSymbol parse(Object symbol, GrammarTokens tokens, GrammarContext context) throws GrammarException, IOException {
        GrammarToken currentToken = tokens.getToken();
        if(currentToken==null) {
            for (ProductRuleFirsts ruleFirsts : ruleFirstsMap.get(symbol)) {
                if (ruleFirsts.isEnd()) {
                    Object[] rights = ruleFirsts.productRule.getRights();
                    GrammarSymbol[] symbols = new GrammarSymbol[rights.length];
                    for (int i = 0; i < rights.length; i++) {
                        symbols[i] = parse(rights[i], tokens, context);
                    }
                    return ruleFirsts.productRule.product(symbols, context);
                }
            }
            throw new GrammarException("not completed statement");
        }else{
            for(ProductRuleFirsts ruleFirsts: ruleFirstsMap.get(symbol)){
                for(Node node : ruleFirsts.nodes){
                    // The match only peeks; tokens are consumed below, one per terminal.
                    if(node.match(tokens)){
                        Object[] rights = ruleFirsts.productRule.getRights();
                        GrammarSymbol[] symbols = new GrammarSymbol[rights.length];
                        for(int i = 0; i < rights.length; i++){
                            Object type = rights[i];
                            GrammarSymbol symbol1;
                            if(noTerminals.contains(type)){
                                symbol1 = parse(type , tokens, context);
                            }else{
                                currentToken = tokens.getToken();
                                // The terminal is checked before it is consumed; at end of input
                                // the error uses the context's position.
                                if(currentToken==null || (!currentToken.getType().equals(type))){
                                    throw new GrammarException("missing "+ type, currentToken==null?context.getRow():currentToken.getRow(), currentToken==null?context.getColumn():currentToken.getColumn());
                                }
                                symbol1 = nextToken(tokens, context);
                            }
                            symbols[i] = symbol1;
                        }
                        return ruleFirsts.productRule.product(symbols, context);
                    }
                }
            }
            throw new GrammarException("not matched "+ currentToken, currentToken.getRow(), currentToken.getColumn());
        }
    }

    /**
     * Consumes the current token through the parser, which returns the symbol built from it.
     */
    protected final GrammarSymbol nextToken(GrammarTokens tokens, GrammarContext context) throws GrammarException, IOException{
        return parser.nextToken(tokens, context);
    }
}
