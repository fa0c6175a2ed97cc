/*
 * Lists the data types a mapping can declare; valueOf gives the lowercase constant name, so
 * HALF_FLOAT becomes half_float.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

import net.galnenia.commons.util.Value;

public enum DataType implements Value<String> {
	TEXT, KEYWORD, BYTE, SHORT, INTEGER, LONG, FLOAT, DOUBLE, HALF_FLOAT, SCALED_FLOAT, DATE, DATE_NANOS, BOOLEAN, BINARY, RANGE, ARRAY, OBJECT, NESTED, GEO_POINT, GEO_SHAPE, IP, TOKEN_COUNT, FEATURES, QUERY, VECTOR;

	@Override
	public String valueOf() {
		return name().toLowerCase();
	}

}
