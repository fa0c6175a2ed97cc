/*
 * Contract PageTree walks: the root, indexed children, id and label per node, and resolving an id
 * back to a node.
 */
package net.galnenia.arachne.components;

public interface PageTreeModel<Node> {
	Node getRoot() throws Exception;

	boolean isLeaf(Node node) throws Exception;

	int getChildCount(Node node) throws Exception;

	Node getChild(Node node, int n) throws Exception;

	String getId(Node node) throws Exception;

	String toString(Node node) throws Exception;

	Node getNode(String id) throws Exception;

	/**
	 * Null leaves root visibility to the tag attribute.
	 */
	Boolean isRootVisible();
}
