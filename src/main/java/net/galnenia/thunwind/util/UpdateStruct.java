/*
 * Collects the parts of one row write for a table: columns to set and key columns, each as an
 * ordered list of name/value pairs. The type, the modified-name set and the transaction flag are
 * only stored and returned here. Both lists stay null until their first add.
 */
package net.galnenia.thunwind.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.galnenia.commons.util.KeyValue;

public class UpdateStruct {
	private int type;
	private String tableName;
	private List<KeyValue<Object>> columns;
	private List<KeyValue<Object>> keys;
	private boolean transaction;
	private Set<String> modifieds;

	public UpdateStruct(String tableName, int type, Set<String> modifieds) {
		this.tableName = tableName;
		this.type = type;
		this.modifieds = modifieds;
	}

	public String getTableName() {
		return tableName;
	}

	public int getType() {
		return type;
	}

	public Set<String> getModifieds() {
		return modifieds;
	}

	public void addColumn(String name, Object value) {
		addColumn(name, value, false);
	}

	/**
	 * Names are compared exactly. A repeated name keeps its first value unless replaceIfExists is
	 * true, so addColumn never adds a second entry with the same name.
	 */
	public void addColumn(String name, Object value, boolean replaceIfExists) {
		if (columns == null) {
			columns = new ArrayList<KeyValue<Object>>();
		} else {
			for (KeyValue<Object> column : columns) {
				if (column.getKey().equals(name)) {
					if (replaceIfExists) {
						column.setValue(value);
					}
					return;
				}
			}
		}
		columns.add(new KeyValue<>(name, value));
	}

	/**
	 * Unlike columns, keys are appended without a duplicate check.
	 */
	public void addKey(String name, Object value) {
		if (keys == null)
			keys = new ArrayList<KeyValue<Object>>(4);
		keys.add(new KeyValue<>(name, value));
	}

	public List<KeyValue<Object>> getColumns() {
		return columns;
	}

	public List<KeyValue<Object>> getKeys() {
		return keys;
	}

	public boolean isTransaction() {
		return transaction;
	}

	public void setTransaction(boolean transaction) {
		this.transaction = transaction;
	}

}
