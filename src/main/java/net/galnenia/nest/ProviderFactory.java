/*
 * Builds Provider instances whose get() looks up the Provider's type argument from the container
 * on each call, not when the provider is created.
 */
package net.galnenia.nest;

import java.lang.reflect.Type;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.Provider;

public class ProviderFactory implements BeanFactory, BeanFactoryProvider {

    public static final ProviderFactory INSTANCE = new ProviderFactory();

    private ProviderFactory() {
    }

    @Override
    public Object newInstance(Type realType, BeanContainer container, String name) throws Exception {
        // For a realType of Provider<Foo>, this resolves "T" to Foo.
        Type elementType = BeanUtils.getRealType(Provider.class, "T", realType);
        return new Provider() {
            @Override
            public Object get() {
                try {
                    return container.get(elementType, name, true);
                } catch (Exception e) {
                    // If wrapException returns without throwing, get() continues to the null
                    // below.
                    ExceptionUtils.wrapException(e);
                }

                return null;
            }
        };
    }

    @Override
    public BeanFactory getFactory(Class c, String name, BeanContainer container) {
        // Matches only Provider itself, not subclasses, because the test uses ==.
        return (c == Provider.class) ? this : null;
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
