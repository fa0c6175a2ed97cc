/*
 * Builds a small expression language with GrammarParser and parses it with both LL1 and LALR,
 * checking the tree shape, the evaluated values and the row and column of errors. Calculator
 * registers a number token, an operator table for <expr> over <item>, bracket and number items,
 * and the annotated production methods of Rules. A parse returns a tree of Const, Apply and Max
 * nodes that eval computes. Operators with a lower level bind tighter, so * at 20 groups before +
 * at 30. The last tests build small parsers inline: one grammar LL1 rejects, and grammars with
 * nullable or mutually recursive symbols.
 */
package net.galnenia.commons.grammar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class GrammarParserTest {

    /**
     * A node of the parsed tree; toString shows the grouping.
     */
    abstract static class Node extends AbstractGrammarElement {
        /**
         * Returns an Integer or a Boolean; the casts in Apply and Max throw ClassCastException
         * when the types are mixed.
         */
        abstract Object eval();
    }

    static class Const extends Node {
        final Object value;

        Const(Object value) {
            this.value = value;
        }

        Object eval() {
            return value;
        }

        public String toString() {
            return String.valueOf(value);
        }
    }

    static class Apply extends Node {
        final String op;
        final Node left, right;

        Apply(String op, Node left, Node right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        Object eval() {
            Object b = right.eval();
            // A null left marks a prefix operator: - negates an Integer, and any other prefix
            // operator is applied as not to a Boolean.
            if (left == null) return op.equals("-") ? -(Integer) b : !(Boolean) b;
            Object a = left.eval();
            switch (op) {
                case "+": return (Integer) a + (Integer) b;
                case "-": return (Integer) a - (Integer) b;
                case "*": return (Integer) a * (Integer) b;
                case "/": return (Integer) a / (Integer) b;
                case "<": return (Integer) a < (Integer) b;
                case "=": return a.equals(b);
                case "and": return (Boolean) a && (Boolean) b;
                // Any operator not listed above is evaluated as or.
                default: return (Boolean) a || (Boolean) b;
            }
        }

        public String toString() {
            // A prefix node prints with nothing before its operator, e.g. (-4).
            return "(" + (left == null ? "" : left) + op + right + ")";
        }
    }

    static class Max extends Node {
        final List<Node> items;

        Max(List<Node> items) {
            this.items = items;
        }

        Object eval() {
            // getAsInt would throw on an empty list, but max always adds its first item before
            // building a Max.
            return items.stream().mapToInt(n -> (Integer) n.eval()).max().getAsInt();
        }

        public String toString() {
            return "max" + items;
        }
    }

    static class Op extends AbstractGrammarOperator<GrammarContext> {
        final String op;

        Op(String op, GrammarOperatorType type) {
            super(type);
            this.op = op;
        }

        /**
         * The operands become an Apply; for a prefix operator the left operand arrives empty,
         * which Apply treats as the prefix case.
         */
        public GrammarElement compute(GrammarElement element1, GrammarElement element2, GrammarContext context) {
            return new Apply(op, (Node) element1, (Node) element2);
        }
    }

    /**
     * Rules declared the way thunwind declares them; "\0" words are matched but not passed.
     */
    public static class Rules {
        @Production(left = "<item>", rights = {"\0true"})
        public static Node trueValue() {
            return new Const(true);
        }

        @Production(left = "<item>", rights = {"\0false"})
        public static Node falseValue() {
            return new Const(false);
        }

        @Production(left = "<item>", rights = {"\0max", "\0(", "<expr>", "<max chain>", "\0)"})
        public static Node max(Node first, List<Node> rest) {
            List<Node> items = new ArrayList<>();
            items.add(first);
            if (rest != null) items.addAll(rest);
            return new Max(items);
        }

        @Production(left = "<max chain>", rights = {"\0,", "<expr>", "<max chain>"})
        public static List<Node> maxChain(Node item, List<Node> rest) throws GrammarException {
            if (item instanceof Const && ((Const) item).value instanceof Boolean) {
                throw new GrammarException("max of a boolean", item.getRow(), item.getColumn());
            }
            List<Node> items = new ArrayList<>();
            items.add(item);
            if (rest != null) items.addAll(rest);
            return items;
        }
    }

    static class Calculator extends GrammarParser<GrammarContext, Node> {
        Calculator(GrammarParseAlgorithm algorithm) {
            super("<expr>", algorithm);
            // Whitespace separates tokens and is skipped, including newlines, which still advance
            // the row.
            addSeparator("\\s");
            // Each run of digits becomes a Const holding its Integer value.
            addToken("<number>", "\\d+", (token, context) -> new Const(Integer.valueOf(token)));
            // Operators on the same level group from the left: 8 / 2 / 4 gives (8/2)/4 = 1,
            // whereas grouping from the right would divide by 2/4 = 0.
            createExpression("<expr>", "<item>", new GrammarOperatorList() {
                {
                    prefix("-", 10);
                    infix("*", 20);
                    infix("/", 20);
                    infix("+", 30);
                    infix("-", 30);
                    infix("<", 40);
                    infix("=", 40);
                    prefix("not", 50);
                    infix("and", 60);
                    infix("or", 70);
                }

                void prefix(String symbol, int level) {
                    addOperator(symbol, new Op(symbol, GrammarOperatorType.single_), level);
                }

                void infix(String symbol, int level) {
                    addOperator(symbol, new Op(symbol, GrammarOperatorType.double_), level);
                }
            });
            // Brackets yield the inner expression, as (1 + 2) * 3 evaluating to 9 shows.
            addProductRule("<item>", BRACKETPRODUCTION, "(", "<expr>", ")");
            addProductRule("<item>", "<number>");
            addProductRules(Rules.class);
            // An empty right side lets <max chain> match nothing, which ends the comma list.
            addProductRule("<max chain>");
        }

        Node parse(String s) throws GrammarException {
            return parse(s, new GrammarContext());
        }
    }

    static Stream<Calculator> calculators() {
        // Each parameterized test runs once for each algorithm.
        return Stream.of(new Calculator(new LL1()), new Calculator(new LALR()));
    }

    @ParameterizedTest
    @MethodSource("calculators")
    void operatorLevelsAndBracketsBuildTheTree(Calculator calculator) throws GrammarException {
        // -4 is a prefix minus on 4, and + and - share level 30, so they group from the left:
        // (1+6)-(-4) = 11.
        Node node = calculator.parse("1 + 2 * 3 - -4");
        assertEquals("((1+(2*3))-(-4))", node.toString());
        assertEquals(11, node.eval());
        assertEquals(1, calculator.parse("8 / 2 / 4").eval());
        assertEquals(9, calculator.parse("(1 + 2) * 3").eval());
        assertEquals(false, calculator.parse("not 1 < 2 or 2 = 3 and true").eval());
        assertEquals(true, calculator.parse("not (1 < 2 or 2 = 3) or 2 * 2 = 4").eval());

        Node product = calculator.parse("\n  2 * 3");
        // The root's position is that of its first token, the 2 on row 2 after two spaces, at
        // column 3.
        assertEquals(2, product.getRow());
        assertEquals(3, product.getColumn());
    }

    @ParameterizedTest
    @MethodSource("calculators")
    void productionMethodsGetTheValuesWithoutKeywords(Calculator calculator) throws GrammarException {
        Node node = calculator.parse("max(1, 2 * 4, 3) + max(5)");
        assertEquals("(max[1, (2*4), 3]+max[5])", node.toString());
        assertEquals(13, node.eval());

        GrammarException ex = assertThrows(GrammarException.class, () -> calculator.parse("max(1,\n true)"));
        assertEquals("max of a boolean", ex.getSimpleMessage());
        assertEquals(2, ex.getRow());
        assertEquals(2, ex.getColumn());
    }

    @ParameterizedTest
    @MethodSource("calculators")
    void syntaxErrorsReportRowAndColumn(Calculator calculator) {
        // Columns count from 1, so the * after two spaces on row 2 is at column 3; getMessage adds
        // the input and the position to the simple message.
        GrammarException ex = assertThrows(GrammarException.class, () -> calculator.parse("1 +\n  * 2"));
        assertEquals("not matched *", ex.getSimpleMessage());
        assertEquals(2, ex.getRow());
        assertEquals(3, ex.getColumn());
        assertEquals("not matched * in \"1 +\n  * 2\",at row:2;column:3", ex.getMessage());

        ex = assertThrows(GrammarException.class, () -> calculator.parse("(1 + 2) 3"));
        // The 3 is the ninth character of (1 + 2) 3.
        assertEquals("not matched 3", ex.getSimpleMessage());
        assertEquals(9, ex.getColumn());

        ex = assertThrows(GrammarException.class, () -> calculator.parse("1 + # 2"));
        // # is the fifth character and matches neither the separator nor any token.
        assertEquals("unknown character '#'", ex.getSimpleMessage());
        assertEquals(5, ex.getColumn());
    }

    @Test
    void missingTokenAtTheEndIsReportedAfterTheLastToken() {
        GrammarException ex = assertThrows(GrammarException.class, () -> new Calculator(new LL1()).parse("(1 + 2"));
        // LL1 reports the expected ) at column 7, just past the last token 2 at column 6, while
        // LALR only reports the statement as not completed.
        assertEquals("missing )", ex.getSimpleMessage());
        assertEquals(1, ex.getRow());
        assertEquals(7, ex.getColumn());

        ex = assertThrows(GrammarException.class, () -> new Calculator(new LALR()).parse("(1 + 2"));
        assertEquals("not completed statement", ex.getSimpleMessage());
    }

    /**
     * Two rules sharing a prefix: LL1 rejects the grammar, LALR takes it.
     */
    static GrammarParser<GrammarContext, Object> sharedPrefix(GrammarParseAlgorithm algorithm) {
        return new GrammarParser<GrammarContext, Object>("<s>", algorithm) {
            {
                addSeparator(" ");
                // Both rules begin with a b, so LL1 cannot choose between them by the first token,
                // while LALR reads up to the third token before reducing.
                addProductRule("<s>", (values, context) -> "first", "a", "b", "c");
                addProductRule("<s>", (values, context) -> "second", "a", "b", "d");
            }
        };
    }

    @Test
    void grammarThatTheAlgorithmCannotTakeFailsEveryParse() throws GrammarException {
        GrammarParser<GrammarContext, Object> ll1 = sharedPrefix(new LL1());
        // The grammar is rejected when parse is called, not when the rules are added, and the
        // rejection repeats on every later parse.
        GrammarException ex = assertThrows(GrammarException.class, () -> ll1.parse("a b c", new GrammarContext()));
        assertTrue(ex.getMessage().contains("intersectant"));
        assertThrows(GrammarException.class, () -> ll1.parse("a b c", new GrammarContext()));

        GrammarParser<GrammarContext, Object> lalr = sharedPrefix(new LALR());
        assertEquals("second", lalr.parse("a b d", new GrammarContext()));
        assertEquals("first", lalr.parse("a b c", new GrammarContext()));
    }

    @Test
    void nullableSymbolsEndingEachOthersRulesGetTheWholeFollowSet() throws GrammarException {
        GrammarParser<GrammarContext, Object> ll1 = new GrammarParser<GrammarContext, Object>("<s>", new LL1()) {
            {
                addSeparator(" ");
                // <a> and <b> are both nullable and each ends the other's rule, so the follow set
                // of each must include the other's, which holds z; without that, <b> could not be
                // empty before z in a z or a b a z.
                addProductRule("<a>", "a", "<b>");
                addProductRule("<a>");
                addProductRule("<b>", "b", "<a>");
                addProductRule("<b>");
                addProductRule("<s>", (values, context) -> "ok", "<a>", "z");
            }
        };
        assertEquals("ok", ll1.parse("a z", new GrammarContext()));
        assertEquals("ok", ll1.parse("a b a z", new GrammarContext()));
    }

    @Test
    void mutuallyRecursiveSymbolsGetTheWholeFirstSet() throws GrammarException {
        GrammarParser<GrammarContext, Object> lalr = new GrammarParser<GrammarContext, Object>("<s>", new LALR()) {
            {
                addSeparator(" ");
                // <a> and <b> each begin with the other, so p c z x needs z in the first set of
                // <a> through <b>, and q c w y needs w in the first set of <b> through <a>.
                addProductRule("<s>", (values, context) -> "a", "p", "<x>", "<a>");
                addProductRule("<s>", (values, context) -> "b", "q", "<y>", "<b>");
                addProductRule("<x>", "c");
                addProductRule("<y>", "c");
                addProductRule("<a>", "<b>", "x");
                addProductRule("<a>", "w");
                addProductRule("<b>", "<a>", "y");
                addProductRule("<b>", "z");
            }
        };
        assertEquals("a", lalr.parse("p c z x", new GrammarContext()));
        assertEquals("b", lalr.parse("q c w y", new GrammarContext()));
    }
}
