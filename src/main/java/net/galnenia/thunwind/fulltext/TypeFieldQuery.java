/*
 * Base for field conditions that also record the value's Java type; getValueString uses that type
 * to decide quoting when subclasses print their literals.
 */
package net.galnenia.thunwind.fulltext;

import java.io.Serializable;

import net.galnenia.commons.util.DataConvert;

public abstract class TypeFieldQuery extends FieldQuery
{
	private static final long serialVersionUID = 2115993643782589272L;

	private Class<?> type;

	public TypeFieldQuery()
	{

	}

	public TypeFieldQuery(String field, Class<?> type)
	{
		super(field);
		this.type = type;
	}

	public Class<?> getType()
	{
		return type;
	}

	public void setType(Class<?> type)
	{
		this.type = type;
	}

	/**
	 * Booleans print bare and enums are always quoted; other values are converted by DataConvert
	 * and quoted unless the declared type is numeric, so 5 on a string field gives '5'.
	 */
	public String getValueString(Serializable value)
	{
		if (value instanceof Boolean)
			return value.toString();

		if (value instanceof Enum)
			return "'" + value + "'";

		String s = DataConvert.getValueString(value);
		Class<?> type = getType();

		if (!DataConvert.isNumber(type))
			s = "'" + s + "'";

		return s;
	}

}
