/*
 * A field-is-null condition holding the field name and value type; negating it gives a
 * NotNullQuery on the same field and type.
 */
package net.galnenia.thunwind.fulltext;

public class NullQuery extends TypeFieldQuery
{
	private static final long serialVersionUID = -3890697384098352905L;
	
	public NullQuery(String field,Class<?> type)
	{
		super(field,type);
	}
	
	@Override
	public String toString()
	{
		return getField()+" is null";
	}

	@Override
	public QueryExpression not()
	{
		return new NotNullQuery(getField(),getType());
	}
}
