/*
 * List model whose items are all constants of one enum type, identified by name, with a single
 * showBox flag and an array of checked constants.
 */
package net.galnenia.arachne.components;

import java.util.Arrays;
import java.util.Collection;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;

public class EnumPageListModel<E extends Enum> implements CheckBoxListModel<E> {

	private Class<E> type;
	private boolean showBox;
	private E[] values;
	
	public EnumPageListModel(Class<E> type) {
		this.type = type;
	}
	
	public boolean isShowBox() {
		return showBox;
	}

	public void setShowBox(boolean showBox) {
		this.showBox = showBox;
	}

	public E[] getValues() {
		return values;
	}

	public void setValues(E[] values) {
		this.values = values;
	}

	public Class<E> getType() {
		return type;
	}

	public Collection<E> getItems() throws Exception {
		// The list is built on each call from DataConvert.getEnumValues.
		return Arrays.asList(DataConvert.getEnumValues(type));
	}

	public String getId(E e) throws Exception {
		return e.name();
	}

	public String toString(E e) throws Exception {
		return DataConvert.toString(e);
	}

	public boolean hasCheckBox(E e) throws Exception {
		return showBox;
	}

	public Boolean isChecked(E e) throws Exception {
		// Null values means nothing is checked; otherwise membership is decided by
		// CollectionUtils.contains.
		return values != null && CollectionUtils.contains(values, e);
	}

}
