/*
 * Creates beans by calling a fixed constructor. MemberBase resolves its arguments from the
 * container on each call.
 */
package net.galnenia.nest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;

public class SimpleConstructorBeanFacotry implements BeanFactory {
    private Constructor constructor;
    private MemberBase memberBase;
    private Class originalClass;

    public SimpleConstructorBeanFacotry(Constructor constructor, MemberBase memberBase, Class originalClass) {
        this.constructor = constructor;
        this.memberBase = memberBase;
        this.originalClass = originalClass;
    }

    public Constructor getConstructor() {
        return constructor;
    }

    public MemberBase getMemberBase() {
        return memberBase;
    }

    public Class getOriginalClass() {
        return originalClass;
    }

    @Override
    public Object newInstance(Type realType, BeanContainer container, String name) throws Exception {
        // null stands in for the bean argument, since no instance exists before construction.
        return constructor.newInstance(memberBase.getParameterValues(container, realType, null, name));
    }

    @Override
    public Class<?> getInstanceType(Class<?> c) throws Exception {
        // Returns the constructor's declaring class whatever c is passed in. originalClass is kept
        // only for its getter.
        return constructor.getDeclaringClass();
    }

    @Override
    public String getScope() {
        return Scopes.PROTOTYPE;
    }
}
