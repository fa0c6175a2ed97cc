/*
 * Swaps injectors and bean factories for faster equivalents, or returns them.
 */
package net.galnenia.nest;

public interface InjectOptimizer{
	
	public Injector optimizeInjector(Injector injector,Class c)throws Exception ;
	
	public BeanFactory optimizeFactory(BeanFactory beanFactory)throws Exception ;
}
