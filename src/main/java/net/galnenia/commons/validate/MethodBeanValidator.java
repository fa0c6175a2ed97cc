package net.galnenia.commons.validate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.galnenia.commons.util.ExceptionUtils;

/**
 * A check on a whole bean done by one of its own no-argument methods, run only when the bean is
 * validated for the named operation (e.g. crud's check() before "save"). The method returns null
 * or "" when the bean is valid, otherwise the message (a String or a Message).
 */
public class MethodBeanValidator {

    private final Method method;

    private final String operation;

    public MethodBeanValidator(Method method, String operation) {
        this.method = method;
        this.operation = operation;
    }

    boolean accept(String operation) {
        // Exact, case-sensitive match: each validator serves a single operation.
        return this.operation.equals(operation);
    }

    /**
     * Calls the method on the bean and returns its message, or null when the bean is valid.
     */
    Object validate(Object bean) throws Exception {
        Object message = null;
        try {
            message = method.invoke(bean);
        } catch (InvocationTargetException ex) {
            ExceptionUtils.handleInvocationTargetException(ex);
        }
        // An empty string counts as valid, like null; any other value is returned as the message,
        // whatever its type.
        return "".equals(message) ? null : message;
    }
}
