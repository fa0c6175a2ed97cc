/*
 * PageTree stores this text in each node's tip field.
 */
package net.galnenia.arachne.components;

public interface TipModel<Item> {
	public String getTip(Item item) throws Exception;
}
