package net.galnenia.commons.collections;

import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.BeanProvider;
import net.galnenia.commons.util.ExceptionUtils;

/**
 * Operators of one type (exporters, parsers...) registered by name. Each operator is created when
 * it is added, through the bean provider if one is set, so a class that cannot be created fails at
 * registration.
 */
public class OperatorContainer<T> {

    private final Class<T> type;
    private final Map<String, T> operators = new HashMap<String, T>();
    private BeanProvider beanProvider;

    public OperatorContainer(Class<T> type) {
        this.type = type;
    }

    public void setBeanProvider(BeanProvider beanProvider) {
        this.beanProvider = beanProvider;
    }

    /**
     * Creates the operator (provider bean first, else the no-arg constructor) and registers it,
     * replacing one of the same name.
     */
    public synchronized void addOperator(String name, Class<? extends T> c) {
        try {
            // A null result from the provider falls back to the no-arg constructor.
            Object operator = beanProvider == null ? null : beanProvider.get(c, true);
            if (operator == null) {
                // Needs an accessible no-arg constructor; any failure is caught below.
                operator = c.newInstance();
            }
            // type.cast throws ClassCastException for an object of another type, which is caught
            // below like any failure.
            operators.put(name, type.cast(operator));
        } catch (Exception ex) {
            // On failure nothing is registered, and an earlier operator of the same name stays.
            ExceptionUtils.wrapException(ex);
        }
    }

    /**
     * The operator registered by the name, or null.
     */
    public synchronized T getOperator(String name) {
        return operators.get(name);
    }
}
