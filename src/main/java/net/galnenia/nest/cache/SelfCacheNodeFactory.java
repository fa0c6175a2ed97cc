/*
 * A factory that ignores its arguments and returns SelfCacheNode.INSTANCE, declaring CacheNode as
 * the type and "singleton" as the scope. XmlCacheNodeFactoryProvider returns it for CacheNode
 * elements with type="self".
 */
package net.galnenia.nest.cache;

import java.lang.reflect.Type;

import net.galnenia.commons.cache.CacheNode;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;

public class SelfCacheNodeFactory implements BeanFactory {
    public static final SelfCacheNodeFactory INSTANCE = new SelfCacheNodeFactory();

    @Override
    public Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        return SelfCacheNode.INSTANCE;
    }

    @Override
    public Class<?> getInstanceType(Class<?> c) throws Exception {
        return CacheNode.class;
    }

    @Override
    public String getScope() {
        return "singleton";
    }
}
