/*
 * List model that also reports, per item, whether it shows a checkbox and its checked state.
 */
package net.galnenia.arachne.components;

public interface CheckBoxListModel<Item> extends PageListModel<Item> {

	public boolean hasCheckBox(Item item) throws Exception;
	public Boolean isChecked(Item item) throws Exception;
	
}
