package net.galnenia.commons.aop.aspect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.galnenia.commons.aop.proxy.AspectProxy;
import net.galnenia.commons.aop.proxy.ProxyFilter;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.UtilException;

/**
 * An advice with the pointcut that chooses where it applies. It advises a class either by a
 * generated subclass (advice(Constructor)) or by wrapping a built bean in a delegating proxy
 * (advice(bean, type)); in both the pointcut chooses the methods that get the advice.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Aspect implements ProxyFilter {

    private final Advice advice;
    private final Pointcut pointcut;
    /** Classes this aspect must leave alone, for example because they were advised already. */
    private final Set<Class> noAdviceClasses = new HashSet<>();

    public Aspect(Advice advice, Pointcut pointcut) {
        this.advice = advice;
        this.pointcut = pointcut;
    }

    public Advice getAdvice() {
        return advice;
    }

    public Pointcut getPoincut() {
        return pointcut;
    }

    public boolean shouldAdvice(Class c) {
        // noAdviceClasses is a plain HashSet, so every read and write holds its lock.
        synchronized (noAdviceClasses) {
            if (noAdviceClasses.contains(c)) {
                return false;
            }
        }
        return pointcut.accept(c, advice);
    }

    public void noAdvice(Class c) {
        synchronized (noAdviceClasses) {
            noAdviceClasses.add(c);
        }
    }

    /**
     * Wraps the bean in a proxy that delegates to it, when the pointcut accepts the bean's real
     * class; otherwise returns the bean itself.
     */
    public <T> T advice(T bean, Class<T> type) throws Exception {
        // A null bean is returned unchanged, as is a bean whose class the pointcut or the noAdvice
        // set rejects.
        if (bean == null || !shouldAdvice(BeanUtils.getRealClass(bean.getClass()))) {
            return bean;
        }
        // The advice and this aspect are handed to the proxy as extra values; this aspect is also
        // the filter that picks the advised methods.
        return AspectProxy.createObject(bean, new Object[]{advice, this}, (Class[]) null, this);
    }

    /**
     * Returns the matching constructor of the advised subclass of the constructor's class. It
     * takes the advice and this aspect ahead of the original parameters.
     */
    public Constructor advice(Constructor constructor) throws Exception {
        Class proxyClass = AspectProxy.getProxy(this, false, new Object[]{advice, this}).generateClass(constructor.getDeclaringClass());
        Class[] parameterTypes = constructor.getParameterTypes();
        for (Constructor proxyConstructor : proxyClass.getConstructors()) {
            Class[] types = proxyConstructor.getParameterTypes();
            // Generated constructors take the advice and this aspect first, so a match has two
            // more parameters and the rest equal. Example: (String, int) matches (Advice, Aspect,
            // String, int).
            if (types.length == parameterTypes.length + 2 && Arrays.equals(Arrays.copyOfRange(types, 2, types.length), parameterTypes)) {
                return proxyConstructor;
            }
        }
        // Reached when no generated constructor wraps the given one.
        throw new UtilException("no advised constructor for " + constructor);
    }

    /**
     * Methods the pointcut accepts go to the advice (proxy 0); the others are left as they are.
     */
    @Override
    public int accept(Method method, Class c) {
        // 0 selects the single advice passed to the proxy; -1 leaves the method as it is.
        return pointcut.accept(method, c, advice) ? 0 : -1;
    }
}
