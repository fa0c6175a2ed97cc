package net.galnenia.thunwind.fulltext;

import java.io.Serializable;

import net.galnenia.commons.util.DataConvert;

/**
 * 范围比较条件（某个字段属于某一个值区间的条件）
 */
public class RangQuery extends TypeFieldQuery
{
	private static final long serialVersionUID = -3282595320358588108L;

	/**
	 * A null max or min means that side of the range is unbounded.
	 */
	private Serializable max; // 最大比较值
	private Serializable min; // 最小比较值
	private boolean includeMax = true; // true则包含最大值比较
	private boolean includeMin = true; // true则包含最小值比较

	/**
	 * 构造一个范围比较条件
	 */
	public RangQuery()
	{

	}

	/**
	 * 构造一个范围比较条件
	 * 
	 * @param field
	 *            字段名
	 * @param type
	 *            属性值类型
	 * @param max
	 *            字段与最大值比较（为null则表示选择无最大值）
	 * @param min
	 *            字段与最小值比较（为null则表示选择无最小值）
	 * @param includeMax
	 *            true则包含最大值比较
	 * @param includeMin
	 *            true则包含最小值比较
	 */
	public RangQuery(String field, Class<?> type, Serializable max, Serializable min, boolean includeMax, boolean includeMin)
	{
		super(field, type);
		this.max = max;
		this.min = min;
		this.includeMax = includeMax;
		this.includeMin = includeMin;
	}

	/**
	 * 获得最大值比较
	 * 
	 * @return 返回最大值比较
	 */
	public Serializable getMax()
	{
		return max;
	}

	/**
	 * 设置最大值比较
	 * 
	 * @param max
	 *            最大值比较
	 */
	public void setMax(Serializable max)
	{
		this.max = max;
	}

	/**
	 * 获得最小值比较
	 * 
	 * @return 返回最小值比较
	 */
	public Serializable getMin()
	{
		return min;
	}

	/**
	 * 设置最小值比较
	 * 
	 * @param min
	 *            最小值比较
	 */
	public void setMin(Serializable min)
	{
		this.min = min;
	}

	/**
	 * 判断是否包含最大值比较
	 * 
	 * @return 返回true则包含最大值比较
	 */
	public boolean isIncludeMax()
	{
		return includeMax;
	}

	/**
	 * 设置是否包含最大值比较
	 * 
	 * @param includeMax
	 *            为true则包含最大值比较
	 */
	public void setIncludeMax(boolean includeMax)
	{
		this.includeMax = includeMax;
	}

	/**
	 * 判断是否包含最小值比较
	 * 
	 * @return 返回true则包含最小值比较
	 */
	public boolean isIncludeMin()
	{
		return includeMin;
	}

	/**
	 * 设置是否包含最小值比较
	 * 
	 * @param includeMin
	 *            为true则包含最小值比较
	 */
	public void setIncludeMin(boolean includeMin)
	{
		this.includeMin = includeMin;
	}

	/**
	 * 对最小值比较
	 * 
	 * @param rangQuery
	 *            范围比较条件
	 * @return 返回0表示相等；-1表示比目标小；1表示比目标大。（10，10，false，true）与（10，10，true，false）对最小值比较时前者小
	 */
	public int compareMin(RangQuery rangQuery)
	{
		// An unbounded min sorts before any bounded min, so it is the smallest lower bound.
		if (min == null) // 最小值无限制
		{
			if (rangQuery.min == null)
				return 0;
			return -1;
		}

		if (rangQuery.min == null) // 目标最小值无限制
			return 1;

		// With equal values, an inclusive min sorts before an exclusive one: >=10 starts before
		// >10.
		int r = DataConvert.compare(min, rangQuery.min);
		if (r == 0)
		{
			if (includeMin) // 包含自身最小值比较
				return rangQuery.includeMin ? 0 : -1; // 目标也包含则相等，目标不包含则自身小

			return rangQuery.includeMin ? 1 : 0; // 自身不包含最小值比较，目标包含则自身大,都不包含则相等
		}
		return r;
	}

	/**
	 * 对最大值比较
	 * 
	 * @param rangQuery
	 *            范围比较条件
	 * @return 返回0表示相等；-1表示比目标小；1表示比目标大。（10，10，false，true）与（10，10，true，false）对最大值比较时前者小
	 */
	public int compareMax(RangQuery rangQuery)
	{
		// An unbounded max sorts after any bounded max, so it is the largest upper bound.
		if (max == null) // 最大值无限制
		{
			if (rangQuery.max == null)
				return 0;
			return 1;
		}

		if (rangQuery.max == null) // 目标最大值无限制
			return -1;

		// With equal values, an exclusive max sorts before an inclusive one: <10 ends before <=10.
		int r = DataConvert.compare(max, rangQuery.max);
		if (r == 0)
		{
			if (includeMax) // 包含自身最大值比较
				return rangQuery.includeMax ? 0 : 1; // 目标也包含则相等，目标不包含则自身大

			return rangQuery.includeMax ? -1 : 0; // 自身不包含最大值比较，目标包含则目标大,都不包含则相等
		}
		return r;
	}

	/**
	 * 获得字符串形式
	 * 
	 * @return 返回字符串形式
	 */
	@Override
	public String toString()
	{
		Serializable max = getMax();
		Serializable min = getMin();
		String field = getField();

		// With no max only the lower bound is printed, e.g. "age>=10"; if min is also null,
		// getValueString gets null.
		if (max == null)
		{
			if (isIncludeMin())
			{
				return field + ">=" + getValueString(min);
			}
			else
			{
				return field + ">" + getValueString(min);
			}
		}

		if (min == null)
		{
			if (isIncludeMax())
			{
				return field + "<=" + getValueString(max);
			}
			else
			{
				return field + "<" + getValueString(max);
			}
		}

		// Both bounds print as two comparisons joined by and, e.g. "age>=10 and age<20".
		StringBuilder builder = new StringBuilder(field);

		if (isIncludeMin())
		{
			builder.append(">=");
		}
		else
		{
			builder.append(">");
		}

		builder.append(getValueString(min));

		builder.append(" and ").append(field);

		if (isIncludeMax())
		{
			builder.append("<=");
		}
		else
		{
			builder.append("<");
		}

		builder.append(getValueString(max));

		return builder.toString();
	}

}
