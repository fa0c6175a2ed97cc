/*
 * List model extension that reports searchability and returns the items matching some text.
 */
package net.galnenia.arachne.components;

import java.util.Collection;

public interface SearchablePageListModel<Item> extends PageListModel<Item> {
	public boolean isSearchable() throws Exception;

	public Collection<Item> search(String text) throws Exception;
}
