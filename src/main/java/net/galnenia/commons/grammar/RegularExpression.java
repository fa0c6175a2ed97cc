/*
 * Parses a small regular-expression syntax into a tree of Node objects: character sets, sequences
 * (ContactNode), alternations (OrNode), closures and optionals. parse reads the pattern left to
 * right and recurses into groups and bracket classes. Nodes are joined through the static contact
 * and or helpers, which call the nodes' own contact/or methods to simplify as the tree grows, for
 * example X followed by X* becomes X+. Each node keeps its source text in expression, and parse
 * relies on that text's length to jump past groups and classes it has already consumed.
 */
package net.galnenia.commons.grammar;

import java.util.Arrays;

class RegularExpression {
    public static final CharSet SPACES = new ArrayCharSet(' ', '\n', '\r', '\t');
    public static final CharSet SPACES_COMPLEMENT = SPACES.complement();
    public static final CharSet DIGITAL = new RangeCharSet('0', '9');
    public static final CharSet DIGITAL_COMPLEMENT = new RangeCharSet('0', '9').complement();
    /**
     * The \w set: ASCII lower- and upper-case letters, the digits and the underscore.
     */
    public static final CharSet LETTER = new UnionCharSet(new RangeCharSet('a', 'z'), new RangeCharSet('A', 'Z'), DIGITAL, new SingleCharSet('_'));
    public static final CharSet LETTER_COMPLEMENT = LETTER.complement();
    /**
     * Uses Java identifier rules, so it also matches non-ASCII letters; isIn answers true only for
     * itself or an AnyCharSet.
     */
    public static final CharSet IDENTIFIER = new AbstractCharSet() {
        @Override
        public boolean contains(char ch) {
            return Character.isJavaIdentifierPart(ch);
        }

        @Override
        public boolean isIn(CharSet superSet) {
            return superSet == this || superSet instanceof AnyCharSet;
        }
    };

    public static final CharSet IDENTIFIER_COMPLEMENT = new AbstractCharSet() {
        @Override
        public boolean contains(char ch) {
            return !Character.isJavaIdentifierPart(ch);
        }

        @Override
        public boolean isIn(CharSet superSet) {
            // Every Java identifier start character is also an identifier part, so a character
            // that is not a part is never a start; that is why this set is inside
            // IDENTIFIER_START_COMPLEMENT.
            return superSet == this || superSet instanceof AnyCharSet || superSet == IDENTIFIER_START_COMPLEMENT;
        }
    };

    public static final CharSet IDENTIFIER_START = new AbstractCharSet() {
        @Override
        public boolean contains(char ch) {
            return Character.isJavaIdentifierStart(ch);
        }

        @Override
        public boolean isIn(CharSet superSet) {
            // Every identifier start character is also an identifier part, so this set lies inside
            // IDENTIFIER.
            return superSet == this || superSet instanceof AnyCharSet || superSet == IDENTIFIER;
        }
    };

    public static final CharSet IDENTIFIER_START_COMPLEMENT = new AbstractCharSet() {
        @Override
        public boolean contains(char ch) {
            return !Character.isJavaIdentifierStart(ch);
        }

        @Override
        public boolean isIn(CharSet superSet) {
            return superSet == this || superSet instanceof AnyCharSet;
        }
    };

    /**
     * Base node: its default combinators wrap operands in a new composite node, and the subclasses
     * override them to simplify.
     */
    public static class Node {
        /**
         * Source text the node was parsed from; the combining methods leave it unset, and the
         * static helpers and parse fill it in.
         */
        String expression;

        String getExpression() {
            return expression;
        }

