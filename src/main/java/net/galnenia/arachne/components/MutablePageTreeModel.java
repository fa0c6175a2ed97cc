/*
 * Tree model that can be edited by node id: inserting before a sibling, appending under a parent,
 * removing, and moving to an index.
 */
package net.galnenia.arachne.components;

public interface MutablePageTreeModel<Node> extends PageTreeModel<Node> {

	public void insertChildBefore(String parentId, Node newNode, String beforeId);
	
	public void appendChild(String parentId, Node newNode);
	
	public void remove(String id);
	
	//把id移动到第index个位置
	public void move(String id, int index);
	
}
