/*
 * Joins the one-field map shape with the Query type used in clause groups.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

public abstract class FieldQuery extends FieldObj implements Query {

	public FieldQuery(String field) {
		super(field);
	}

}
