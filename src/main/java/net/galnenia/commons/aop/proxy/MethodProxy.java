/*
 * Returns an overriding method's source, or null to keep it inherited.
 */
package net.galnenia.commons.aop.proxy;

import java.lang.reflect.Method;

public interface MethodProxy {

    String generate(Method method, Class c,ClassGenerateContext context) throws Exception;
}
