/*
 * A field-in-set condition over a collection of comparison values, printed with each value
 * formatted by getValueString; for a numeric field with values 1 and 2 it gives "age in (1,2)".
 */
package net.galnenia.thunwind.fulltext;

import java.io.Serializable;
import java.util.Collection;

/**
 * 集合条件
 */
public class SetQuery extends TypeFieldQuery
{
	private static final long serialVersionUID = 1416567574776576597L;

	/**
	 * Kept by reference as given; toString iterates it, so it must be non-null before printing,
	 * and an empty collection prints as "f in ()".
	 */
	private Collection<Serializable> values;

	/**
	 * 构造一个集合条件
	 */
	public SetQuery()
	{

	}

	/**
	 * 构造一个集合条件
	 * 
	 * @param field
	 *            字段名
	 * @param type
	 *            属性值类型
	 * @param values
	 *            对比值的集合
	 */
	public SetQuery(String field, Class<?> type, Collection<Serializable> values)
	{
		super(field, type);
		this.values = values;
	}

	/**
	 * 获得对比值的集合
	 * 
	 * @return 返回对比值的集合
	 */
	public Collection<Serializable> getValues()
	{
		return values;
	}

	/**
	 * 设置对比值的集合
	 * 
	 * @param values
	 *            对比值的集合
	 */
	public void setValues(Collection<Serializable> values)
	{
		this.values = values;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder(getField()).append(" in (");
		// The flag puts a comma before every value except the first, so two values give "v1,v2"
		// with no trailing comma.
		boolean first = true;

		for (Serializable value : values)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				builder.append(",");
			}

			builder.append(getValueString(value));
		}

		builder.append(")");

		return builder.toString();
	}
}
