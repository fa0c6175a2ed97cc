/*
 * Sort key made of a field name and a direction; a null direction means ascending.
 */
package net.galnenia.thunwind.util;

import java.io.Serializable;

public class Order implements Serializable
{
	private static final long serialVersionUID = 8827934342071479106L;
	
	private String field;
	
	private OrderType type;

	public Order(String field, OrderType type)
	{
		if (type == null) type = OrderType.asc;
		this.field = field;
		this.type = type;
	}

	public Order(String field)
	{
		this.field = field;
		type = OrderType.asc;
	}

	public String getField()
	{
		return field;
	}

	public OrderType getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		// Ascending renders as the bare field, e.g. name, and descending as name desc.
		return type == OrderType.asc ? field : field + " desc";
	}
}