        /**
         * Concatenation "this then other". A following X* where this equals X yields X+. When
         * other is a sequence, this is folded into other's leading elements one at a time until a
         * fold produces a sequence. Example: this = a, other = (a*, b): a.contact(a*) gives a+,
         * then a+.contact(b) gives a sequence, so the loop stops with i = 2 and the result is (a+,
         * b).
         */
        Node contact(Node other) {
            if (other instanceof ClosureNode) {
                if (!((ClosureNode) other).positive) {
                    if (equals(((ClosureNode) other).node)) {
                        return new ClosureNode(this, true);
                    }
                }
            } else if (other instanceof ContactNode) {
                Node[] otherNodes = ((ContactNode) other).nodes;
                Node node = this, rst = null;
                int i = 0;
                // i counts every fold attempt, including the one that failed.
                for (; i < otherNodes.length; ) {
                    node = node.contact(otherNodes[i++]);
                    if (node instanceof ContactNode) {
                        break;
                    }
                    rst = node;
                }
                Node[] nodes;
                // The very first fold failed, so nothing merged and this is placed in front of a
                // fresh copy of other's elements.
                if (i == 1) {
                    nodes = new Node[otherNodes.length + 1];
                    System.arraycopy(otherNodes, 0, nodes, 1, otherNodes.length);
                    nodes[0] = this;
                } else if (!(node instanceof ContactNode)) {
                    // Every element of other folded into one node, so no sequence is needed.
                    return rst;
                } else {
                    // The i - 1 leading nodes that folded are replaced by the single merged node,
                    // and the node whose fold failed stays; e.g. with 3 other nodes and i == 2 the
                    // result has 3 entries.
                    nodes = new Node[otherNodes.length + 2 - i];
                    nodes[0] = rst;
                    System.arraycopy(otherNodes, i - 1, nodes, 1, otherNodes.length - i + 1);
                }
                return new ContactNode(nodes);
            }
            // No simplification applies, so the result is a two-element sequence.
            return new ContactNode(new Node[]{this, other});
        }

        /**
         * Equal operands collapse to one. An OrNode or OptionalNode on the right gets to do the
         * merge itself, with this added after its existing branches.
         */
        Node or(Node other) {
            if (equals(other)) {
                return this;
            }
            return other instanceof OrNode || other instanceof OptionalNode ? other.or(this) : new OrNode(new Node[]{this, other});
        }

        Node closure(boolean positive) {
            return new ClosureNode(this, positive);
        }

        Node optional() {
            return new OptionalNode(this);
        }

        /**
         * Builds lowerBound copies of this followed by (upperBound - lowerBound) optional copies,
         * all joined with contact so merges apply. Example: {2,3} on a gives (a, a, a?). It
         * returns null when lowerBound is 0 and upperBound is not above it. When upperBound <
         * lowerBound, only lowerBound copies are made.
         */
        Node repeat(int lowerBound, int upperBound) {
            Node node = null;
            for (int i = 0; i < lowerBound; ++i) {
                node = node == null ? this : node.contact(this);
            }
            for (int i = lowerBound; i < upperBound; ++i) {
                node = node == null ? optional() : node.contact(optional());
            }
            return node;
        }

    }

    /**
     * Single-character-set atom; two alternated atoms merge into one set.
     */
    static class CharSetNode extends Node {
        private CharSet charSet;

        /**
         * Leaves expression unset.
         */
        private CharSetNode(CharSet charSet) {
            this.charSet = charSet;
        }

        private CharSetNode(char ch) {
            charSet = new SingleCharSet(ch);
            expression = Character.toString(ch);
        }

        CharSet getCharSet() {
            return charSet;
        }

        @Override
        Node or(Node other) {
            // a|b with both atoms becomes one atom over the union of their sets; the new node has
            // no expression until the static or sets it.
            return other instanceof CharSetNode ? new CharSetNode(charSet.union(((CharSetNode) other).charSet)) : super.or(other);
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof CharSetNode && charSet.equals(((CharSetNode) o).charSet);
        }

        @Override
        public int hashCode() {
            return charSet.hashCode();
        }

        /**
         * Node over the complement of this set.
         */
        Node supplement() {
            return new CharSetNode(charSet.complement());
        }
    }

    /**
     * Ordered sequence of nodes. The constructor stores the given array as is, and getNodes hands
     * out that same array.
     */
    static class ContactNode extends Node {
        private Node[] nodes;

        private ContactNode(Node... nodes) {
            this.nodes = nodes;
        }

        Node[] getNodes() {
            return nodes;
        }

