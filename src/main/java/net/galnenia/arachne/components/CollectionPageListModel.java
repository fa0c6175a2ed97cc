/*
 * List model over a caller-supplied collection, with one showBox flag for every item and an array
 * of selected values.
 */
package net.galnenia.arachne.components;

import java.util.Collection;

import net.galnenia.commons.util.DataConvert;

public class CollectionPageListModel<E> implements CheckBoxListModel<E> {

	private Collection<E> collection;
	private boolean showBox;
	private Object[] values;
	
	public CollectionPageListModel(Collection<E> collection) {
		this.collection = collection;
	}
	
	public boolean isShowBox() {
		return showBox;
	}

	public void setShowBox(boolean showBox) {
		this.showBox = showBox;
	}

	public Object[] getValues() {
		return values;
	}

	public void setValues(Object[] values) {
		this.values = values;
	}

	public boolean hasCheckBox(E e) throws Exception {
		return showBox;
	}

	/**
	 * Matching is by string: each value's DataConvert.getValueString result is compared with
	 * getId(e), not with equals on the objects. A null values array leaves every item unchecked.
	 */
	public Boolean isChecked(E e) throws Exception {
		if (values != null) {
			String s2 = getId(e);
			for (Object value : values) {
				String s1 = DataConvert.getValueString(value);
				if (s1.equals(s2)) {
					return true;
				}
			}
		}
		return false;
	}

	public Collection<E> getItems() throws Exception {
		return collection;
	}

	public String getId(E e) throws Exception {
		return DataConvert.getValueString(e);
	}

	public String toString(E e) throws Exception {
		return DataConvert.toString(e);
	}

}
