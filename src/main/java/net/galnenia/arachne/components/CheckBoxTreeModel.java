/*
 * Tree model that also reports, per node, checkbox presence and checked state.
 */
package net.galnenia.arachne.components;

public interface CheckBoxTreeModel<Node> extends PageTreeModel<Node> {

	public boolean hasCheckBox(Node node) throws Exception;
	public Boolean isChecked(Node node) throws Exception;
	
}