        /**
         * Joins two sequences, or a sequence and a node, and tries to merge the elements that meet
         * at the join. A following X* where X equals this whole sequence becomes X+.
         */
        @Override
        Node contact(Node other) {
            if (other instanceof ClosureNode) {
                if (!((ClosureNode) other).positive) {
                    if (equals(((ClosureNode) other).node)) {
                        return new ClosureNode(this, true);
                    }
                }
            }
            Node[] nodes1;
            if (other instanceof ContactNode) {
                // rst is the node being merged at the join. i counts this sequence's trailing
                // nodes absorbed into it, starting at 1 for the last node. j counts other's
                // leading nodes absorbed.
                int i = 1, j = 0;
                Node[] otherNodes = ((ContactNode) other).nodes;
                Node rst = nodes[nodes.length - 1], node;
                // Keeps extending rst to the right with other's next node. When that gives a
                // sequence, it extends rst to the left with this sequence's next node from the
                // end. It stops when neither side folds or both are used up. Example: (a, b)
                // joined with (b*, c): b with b* gives b+ (j = 1); b+ with c fails; a with b+
                // fails; the result is (a, b+, c).
                while (true) {
                    if (j < otherNodes.length) {
                        node = rst.contact(otherNodes[j]);
                        if (!(node instanceof ContactNode)) {
                            rst = node;
                            ++j;
                            continue;
                        }
                        if (i != nodes.length) {
                            // When the other side cannot fold further, the next node from the end
                            // of this sequence is tried in front of the merged node, walking
                            // leftwards.
                            node = nodes[nodes.length - i - 1].contact(rst);
                            if (!(node instanceof ContactNode)) {
                                ++i;
                                rst = node;
                                continue;
                            }
                        }
                    } else if (i != nodes.length) {
                        node = nodes[nodes.length - i - 1].contact(rst);
                        if (!(node instanceof ContactNode)) {
                            ++i;
                            rst = node;
                            continue;
                        }
                    }
                    break;
                }
                // Nothing merged, so the two element arrays are simply concatenated.
                if (i == 1 && j == 0) {
                    nodes1 = new Node[nodes.length + otherNodes.length];
                    System.arraycopy(nodes, 0, nodes1, 0, nodes.length);
                    System.arraycopy(otherNodes, 0, nodes1, nodes.length, otherNodes.length);
                } else if (i == nodes.length && j == otherNodes.length) {
                    // Both sequences collapsed completely into one node.
                    return rst;
                } else {
                    // the merged node takes the place of the i trailing nodes and the j leading nodes
                    nodes1 = new Node[nodes.length + otherNodes.length + 1 - i - j];
                    if (i < nodes.length) {
                        System.arraycopy(nodes, 0, nodes1, 0, nodes.length - i);
                    }
                    nodes1[nodes.length - i] = rst;
                    if (j < otherNodes.length) {
                        System.arraycopy(otherNodes, j, nodes1, nodes.length - i + 1, otherNodes.length - j);
                    }
                }
            } else {
                // Other is a single node: it is folded with this sequence's nodes from the end
                // backwards.
                Node rst = null, node = other;
                int i = 0;
                // Walks backwards from the last node, folding each into the running result until a
                // fold yields a ContactNode; i ends as one past the last successful fold, or as the
                // number of nodes when every fold succeeded.
                while (i < nodes.length && !((node = nodes[nodes.length - ++i].contact(node)) instanceof ContactNode)) {
                    rst = node;
                }
                // With i == 1 the result is this sequence with other appended and no merge.
                if (i == 1) {
                    nodes1 = new Node[nodes.length + 1];
                    System.arraycopy(nodes, 0, nodes1, 0, nodes.length);
                    nodes1[nodes.length] = other;
                } else {
                    // the node whose fold failed stays, before the merged result
                    if (node instanceof ContactNode) {
                        // The failed fold was counted in i, so it is taken back and that node
                        // stays. Example: (a, b) joined with b* gives i = 2 after b.contact(b*) =
                        // b+ and a failing, and the result is (a, b+).
                        i--;
                    }
                    nodes1 = new Node[nodes.length + 1 - i];
                    System.arraycopy(nodes, 0, nodes1, 0, nodes.length - i);
                    nodes1[nodes.length - i] = rst;
                }
            }
            return new ContactNode(nodes1);
        }

        @Override
        public boolean equals(Object o) {
            // Order-sensitive, element-wise comparison through each element's equals.
            return this == o || o instanceof ContactNode && Arrays.equals(nodes, ((ContactNode) o).nodes);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(nodes);
        }
    }

    /**
     * Alternation of branches, with order kept.
     */
    static class OrNode extends Node {
        private Node[] nodes;

