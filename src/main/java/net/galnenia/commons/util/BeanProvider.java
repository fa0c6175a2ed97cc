package net.galnenia.commons.util;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Looks up beans by type and name, e.g. from the system config or an IoC container.
 */
public interface BeanProvider {

    /**
     * The default bean of the type, or null.
     */
    <T> T get(Type type) throws Exception;

    /**
     * With force, a bean of a type the provider has no definition for is created if the provider
     * can create it; the result may still be null.
     */
    <T> T get(Type type, boolean force) throws Exception;

    <T> T get(Type type, String name) throws Exception;

    <T> List<T> getBeanList(Class<T> c) throws Exception;

    /**
     * The beans of the type keyed by bean name.
     */
    <T> Map<String, T> getBeans(Class<T> c) throws Exception;

    <T> List<String> getBeanNames(Class<T> c) throws Exception;
}
