/*
 * Per-parse context for the query grammar; adds nothing to GrammarContext.
 */
package net.galnenia.thunwind.fulltext;

import net.galnenia.commons.grammar.GrammarContext;

public class QueryParseContext extends GrammarContext {
}
