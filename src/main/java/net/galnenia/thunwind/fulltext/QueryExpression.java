/*
 * Base of the serializable query tree, with defaults for subclasses to override: optimize returns
 * the node itself, hasTextQuery reports false, and not wraps the node in a unary OperationQuery.
 */
package net.galnenia.thunwind.fulltext;

import java.io.Serializable;

import net.galnenia.commons.grammar.AbstractGrammarElement;

public abstract class QueryExpression extends AbstractGrammarElement implements Serializable
{
	private static final long serialVersionUID = 7506581905434061561L;

	/**
	 * Constant conditions that differ only in printing "true" or "false"; they keep every default,
	 * so optimizing returns them unchanged.
	 */
	public static final QueryExpression TRUE = new QueryExpression()
	{
		private static final long serialVersionUID = 3647688536477364850L;

		@Override
		public String toString()
		{
			return "true";
		}
	};

	public static final QueryExpression FALSE = new QueryExpression()
	{
		private static final long serialVersionUID = 3647688536477364850L;

		@Override
		public String toString()
		{
			return "false";
		}
	};

	/**
	 * 优化条件
	 * 
	 * @return 返回优化后的条件
	 */
	public QueryExpression optimize()
	{
		return this;
	}

	/**
	 * 是否包含文本查询
	 * 
	 * @return 返回true则包含
	 */
	public boolean hasTextQuery()
	{
		return false;
	}

	/**
	 * 得到取相反的条件
	 * 
	 * @return 得到取相反的条件
	 */
	public QueryExpression not()
	{
		// expression1 is left null, which is how OperationQuery recognizes the unary form.
		return new OperationQuery(null, this, QueryOperator.not);
	}

}
