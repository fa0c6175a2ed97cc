/*
 * List model that maps each item to a separate value object.
 */
package net.galnenia.arachne.components;

public interface ValueListModel<Item> extends PageListModel<Item> {
	public Object valueOf(Item item) throws Exception;
}
