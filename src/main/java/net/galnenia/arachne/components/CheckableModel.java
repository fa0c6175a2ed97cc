/*
 * Per-item checkbox presence and checked state, plus the check mode that applies to the model as a
 * whole.
 */
package net.galnenia.arachne.components;

public interface CheckableModel<Item> {

	public boolean hasCheckBox(Item item) throws Exception;
	
	public Boolean isChecked(Item item) throws Exception;
	
	public CheckMode getCheckMode() throws Exception;
	
}
