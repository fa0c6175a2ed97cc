/*
 * Presents a read-only map with a single key, the field name, whose value comes from the
 * subclass's getValue. For example, a TermQuery on status with value 1 reads as the map
 * {status=1}. Lookups, emptiness and entry iteration are all answered from that one entry, while
 * put and an entry's setValue throw UnsupportedOperationException.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.CollectionUtils;

public abstract class FieldObj extends CollectionUtils.SimpleMap {
	protected String field;

	public FieldObj(String field) {
		super();
		this.field = field;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean containsKey(Object key) {
		// field must be non-null, because every key comparison calls equals on it.
		return field.equals(key);
	}

	@Override
	public Object get(Object key) {
		if (field.equals(key)) {
			return getValue();
		}
		return null;
	}

	protected abstract Object getValue();

	@Override
	public Object put(String key, Object value) {
		throw new UnsupportedOperationException("Method not implemented.");
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {

		return Collections.singleton(new Map.Entry<String, Object>() {

			@Override
			public String getKey() {
				return field;
			}

			@Override
			public Object getValue() {
				return FieldObj.this.getValue();
			}

			@Override
			public Object setValue(Object value) {
				throw new UnsupportedOperationException("Method not implemented.");
			}

		});
	}

}
