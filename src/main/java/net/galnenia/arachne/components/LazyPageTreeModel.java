/*
 * Tree model that marks nodes whose children load on demand and is told the node id before a
 * reload.
 */
package net.galnenia.arachne.components;

public interface LazyPageTreeModel<Node> extends PageTreeModel<Node> {

	public boolean isLazyLoad(Node node) throws Exception;
	
	//重新load之前执行的方法
	public void beforeLazyLoad(String id) throws Exception;
	
}
