/*
 * Tree model base that answers child counts, child lookups and id searches from a children list
 * the subclass loads and accept filters. Only the last requested parent's children are cached, and
 * indexes count accepted children only.
 */
package net.galnenia.arachne.components;

import java.util.List;

import net.galnenia.commons.util.DataConvert;

public abstract class AbstractPageTreeModel<Node> implements PageTreeModel<Node> {

	/**
	 * Single-entry cache key, compared by reference; asking for a different parent reloads the
	 * list.
	 */
	private Node lastParent;
	private List<Node> children;
	
	public boolean isLeaf(Node node) throws Exception {
		return getChildCount(node) == 0;
	}

	public String getId(Node node) throws Exception {
		return DataConvert.getValueString(node);
	}

	public String toString(Node node) throws Exception {
		return DataConvert.toString(node);
	}
	
	public Node getNode(String id) throws Exception {
		return getNode(getRoot(), id);
	}
	
	/**
	 * Depth-first, pre-order search by id string that returns the first match or null. Recursing
	 * into a child replaces the cache, so the parent's list is loaded again before its next child
	 * is read.
	 */
	protected Node getNode(Node node, String id) throws Exception {
		if (id.equals(getId(node))) {
			return node;
		}
		
		if (!isLeaf(node)) {
			int n = getChildCount(node);
			for (int i = 0; i < n; i++) {
				Node result = getNode(getChild(node, i), id);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}
	
	public int getChildCount(Node parent) throws Exception {
		int n = 0;
		List<Node> children = getChildren(parent);
		for (Node child : children) {
			if (accept(child)){
				n++;
			}
		}
		return n;
	}

	public Node getChild(Node parent, int index) throws Exception {
		int n = 0;
		List<Node> children = getChildren(parent);
		for (Node child : children) {
			if (accept(child)){
				// The index counts only accepted children: with [a, b, c] and b rejected, index 1
				// returns c, and an out-of-range index returns null.
				if (n == index) {
					return child;
				} else {
					n++;
				}
			}
		}
		return null;
	}
	
	protected List<Node> getChildren(Node parent) throws Exception {
		if (children == null || lastParent != parent) {
			children = loadChildren(parent);
			lastParent = parent;
		}
		return children;
	}
	
	/**
	 * By default no children are supplied; subclasses override this.
	 */
	protected List<Node> loadChildren(Node parent) throws Exception {
		return null;
	}
	
	/**
	 * Every child is accepted unless overridden.
	 */
	protected boolean accept(Node node) throws Exception {
		return true;
	}
	
}
