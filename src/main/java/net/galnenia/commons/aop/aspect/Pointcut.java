package net.galnenia.commons.aop.aspect;

import java.lang.reflect.Method;

/**
 * Selects the classes and the methods an advice applies to.
 *
 * @param <A> the type of the advice this pointcut works with
 */
public interface Pointcut<A extends Advice> {

    /**
     * Whether instances of class c are advised at all.
     */
    boolean accept(Class c, A advice);

    /**
     * Whether the method of class c is advised; asked only for classes accepted before.
     */
    boolean accept(Method method, Class c, A advice);
}
