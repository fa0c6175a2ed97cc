/*
 * Predicate deciding whether to accept a method of class c.
 */
package net.galnenia.commons.aop.proxy;

import java.lang.reflect.Method;

public interface MethodFilter {

    boolean accept(Method method, Class c);
}
