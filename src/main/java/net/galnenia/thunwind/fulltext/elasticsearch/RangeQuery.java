/*
 * Maps one field to a Range object, which getValue returns as the field's value.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

public class RangeQuery extends FieldQuery {
	private Range range;

	public RangeQuery(String field, Range range) {
		super(field);
		this.range = range;
	}

	@Override
	protected Object getValue() {
		return range;
	}

}
