/*
 * Handle on one client tree node, identified by id and bound to its PageTree. Each action queues a
 * script call on the node found through getNodeById. Mutating actions first update the model when
 * it is a MutablePageTreeModel, then send the client the new node built by getTreeNode.
 */
package net.galnenia.arachne.components;

import net.galnenia.arachne.HtmlPage;
import net.galnenia.arachne.JavaScriptCallback;
import net.galnenia.commons.util.HtmlUtils;

public class PageTreeNode {

	private PageTree tree;
	private String id;

	PageTreeNode(PageTree tree, String id) {
		this.tree = tree;
		this.id = id;
	}

	public PageTree getTree() {
		return tree;
	}

	public String getId() {
		return id;
	}

	/**
	 * The id is escaped because it sits inside a quoted script string.
	 */
	private String getNodeScript() {
		return tree.expression + ".getNodeById(\"" + HtmlUtils.escapeString(id) + "\")";
	}

	private void invoke(String method, Object... args) {
		HtmlPage.getPage().invoke(getNodeScript() + "." + method, args);
	}

	public void select() {
		invoke("select");
	}

	public void expand(boolean deep) {
		invoke("expand", deep);
	}

	public void expand(JavaScriptCallback callback) {
		invoke("expand", false, callback);
	}

	public void expand() {
		invoke("expand");
	}

	public void collapse(boolean deep) {
		invoke("collapse", deep);
	}

	public void collapse() {
		collapse(false);
	}

	public void ensureVisible() {
		invoke("ensureVisible");
	}

	/**
	 * The model is updated before getTreeNode runs, so the built node reflects the change. With
	 * any other model only the client tree changes.
	 */
	public void appendChild(Object node) throws Exception {
		if (tree.getModel() instanceof MutablePageTreeModel) {
			((MutablePageTreeModel) tree.getModel()).appendChild(id, node);
		}
		invoke("appendChild", tree.getTreeNode(node));
	}

	public void insertChildBefore(Object node, String refNodeId) throws Exception {
		if (tree.getModel() instanceof MutablePageTreeModel) {
			((MutablePageTreeModel) tree.getModel()).insertChildBefore(id, node, refNodeId);
		}
		invoke("insertChildBefore", tree.getTreeNode(node), refNodeId);
	}

	public void remove() throws Exception {
		if (tree.getModel() instanceof MutablePageTreeModel) {
			((MutablePageTreeModel) tree.getModel()).remove(id);
		}
		// The model removal happens before the client call, so later loads no longer see the node.
		invoke("remove");
	}

	public void move(int offset) throws Exception {
		if (tree.getModel() instanceof MutablePageTreeModel) {
			((MutablePageTreeModel) tree.getModel()).move(id, offset);
		}
		invoke("move", offset);
	}

}
