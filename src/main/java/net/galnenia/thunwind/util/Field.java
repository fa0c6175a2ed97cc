/*
 * Holds one select-list entry, an expression with an optional alias, and works out the column name
 * a result will carry. getName prefers the explicit name, then the text after the last dot of a
 * plain variable, else empty; createAlias fills that empty case with a generated alias unique
 * among the given fields.
 */
package net.galnenia.thunwind.util;

import java.util.List;

import net.galnenia.commons.util.BeanUtils;

public class Field
{
	private String field, alias;
	private String name;

	/**
	 *
	 * @param field 参数非常灵活
	 */
	public Field(String field)
	{
		this.field = field;
	}

	public Field(String field, String alias)
	{
		this.alias = alias;
		this.field = field;
		this.name = alias;
	}

	public Field(String field, String alias, String name)
	{
		this.field = field;
		this.alias = alias;
		this.name = name;
	}

	public String getField()
	{
		return field;
	}

	public String getAlias()
	{
		return alias;
	}

	public String getName()
	{
		String name = this.name;
		if (name == null)
		{
			if (field.equals("*")) return "*";
			// If BeanUtils accepts the expression as a variable, t.userName yields userName.
			if (BeanUtils.isVariable(field))
			{
				int index = field.lastIndexOf(".");
				name = field.substring(index + 1);
			}
			else
			{
				name = "";
			}
		}
		return name;
	}

	void createAlias(List<Field> fields)
	{
		String name = getName();
		if ("".equals(name) && !field.endsWith("*"))
		{
			// Tries f0, f1 and onward, keeping the first alias that no listed field already uses
			// as its name, e.g. with f0 and f1 taken it picks f2.
			for (int i = 0; ; i++)
			{
				String alias = "f" + i;
				boolean exists = false;
				for (Field field : fields)
				{
					if (alias.equals(field.getName()))
					{
						exists = true;
						break;
					}
				}
				if (!exists)
				{
					this.alias = alias;
					this.name = alias;
					break;
				}
			}
		}
	}

	@Override
	public String toString()
	{
		return alias == null ? field : field + " as " + alias;
	}
}
