/*
 * Supplies instance and static injectors, bean info, and the any-type check, for classes resolved
 * against a BeanContainer.
 */
package net.galnenia.nest;

public interface InjectorProvider {

	public Injector getInjector(Class c,BeanContainer container)throws Exception ;

	public Injector getStaticInjector(Class c,BeanContainer container)throws Exception ;

	public BeanInfo getBeanInfo(Class<?> c,BeanContainer container)throws Exception ;

	public boolean isAnyType(Class type) ;
}
