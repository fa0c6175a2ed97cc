/*
 * Returns the source of choices for a named field of a form object; SelectableFieldDecorator turns
 * that result into a list component.
 */
package net.galnenia.arachne;

/**
 * 选择接口
 */
public interface Selectable {

	Object get(Object form, String name) throws Exception;
	
}
