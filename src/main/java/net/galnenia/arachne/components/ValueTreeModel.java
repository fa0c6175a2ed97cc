/*
 * PageTree sends valueOf's result as each node's value instead of the raw node.
 */
package net.galnenia.arachne.components;

public interface ValueTreeModel<Node> extends PageTreeModel<Node> {
	public Object valueOf(Node node) throws Exception;
}
