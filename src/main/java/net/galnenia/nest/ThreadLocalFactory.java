/*
 * Produces ThreadLocal beans whose per-thread value is looked up from the container for the
 * ThreadLocal's type argument.
 */
package net.galnenia.nest;

import java.lang.reflect.Type;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.ExceptionUtils;

public class ThreadLocalFactory implements BeanFactory, BeanFactoryProvider {

    public static final ThreadLocalFactory INSTANCE = new ThreadLocalFactory();

    private ThreadLocalFactory() {
    }

    @Override
    public Object newInstance(Type realType, BeanContainer container, String name) throws Exception {
        Type elementType = BeanUtils.getRealType(ThreadLocal.class, "T", realType);

        // withInitial defers the lookup to each thread's first get(), so every thread triggers its
        // own container.get call. If wrapException returns, that thread's value is null.
        return ThreadLocal.withInitial(() -> {
            try {
                return container.get(elementType, name, true);
            } catch (Exception e) {
                ExceptionUtils.wrapException(e);
            }

            return null;
        });
    }

    @Override
    public BeanFactory getFactory(Class c, String name, BeanContainer container) {
        // Matches ThreadLocal itself only, by exact class identity.
        return (c == ThreadLocal.class) ? this : null;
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
