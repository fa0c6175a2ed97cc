/*
 * Base type of parsed full-text search expressions: the parser's result type and the expression
 * that TextQuery holds.
 */
package net.galnenia.thunwind.fulltext;

import java.io.Serializable;

import net.galnenia.commons.grammar.AbstractGrammarElement;

/**
 * 查询表达式
 */
public class TextQueryExpression extends AbstractGrammarElement implements Serializable
{
	private static final long serialVersionUID = -529352768187825821L;

	/**
	 * 构造一个查询表达式
	 */
	public TextQueryExpression()
	{

	}

}
