/*
 * PageTree copies this answer into each node's selectable flag.
 */
package net.galnenia.arachne.components;

public interface SelectableModel<Item> {
	public boolean isSelectable(Item item) throws Exception;
}
