/*
 * PageTree stores this text in each node's nodeText field.
 */
package net.galnenia.arachne.components;

public interface TextModel<Item> {
	public String getText(Item item) throws Exception;
}
