/*
 * A node joining two query expressions with and or or, or applying not to one. A not node keeps
 * expression1 null, and both hasTextQuery and toString check for that. optimize first optimizes
 * the children, then turns an and node into an AndListQuery and returns that list's own optimized
 * result, so callers must use the returned expression rather than the node.
 */
package net.galnenia.thunwind.fulltext;

/**
 * 条件运算
 */
public class OperationQuery extends QueryExpression
{
	private static final long serialVersionUID = -1752953933282964403L;

	private QueryExpression expression1;
	private QueryExpression expression2;
	private QueryOperator operator;

	/**
	 * 构造一个条件运算
	 * 
	 * @param expression1 表达式1
	 * @param expression2 表达式2
	 * @param operator 运算（not operator时表达式1将为空）
	 */
	public OperationQuery(QueryExpression expression1, QueryExpression expression2, QueryOperator operator)
	{
		this.expression1 = expression1;
		this.expression2 = expression2;
		this.operator = operator;
	}

	/**
	 * 获得表达式1
	 * 
	 * @return 返回表达式1（not operator时将为空）
	 */
	public QueryExpression getExpression1()
	{
		return expression1;
	}

	/**
	 * 获得表达式2
	 * 
	 * @return 返回表达式2
	 */
	public QueryExpression getExpression2()
	{
		return expression2;
	}

	/**
	 * 获得运算
	 * 
	 * @return 返回运算
	 */
	public QueryOperator getOperator()
	{
		return operator;
	}

	@Override
	public QueryExpression optimize()
	{
		// The children are replaced in place by their optimized forms, so this node changes even
		// when it is returned as is.
		if (expression1 != null)
			expression1 = expression1.optimize();

		if (expression2 != null)
			expression2 = expression2.optimize();

		if (operator == QueryOperator.and) // 测试逻辑条件列表优化
		{
			// Only and is turned into a list; or and not nodes keep their shape and fall through
			// to return this.
			AndListQuery list = new AndListQuery();
			list.getExpressions().add(expression1);
			list.getExpressions().add(expression2);
			return list.optimize();
		}

		return this;
	}

	@Override
	public boolean hasTextQuery()
	{
		return (expression1 != null && expression1.hasTextQuery()) || (expression2 != null && expression2.hasTextQuery());
	}

	@Override
	public String toString()
	{
		// A null first operand marks the unary form, printed as "not (x)"; otherwise the output
		// looks like "(a) and (b)", using the enum constant's name.
		if (expression1 == null)
			return operator + " (" + expression2.toString() + ")";

		return "(" + expression1 + ") " + operator + " (" + expression2.toString() + ")";
	}
}
