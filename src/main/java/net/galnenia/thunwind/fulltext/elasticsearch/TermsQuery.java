/*
 * Maps one field to a collection of values. The varargs constructor wraps its array with
 * Arrays.asList, which gives a fixed-size list backed by that array.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

import java.util.Arrays;
import java.util.Collection;

public class TermsQuery extends FieldQuery {
	private Collection<Object> values;

	public TermsQuery(String field, Collection<Object> values) {
		super(field);
		this.values = values;
	}

	public TermsQuery(String field, Object... values) {
		super(field);
		this.values = Arrays.asList(values);
	}

	@Override
	protected Object getValue() {
		return values;
	}

}
