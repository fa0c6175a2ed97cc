package net.galnenia.thunwind.fulltext;

import net.galnenia.commons.util.StringUtils;

/**
 * 文本查询（在所有字段中符合一个查询规则）
 */
public class TextQuery extends QueryExpression
{
	private static final long serialVersionUID = -2554995102517558357L;

	private String[] fields; // 指定要查询的字段
	private TextQueryExpression expression; // 查询表达式

	/**
	 * 构造一个文本查询
	 */
	public TextQuery()
	{

	}

	/**
	 * 构造一个文本查询
	 * 
	 * @param fields
	 *            指定要查询的字段
	 * @param expression
	 *            查询表达式
	 */
	public TextQuery(String[] fields, TextQueryExpression expression)
	{
		this.fields = fields;
		this.expression = expression;
	}

	/**
	 * 获得指定要查询的字段
	 * 
	 * @return 返回指定要查询的字段
	 */
	public String[] getFields()
	{
		return fields;
	}

	/**
	 * 设置指定要查询的字段
	 * 
	 * @param fields
	 *            指定要查询的字段
	 */
	public void setFields(String[] fields)
	{
		this.fields = fields;
	}

	/**
	 * 获得查询表达式
	 * 
	 * @return 返回查询表达式
	 */
	public TextQueryExpression getExpression()
	{
		return expression;
	}

	/**
	 * 设置查询表达式
	 * 
	 * @param expression
	 *            查询表达式
	 */
	public void setExpression(TextQueryExpression expression)
	{
		this.expression = expression;
	}

	@Override
	public boolean hasTextQuery()
	{
		// Always true, so any enclosing OperationQuery also reports a text query.
		return true;
	}

	@Override
	public String toString()
	{
		// Prints as contains(f1,f2,'expr'); the expression is put between quotes without escaping.
		return "contains(" + StringUtils.concat(fields, ",") + ",'" + expression + "')";
	}
}
