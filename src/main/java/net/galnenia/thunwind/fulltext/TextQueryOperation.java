/*
 * A node of a parsed text query that joins two sub-expressions with and or or, or applies not to
 * one. It only holds the parts and prints them.
 */
package net.galnenia.thunwind.fulltext;

public class TextQueryOperation extends TextQueryExpression
{
	private static final long serialVersionUID = -3994018137735994866L;

	private TextQueryExpression expression1;
	private TextQueryExpression expression2;
	private QueryOperator operator;

	/**
	 * 构造一个条件运算
	 * 
	 * @param expression1
	 *            表达式1
	 * @param expression2
	 *            表达式2
	 * @param operator
	 *            运算（not operator时表达式1将为空）
	 */
	public TextQueryOperation(TextQueryExpression expression1, TextQueryExpression expression2, QueryOperator operator)
	{
		this.expression1 = expression1;
		this.expression2 = expression2;
		this.operator = operator;
	}

	public TextQueryExpression getExpression1()
	{
		return expression1;
	}

	public TextQueryExpression getExpression2()
	{
		return expression2;
	}

	public QueryOperator getOperator()
	{
		return operator;
	}

	@Override
	public String toString()
	{
		// A null first operand selects the unary form, for example "not (x)"; otherwise the output
		// is "(a) or (b)".
		if (expression1 == null)
			return operator + " (" + expression2 + ")";

		return "(" + expression1 + ") " + operator + " (" + expression2 + ")";
	}
}
