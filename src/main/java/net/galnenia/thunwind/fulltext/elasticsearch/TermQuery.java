/*
 * Maps one field to an exact value of any type, returned as is, for example {status=1}.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

public class TermQuery extends FieldQuery {
	private Object value;

	public TermQuery(String field, Object value) {
		super(field);
		this.value = value;
	}

	@Override
	protected Object getValue() {
		return value;
	}

}