        private OrNode(Node... nodes) {
            this.nodes = nodes;
        }

        Node[] getNodes() {
            return nodes;
        }

        /**
         * Appends other as a branch, or all of other's branches when it is an OrNode, and then
         * merges compatible branches.
         */
        @Override
        Node or(Node other) {
            Node[] nodes1;
            if (other instanceof OrNode) {
                Node[] plusNodes = ((OrNode) other).nodes;
                nodes1 = new Node[this.nodes.length + plusNodes.length];
                System.arraycopy(this.nodes, 0, nodes1, 0, this.nodes.length);
                System.arraycopy(plusNodes, 0, nodes1, this.nodes.length, plusNodes.length);
            } else {
                nodes1 = new Node[nodes.length + 1];
                System.arraycopy(nodes, 0, nodes1, 0, nodes.length);
                nodes1[nodes.length] = other;
            }
            return createSimplifiedOrNode(nodes1);
        }

        /**
         * Merges branches in place (merged partners become null) and then drops the nulls. It
         * reuses the given array when nothing was dropped, and returns an OrNode even when only
         * one branch is left.
         */
        static OrNode createSimplifiedOrNode(Node... nodes) {
            simplify(nodes);
            int count = 0, i = 0;
            Node[] nodes1;
            for (Node node : nodes) {
                if (node != null) {
                    ++count;
                }
            }
            if (count == nodes.length) {
                nodes1 = nodes;
            } else {
                nodes1 = new Node[count];
                for (Node node : nodes) {
                    if (node != null) {
                        nodes1[i++] = node;
                    }
                }
            }
            return new OrNode(nodes1);
        }

        /**
         * For each pair of branches i < j, a.or(b) that is not an OrNode means they combine:
         * branch i takes the merged node and branch j is cleared. The whole pass is rerun after
         * any merge, because a merged branch may now combine with branches it was already checked
         * against. Each merge clears one entry, so the recursion ends. Example: [X, Y, X] with X
         * and Y not combinable gives [X, Y, null].
         */
        static void simplify(Node[] nodes) {
            boolean changed = false;
            Node a, b, ab;
            int length = nodes.length;
            for (int i = 0; i < length; ++i) {
                a = nodes[i];
                if (a != null) {
                    for (int j = i + 1; j < length; ++j) {
                        b = nodes[j];
                        if (b != null) {
                            ab = a.or(b);
                            if (!(ab instanceof OrNode)) {
                                nodes[i] = a = ab;
                                nodes[j] = null;
                                changed = true;
                            }
                        }
                    }
                }
            }
            if (changed) {
                simplify(nodes);
            }
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof OrNode && Arrays.equals(nodes, ((OrNode) o).nodes);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(nodes);
        }
    }

    /**
     * Repetition of node: positive means one or more (+), otherwise zero or more (*).
     */
    static class ClosureNode extends Node {
        private Node node;
        private boolean positive;

        private ClosureNode(Node node, boolean positive) {
            this.node = node;
            this.positive = positive;
        }

        Node getNode() {
            return node;
        }

        boolean isPositive() {
            return positive;
        }

        @Override
        Node contact(Node other) {
            // Joining two closures over the same node: X+ X+ stays a two-part sequence because it
            // needs at least two matches, any pairing of X+ with X* reduces to X+, and X* X* to X*.
            if (other instanceof ClosureNode && node.equals(((ClosureNode) other).node)) {
                if (positive) {
                    return ((ClosureNode) other).positive
                            ? new ContactNode(new Node[]{other, this})
                            : this;
                }
                return other;
            } else if (other instanceof OptionalNode && node.equals(((OptionalNode) other).node)) {
                // X+ X? equals X+, and X* X? equals X*.
                return this;
            } else if (!positive && node.equals(other)) {
                // X* followed by X equals X+.
                return new ClosureNode(other, true);
            }
            return super.contact(other);
        }

        @Override
        Node closure(boolean positive) {
            // (X+)* becomes X*. Any other closure of a closure is unchanged: (X*)+, (X*)* and
            // (X+)+ stay as they are.
            return !positive && this.positive ? new ClosureNode(node, false) : this;
        }

