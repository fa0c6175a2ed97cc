package net.galnenia.commons.grammar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tokens of one input, cut on demand, with a cursor that can step ahead and back for
 * lookahead. At each place separators are skipped first; then the longest match among the
 * literals of the rules and the declared tokens wins, a literal before a declared token of the
 * same length (so keywords beat identifiers).
 */
public class GrammarTokens {
    private final GrammarParser<?, ?> parser;
    private final String text;
    private final List<GrammarToken> tokens = new ArrayList<>();
    /**
     * The cursor may stand past the tokens cut so far. read(i) cuts tokens until index i exists or
     * the input ends.
     */
    private int index;
    private int offset;
    private int row = 1;
    private int column = 1;

    GrammarTokens(GrammarParser<?, ?> parser, String text) {
        this.parser = parser;
        this.text = text;
    }

    /**
     * The token at the cursor, or null at the end of input.
     */
    public GrammarToken getToken() throws GrammarException {
        return read(index) ? tokens.get(index) : null;
    }

    /**
     * Moves the cursor one token on and tells whether a token is there.
     */
    public boolean nextToken() throws GrammarException {
        return read(++index);
    }

    public void preToken() {
        // The cursor is not checked. Step back only after a successful step on, or the next
        // getToken fails.
        index--;
    }

    private boolean read(int i) throws GrammarException {
        // A call that only skips separators adds no token, hence the loop. Trailing separators
        // give false.
        while (tokens.size() <= i && offset < text.length()) {
            readToken();
        }
        return i < tokens.size();
    }

    private void readToken() throws GrammarException {
        for (Pattern separator : parser.separators) {
            int length = match(separator);
            // A separator matching zero characters is passed over, since advancing by 0 would loop
            // forever.
            if (length > 0) {
                advance(length);
                return;
            }
        }
        Object type = null;
        int length = 0;
        for (Map<Object, Pattern> patterns : List.of(parser.literalPatterns, parser.tokenPatterns)) {
            for (Map.Entry<Object, Pattern> entry : patterns.entrySet()) {
                int n = match(entry.getValue());
                // Strictly greater means that on equal length the first match seen keeps the
                // place. Literals are scanned first, and within one map the entry order decides.
                if (n > length) {
                    length = n;
                    type = entry.getKey();
                }
            }
        }
        if (length == 0) {
            throw new GrammarException("unknown character '" + text.charAt(offset) + "'", row, column);
        }
        // The start is taken before advance moves row and column to the token's end.
        int startRow = row, startColumn = column;
        String s = text.substring(offset, offset + length);
        advance(length);
        tokens.add(new GrammarToken(type, s, startRow, startColumn, row, column));
    }

    private int match(Pattern pattern) {
        // The region makes lookingAt anchor at offset. end() is an absolute index into text, hence
        // the subtraction.
        Matcher matcher = pattern.matcher(text).region(offset, text.length());
        return matcher.lookingAt() ? matcher.end() - offset : 0;
    }

    private void advance(int length) {
        for (int end = offset + length; offset < end; offset++) {
            // Only '\n' starts a row. In "\r\n" the '\r' first counts as a column.
            if (text.charAt(offset) == '\n') {
                row++;
                column = 1;
            } else {
                column++;
            }
        }
    }
}
