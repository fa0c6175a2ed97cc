/*
 * Registers beans or settings into a BeanContainer in one load call.
 */
package net.galnenia.nest;

public interface InjectLoader extends Scopes {

	public void load(BeanContainer container)throws Exception ;
}
