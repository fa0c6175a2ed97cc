/*
 * Grammar operator that the text query parser registers once for each of not, and and or; compute
 * wraps its operands in a TextQueryOperation that carries the operator.
 */
package net.galnenia.thunwind.fulltext;

import net.galnenia.commons.grammar.AbstractGrammarOperator;
import net.galnenia.commons.grammar.GrammarElement;
import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.grammar.GrammarOperatorType;

/**
 * 查询表达式运算
 */
public class TextQueryExpressionOperator extends AbstractGrammarOperator<TextQueryParseContext>
{
	private QueryOperator operator;

	/**
	 * 构造一个查询表达式运算
	 * 
	 * @param operator 运算
	 */
	public TextQueryExpressionOperator(QueryOperator operator)
	{
		// not is declared as a single-operand operator and the others as two-operand operators,
		// which tells the grammar how many operands to gather.
		super(operator == QueryOperator.not ? GrammarOperatorType.single_ : GrammarOperatorType.double_);
		this.operator = operator;
	}

	@Override
	public GrammarElement compute(GrammarElement element1, GrammarElement element2, TextQueryParseContext context) throws GrammarException
	{
		// Operands are cast to TextQueryExpression, so every grammar element that reaches here
		// must be one.
		return new TextQueryOperation((TextQueryExpression) element1, (TextQueryExpression) element2, operator);
	}
}
