/*
 * Wraps a reflected method as an injection point. Each constructor turns the method's generic
 * parameter types, optionally with names, into inject values, and hands them to MemberBase.
 * inject() then resolves those values through the container and invokes the method on the target
 * bean.
 */
package net.galnenia.nest;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

public class MethodInjectPoint extends MemberBase implements InjectPoint {

    private Method method;

    public MethodInjectPoint(Method method) {
        this(method, InjectValue.getInjectValues(method.getGenericParameterTypes()));
    }

    public MethodInjectPoint(Method method, String... names) {
        this(method, InjectValue.getInjectValues(names, method.getGenericParameterTypes()));
    }

    /**
     * Both other constructors delegate here. A String array argument selects the names overload,
     * not this Object varargs one. setAccessible lets invoke reach non-public methods.
     */
    public MethodInjectPoint(Method method, Object... values) {
        super(method, values);
        this.method = method;
        this.parameterTypes = method.getGenericParameterTypes();
        method.setAccessible(true);
    }

    @Override
    public void inject(Object obj, BeanContainer container, Type realType, String name) throws Exception {
        method.invoke(obj, getParameterValues(container, realType, obj, name));
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the wrapped Method, so two points built with different values
        // for the same method are equal.
        return (obj instanceof MethodInjectPoint && method.equals(((MethodInjectPoint) obj).method));
    }

    public Method getMethod() {
        return method;
    }
}
