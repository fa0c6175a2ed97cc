/*
 * Injects values into an object for a given bean type and name.
 */
package net.galnenia.nest;

import java.lang.reflect.Type;

public interface Injector{

	public void inject(Object obj,BeanContainer container,Type type,String name)throws Exception ;
}
