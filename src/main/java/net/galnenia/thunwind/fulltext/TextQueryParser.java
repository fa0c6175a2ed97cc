/*
 * A single shared LL(1) grammar for user text queries. Whitespace separates tokens; bracketed
 * groups, bare words and double-quoted strings form items; and items are combined with "-", with
 * plain adjacency, or with "|". Tokens become WordExpression or StringExpression leaves and
 * operators become TextQueryOperation nodes, so parse returns the root of that tree.
 */
package net.galnenia.thunwind.fulltext;

import net.galnenia.commons.grammar.GrammarElement;
import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.grammar.GrammarOperatorList;
import net.galnenia.commons.grammar.GrammarParser;
import net.galnenia.commons.grammar.GrammarTokenParser;
import net.galnenia.commons.grammar.LL1;

/**
 * 查询表达式解析
 */
public class TextQueryParser extends GrammarParser<TextQueryParseContext, TextQueryExpression>
{
	public final static TextQueryParser INSTANCE = new TextQueryParser();

	private TextQueryParser()
	{
		super("<query>", new LL1());

		addSeparator("\\s");

		createExpression("<query>", "<item>", new GrammarOperatorList()
		{
			{
				addOperator("-", QueryOperator.not, 10);
				// The empty symbol makes two adjacent items an and, so "a b" is read like a
				// conjunction; the levels 10, 20 and 30 rank "-", and, and "|".
				addOperator("", QueryOperator.and, 20);
				addOperator("|", QueryOperator.or, 30);
			}

			protected void addOperator(String symbol, QueryOperator operator, int level)
			{
				addOperator(symbol, new TextQueryExpressionOperator(operator), level);
			}
		});

		// Parentheses restart at <query>, so any full expression can be nested as a single item.
		addProductRule("<item>", BRACKETPRODUCTION, "(", "<query>", ")");
		addProductRule("<item>", "<word>");
		addProductRule("<item>", "<string>");

		addToken("<string>", "\"[^\"]*\"", new GrammarTokenParser<TextQueryParseContext>()
		{
			@Override
			public GrammarElement parse(String token, TextQueryParseContext context) throws GrammarException
			{
				// The pattern guarantees a quote at each end, so removing one character from each
				// end gives the inner text; "a b" in quotes becomes a b with its space kept.
				return new StringExpression(token.substring(1, token.length() - 1));
			}
		});

		// Words exclude quotes and parentheses, so those characters start a string or a group
		// instead.
		addToken("<word>", "[^\\s-|\"()]*", new GrammarTokenParser<TextQueryParseContext>()
		{
			@Override
			public GrammarElement parse(String token, TextQueryParseContext context) throws GrammarException
			{
				return new WordExpression(token);
			}
		});
	}

	public TextQueryExpression parse(String s) throws GrammarException
	{
		// A new context is created for each call, so parses through the shared INSTANCE never
		// share a context object.
		return parse(s, new TextQueryParseContext());
	}
}
