/*
 * Editable crud that adds an add operation taking an action name and returning a string.
 */
package net.galnenia.crud;

public interface ListEditableCrud<E,K> extends EditableCrud<E,K> {
	
	String add(String action)throws Exception;
	
}
