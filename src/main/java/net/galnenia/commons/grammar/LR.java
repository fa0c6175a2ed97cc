/*
 * Runs a table-driven shift-reduce parse. Subclasses fill analyseTable with addAction, keyed by
 * state and symbol type, and set startState. parse then repeatedly looks up the action for the top
 * state and the current symbol. InputAction pushes a symbol and a state, and ReductionAction pops
 * one of each per right item and returns the produced symbol as the next one to act on. startState
 * stays at the bottom, so the state stack holds one more entry than the symbol stack.
 */
package net.galnenia.commons.grammar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 语法解析算法
 *
 */
public abstract class LR extends AbstractGrammarParseAlgorithm {
    /**
     * Performs one parse step and returns the symbol the next step acts on: the current token, or
     * a symbol produced by a reduction.
     */
    protected interface Action {
        SymbolType execute(SymbolType symbol, List<GrammarSymbol> symbolStack, List<Object> stateStack, GrammarTokens tokens, GrammarContext context) throws GrammarException, IOException;
    }

    protected class SubAlgorithmAction implements Action {
        private Object symbol;

        public SubAlgorithmAction(Object symbol) {
            this.symbol = symbol;
        }

        @Override
        public SymbolType execute(SymbolType symbol, List<GrammarSymbol> symbolStack, List<Object> stateStack, GrammarTokens tokens, GrammarContext context) throws GrammarException, IOException {
            // Leaves both stacks untouched; the symbol parsed by the selected algorithm becomes
            // the next symbol to act on.
            return subAlgorithms.get(this.symbol).parse(tokens, context);
        }
    }

    protected class InputAction implements Action {
        private Object state;

        public InputAction(Object state) {
            this.state = state;
        }

        @Override
        public SymbolType execute(SymbolType symbol, List<GrammarSymbol> symbolStack, List<Object> stateStack, GrammarTokens tokens, GrammarContext context) throws GrammarException, IOException {
            // A token is consumed and replaced by the symbol nextToken builds; a symbol produced
            // by a reduction is pushed as it is, which acts as the goto step.
            if (symbol instanceof GrammarToken) {
                symbol = nextToken(tokens, context);
            }
            symbolStack.add((GrammarSymbol) symbol);
            stateStack.add(state);
            return tokens.getToken();
        }

        @Override
        public String toString() {
            return "input(" + state + ")";
        }
    }

    protected static class ReductionAction implements Action {
        private GrammarProductRule productRule;

        public ReductionAction(GrammarProductRule productRule) {
            this.productRule = productRule;
        }

        @Override
        public SymbolType execute(SymbolType symbol, List<GrammarSymbol> symbolStack, List<Object> stateStack, GrammarTokens tokens, GrammarContext context) throws GrammarException {
            int length = productRule.getRights().length;
            int stackSize = symbolStack.size();
            GrammarSymbol[] symbols = symbolStack.subList(stackSize - length, stackSize).toArray(new GrammarSymbol[length]);//取出产法式对应的语法符号
            // States are offset by one for startState, hence i + 1. With 3 symbols, 4 states and a
            // rule of length 2, symbols 1, 2 and states 2, 3 go, leaving one symbol and states 0,
            // 1. An empty right side removes nothing.
            for (int n = stackSize - length, i = stackSize - 1; i >= n; i--) {//移除对应的状态和符号
                symbolStack.remove(i);
                stateStack.remove(i + 1);
            }
            return productRule.product(symbols, context);//匹配产法式
        }
    }

    /**
     * Maps state to symbol type to action; a missing entry means the pair has no action.
     */
    protected Map<Object, Map<Object, Action>> analyseTable = new HashMap<Object, Map<Object, Action>>();
    protected Object startState;

    @Override
    public int getAheadCount(){
        return 1;
    }

    /**
     * A second action for the same state and symbol is a conflict and is rejected, so each lookup
     * yields at most one action.
     */
    protected void addAction(Object state, Object symbol, Action action) throws GrammarException {
        Map<Object, Action> actionMap = analyseTable.get(state);
        if (actionMap == null) {
            analyseTable.put(state, actionMap = new HashMap<Object, Action>());
        } else if (actionMap.containsKey(symbol)) {
            throw new GrammarException("action for <" + state + "," + symbol + "> is uncertain");
        }
        actionMap.put(symbol, action);
    }

    protected Action getAction(Object state, Object symbol) {
        Map<Object, Action> actionMap = analyseTable.get(state);
        return actionMap == null ? null : actionMap.get(symbol);
    }

    @Override
    public GrammarSymbol parse(GrammarTokens tokens, GrammarContext context) throws GrammarException, IOException {
        List<GrammarSymbol> symbolStack = new ArrayList<GrammarSymbol>();
        List<Object> stateStack = new ArrayList<Object>();
        stateStack.add(startState);
        SymbolType symbol = tokens.getToken();
        while (true) {
            Object state = stateStack.get(stateStack.size() - 1);//取出当前状态
            // A null symbol, meaning end of input, is looked up under the null type.
            Action action = getAction(state, symbol == null ? null : (symbol.getType()));//根据当前状态和标签返回动作
            if (action == null) {//如果下一个动作为空
                // Accept: a reduction has returned the start symbol and left the symbol stack
                // empty.
                if (symbolStack.size() == 0 && symbol instanceof GrammarSymbol && ((GrammarSymbol) symbol).getType().equals(startSymbol)) {
                    return (GrammarSymbol) symbol;
                }
                GrammarToken currentToken = tokens.getToken();
                if (currentToken == null) {
                    throw new GrammarException("not completed statement");
                }
                throw new GrammarException("not matched " + currentToken, currentToken.getRow(), currentToken.getColumn());
            } else {
                symbol = action.execute(symbol, symbolStack, stateStack, tokens, context);
            }
        }
    }
}
