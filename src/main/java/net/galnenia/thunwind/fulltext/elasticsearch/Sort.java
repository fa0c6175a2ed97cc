/*
 * Maps one field to its sort details. The OrderType constructor wraps the order in a new SortInfo,
 * so both constructors end with a SortInfo value.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

import net.galnenia.thunwind.util.OrderType;

public class Sort extends FieldObj {
	private SortInfo sort;

	public Sort(String field, SortInfo sort) {
		super(field);
		this.sort = sort;
	}

	public Sort(String field, OrderType order) {
		super(field);
		this.sort = new SortInfo(order);
	}

	@Override
	protected Object getValue() {
		return sort;
	}

}
