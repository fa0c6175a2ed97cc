/*
 * Acts as both provider and singleton factory for Cache, with object creation left to subclasses.
 */
package net.galnenia.nest.cache;

import net.galnenia.commons.cache.Cache;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.BeanFactoryProvider;

public abstract class AbstractCacheFactory implements BeanFactoryProvider,BeanFactory {

	@Override
	public BeanFactory getFactory(Class type, String name,
			BeanContainer container) throws Exception {
		// Matches on the type alone, for any name; other types get null.
		return type == Cache.class ? this : null;
	}
	
	@Override
	public Class<?> getInstanceType(Class<?> type) throws Exception {
		return Object.class;
	}
	
	@Override
	public String getScope() {
		return "singleton";
	}
	
	@Override
	public boolean equals(Object obj) {
		// Any two AbstractCacheFactory instances, of any subclass, compare equal.
		return obj instanceof AbstractCacheFactory;
	}
	
}
