/*
 * PageTree uses search to find matches and getParent to build root-to-node id paths.
 */
package net.galnenia.arachne.components;

import java.util.Collection;

public interface SearchablePageTreeModel<Node> extends PageTreeModel<Node> {
	public boolean isSearchable() throws Exception;

	public Collection<Node> search(String text) throws Exception;

	public Node getParent(Node node) throws Exception;
}
