/*
 * Creates beans through the JDK ServiceLoader for the requested type's class.
 */
package net.galnenia.nest;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.ServiceLoader;

import net.galnenia.commons.util.BeanUtils;

public class SPIBeanFactory implements BeanFactory {

    public static final SPIBeanFactory INSTANCE = new SPIBeanFactory();

    @Override
    public Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        Class c = BeanUtils.toClass(type);
        // Each call builds a new loader, so each call yields a fresh provider instance, which
        // matches the prototype scope.
        ServiceLoader loader = ServiceLoader.load(c);
        Iterator iterator = loader.iterator();
        // Only the first provider found is returned. If none is found, the result is null.
        return iterator.hasNext() ? iterator.next() : null;
    }

    @Override
    public Class<?> getInstanceType(Class<?> c) throws Exception {
        return Object.class;
    }

    @Override
    public String getScope() {
        return Scopes.PROTOTYPE;
    }
}
