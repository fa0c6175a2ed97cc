package net.galnenia.thunwind.fulltext;

import net.galnenia.commons.grammar.GrammarContext;

/**
 * 查询表达式解析上下文
 */
public class TextQueryParseContext extends GrammarContext
{

}
