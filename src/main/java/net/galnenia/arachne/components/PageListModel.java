/*
 * Supplies a list's items and, for each item, its id and display text.
 */
package net.galnenia.arachne.components;

import java.util.Collection;

public interface PageListModel<Item> 
{
	Collection<Item> getItems() throws Exception;
	
	String getId(Item item) throws Exception;
	
	String toString(Item item) throws Exception;
}