        @Override
        Node optional() {
            // Both (X+)? and (X*)? equal X*.
            return positive ? new ClosureNode(node, false) : this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ClosureNode)) {
                return false;
            }
            ClosureNode that = (ClosureNode) o;
            return positive == that.positive && node.equals(that.node);
        }

        @Override
        public int hashCode() {
            // Built from the same two fields that equals compares, so equal closures hash alike.
            int result = node.hashCode();
            result = 31 * result + (positive ? 1 : 0);
            return result;
        }
    }

    /**
     * Zero or one occurrence of node.
     */
    static class OptionalNode extends Node {
        private Node node;

        OptionalNode(Node node) {
            this.node = node;
        }

        public Node getNode() {
            return node;
        }

        @Override
        Node contact(Node other) {
            // X? X* equals X*, and X? X+ equals X+, so the closure alone is kept.
            if (other instanceof ClosureNode && node.equals(((ClosureNode) other).node)) {
                return other;
            }
            return super.contact(other);
        }

        /**
         * Rewrites X? | Y (or X? | Y?) as (X | Y)?. Node.or returns the same object when the
         * operands are equal, so the identity check keeps this node unchanged in that case.
         */
        @Override
        Node or(Node other) {
            Node otherNode = other instanceof OptionalNode ? ((OptionalNode) other).node : other;
            Node mergedNode = node.or(otherNode);
            return mergedNode == node ? this : new OptionalNode(mergedNode);
        }

        @Override
        Node closure(boolean positive) {
            // Both (X?)* and (X?)+ can match empty, so both become X*.
            return new ClosureNode(node, false);
        }

        @Override
        Node optional() {
            return this;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof OptionalNode && node.equals(((OptionalNode) o).node);
        }

        @Override
        public int hashCode() {
            return node.hashCode();
        }
    }

    /**
     * Parsed tree; it is null when the pattern produces no node, such as "" or "()".
     */
    private Node root;

    public RegularExpression(String expression) throws GrammarException {
        root = parse(expression, 0);
    }

    /**
     * Parses from offest until the end of the input or, inside a group, until the matching ')'.
     * node holds the alternation of finished branches. lastOrNode holds the current branch's
     * sequence, without its last atom. lastNode holds that atom, kept apart so a following
     * quantifier applies only to it. The returned node's expression is the exact text parsed,
     * which callers use to skip ahead.
     */
    private static Node parse(String expression, int offest) throws GrammarException {
        Node node = null, lastOrNode = null, lastNode = null, node_;
        int n = expression.length(), i = offest;
        boolean backslashBefore = false;
        CharSet charSet;
        char ch = 0;
        for (; i < n; ++i) {
            ch = expression.charAt(i);
            // An escape letter with a predefined set becomes a set atom. Any other escaped
            // character falls through to the literal handling below, so "\." is a literal dot.
            if (backslashBefore) {
                backslashBefore = false;
                charSet = escape(ch);
                if (charSet != null) {
                    lastOrNode = contact(lastOrNode, lastNode);
                    lastNode = new CharSetNode(charSet);
                    ch = 0;
                    continue;
                }
            } else {
                if (ch == '\\') {
                    backslashBefore = true;
                    continue;
                } else if (ch == '(') {
                    lastOrNode = contact(lastOrNode, lastNode);
                    // The group is parsed recursively. Its expression is the inner text, so adding
                    // its length plus one puts i on the ')', and the loop's increment moves past
                    // it. Example: "(ab)c" moves i from 0 to 3.
                    lastNode = parse(expression, i + 1);
                    if (lastNode == null) {
                        ++i;
                        // empty parentheses pair: ()
                        continue;
                    }
                    i += lastNode.expression.length() + 1;
                    lastNode.expression = "(" + lastNode.expression + ")";
                    continue;
                } else if (ch == ')') {
                    // A ')' at top level has no opening partner. Inside a group it ends this
                    // parse, leaving i on the ')'.
                    if (offest == 0) {
                        throw new GrammarException("Unmatched closing ')' near index " + i);
                    }
                    break;
                } else if (ch == '{') {
                    // Reads "{m}" or "{m,n}". A comma must have a digit before it and a number
                    // after it, so "{,3}" and "{2,}" fail in parseInt and are reported as illegal.
                    // The quantifier replaces lastNode directly, without first joining it to the
                    // sequence.
                    int j = ++i;
                    for (; i < n; ++i) {
                        if (expression.charAt(i) == '}') {
                            String quantifier = expression.substring(j, i), quantifier_;
                            int idx = quantifier.indexOf(","), lowerBound, upperBound;
                            try {
                                if (idx > 0) {
                                    lowerBound = Integer.parseInt(quantifier.substring(0, idx));
                                    upperBound = Integer.parseInt(quantifier.substring(idx + 1));
                                } else {
                                    lowerBound = upperBound = Integer.parseInt(quantifier);
                                }
                            } catch (NumberFormatException e) {
                                throw new GrammarException("Illegal repetition near index " + (j - 1));
                            }
                            quantifier_ = lastNode.expression + "{" + quantifier + "}";
                            lastNode = lastNode.repeat(lowerBound, upperBound);
                            // {0} and {0,0} repeat nothing, which leaves no node, as "()" does
                            if (lastNode != null) {
                                lastNode.expression = quantifier_;
                            }
                            break;
                        }
                    }
                    // No '}' was found before the end; j - 1 is the index of the '{'.
                    if (i == n) {
                        throw new GrammarException("Unclosed counted closure near index " + (j - 1));
                    }
                    continue;
                } else if (ch == '[') {
                    lastOrNode = contact(lastOrNode, lastNode);
                    // The class node's expression spans from '[' to ']', so i moves onto the ']'.
                    // Example: "[ab]" at 0 puts i at 3.
                    lastNode = parseCharset(expression, i + 1);
                    i += lastNode.expression.length() - 1;
                    continue;
                } else if (ch == '|') {
                    // '|' closes the current branch: its sequence plus the last atom is alternated
                    // into node, and the next branch starts empty.
                    node = or(node, contact(lastOrNode, lastNode));
                    lastOrNode = lastNode = null;
                    continue;
                } else if (ch == '*') {
                    // A quantifier at the start of the pattern or of a group is an error. When no
                    // atom precedes it, as right after '|', the quantifier is skipped.
                    if (i == offest) {
                        throw new GrammarException("Dangling meta character '*' near index " + i);
                    }
                    if (lastNode != null) {
                        // The text is taken before the call because closure may return a new node
                        // with no expression.
                        String exp = lastNode.expression + "*";
                        lastNode = lastNode.closure(false);
                        lastNode.expression = exp;
                    }
                    continue;
                } else if (ch == '+') {
                    if (i == offest) {
                        throw new GrammarException("Dangling meta character '+' near index " + i);
                    }
                    if (lastNode != null) {
                        String exp = lastNode.expression + "+";
                        lastNode = lastNode.closure(true);
                        lastNode.expression = exp;
                    }
                    continue;
                } else if (ch == '?') {
                    if (i == offest) {
                        throw new GrammarException("Dangling meta character '?' near index " + i);
                    }
                    if (lastNode != null) {
                        String exp = lastNode.expression + "?";
                        lastNode = lastNode.optional();
                        lastNode.expression = exp;
                    }
                    continue;
                } else if (ch == '.') {
                    lastOrNode = contact(lastOrNode, lastNode);
                    lastNode = new CharSetNode(AnyCharSet.INSTANCE);
                    lastNode.expression = ".";
                    continue;
                }
            }
            // Any character not handled above is a literal atom; the previous atom is first moved
            // into the sequence.
            if (ch != 0) {
                lastOrNode = contact(lastOrNode, lastNode);
                lastNode = new CharSetNode(ch);
            }
        }
        // Inside a group the loop must have stopped on ')'. Otherwise the input ran out, and
        // offest - 1 points at the '('.
        if (offest > 0 && ch != ')') {
            throw new GrammarException("Unclosed group near index " + (offest - 1));
        }
        node_ = contact(lastOrNode, lastNode);
        node = or(node, node_);
        if (node != null) {
            // Overwrites the concatenated text with the exact source substring, so its length
            // matches what was consumed.
            node.expression = expression.substring(offest, i);
        }
        return node;
    }

    /**
     * offset is the index after '['. Ranges, escapes and single characters are collected into one
     * set, and a leading '^' complements the result. prev holds a pending character that may still
     * start a range. A nested '[' or ']' only changes the depth counter, and the first ']' at
     * depth 0 ends the class.
     */
    private static Node parseCharset(String expression, int offset) throws GrammarException {
        CharSet charSet = null;
        boolean complement = false, backslashBefore;
        int n = expression.length(), i = offset, squareBrackets = 0, firstIdx = i;
        if (n == 0) {
            throw new GrammarException("Unclosed character class near index " + (offset - 1));
        }
        // prev is for this situation: [123prev-last]
        char ch = 0, prev = 0;
        CharSet charSet_;
        backslashBefore = false;
        for (; i < n; ++i) {
            ch = expression.charAt(i);
            if (backslashBefore) {
                backslashBefore = false;
                charSet_ = escape(ch);
                if (charSet_ != null) {
                    if (prev != 0) {
                        // The pending character is flushed before the escape's set is added.
                        charSet = charSet == null ? new SingleCharSet(prev) : charSet.union(new SingleCharSet(prev));
                        prev = 0;
                    }
                    charSet = charSet == null ? charSet_ : charSet.union(charSet_);
                    continue;
                }
            } else {
                if (ch == '\\') {
                    backslashBefore = true;
                    continue;
                } else if (ch == '[') {
                    ++squareBrackets;
                    continue;
                } else if (ch == ']') {
                    if (squareBrackets == 0) {
                        break;
                    }
                    --squareBrackets;
                    continue;
                } else if (ch == '^') {
                    // Only a '^' right after '[' complements the set; elsewhere it is literal.
                    if (i == firstIdx) {
                        complement = true;
                        continue;
                    }
                } else if (ch == '-' && prev > 0 && i < n - 1) {
                    char last = expression.charAt(i + 1);
                    if (last != '[' && last != ']') {
                        charSet = charSet == null ? new RangeCharSet(prev, last) : charSet.union(new RangeCharSet(prev, last));
                        prev = 0;
                        // ignore the character at i + 1
                        ++i;
                        continue;
                    }
                }
            }
            // The previous pending character is stored before the current one becomes pending.
            if (prev != 0) {
                charSet = charSet == null ? new SingleCharSet(prev) : charSet.union(new SingleCharSet(prev));
            }
            prev = ch;
        }
        if (ch != ']') {
            throw new GrammarException("Unclosed character class near index " + (offset - 1));
        }
        // The last pending character is not yet in the set.
        if (prev > 0) {
            charSet = charSet == null ? new SingleCharSet(prev) : charSet.union(new SingleCharSet(prev));
        }
        if (complement) {
            charSet = charSet.complement();
        }
        Node node = new CharSetNode(charSet);
        // The text runs from the '[' to the closing ']'.
        node.expression = expression.substring(offset - 1, i + 1);
        return node;
    }

    /**
     * Maps escape letters to predefined sets: lower case gives the set and upper case its
     * complement. Any other character gives null, which callers treat as a literal.
     */
    private static CharSet escape(char ch) {
        switch (ch) {
            case 'd':
                return DIGITAL;
            case 'D':
                return DIGITAL_COMPLEMENT;
            case 'i':
                return IDENTIFIER;
            case 'I':
                return IDENTIFIER_COMPLEMENT;
            case 'j':
                return IDENTIFIER_START;
            case 'J':
                return IDENTIFIER_START_COMPLEMENT;
            case 's':
                return SPACES;
            case 'S':
                return SPACES_COMPLEMENT;
            case 'w':
                return LETTER;
            case 'W':
                return LETTER_COMPLEMENT;
        }
        return null;
    }

    Node getRoot() {
        return root;
    }

    String getExpression() {
        return root.getExpression();
    }

    /**
     * Treats null as the empty pattern. The merge may return one of the operand objects (for
     * example ClosureNode.contact can return this), and that object's expression is then
     * overwritten with the joined text.
     */
    static Node contact(Node a, Node b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        } else {
            Node node = a.contact(b);
            node.expression = a.expression + b.expression;
            return node;
        }
    }

    /**
     * Same null handling as contact, with '|' placed between the two texts.
     */
    static Node or(Node a, Node b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        } else {
            Node node = a.or(b);
            node.expression = a.expression + "|" + b.expression;
            return node;
        }
    }

    /**
     * Prints Character.isJavaIdentifierPart for one non-ASCII character; the parser is not used.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(Character.isJavaIdentifierPart('，'));
    }
}
