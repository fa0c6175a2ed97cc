/*
 * Produces the servlet response bound to the current thread through HttpRequestLocal, or null when
 * no request context is bound.
 */
package net.galnenia.nest.integration;

import java.lang.reflect.Type;

import net.galnenia.commons.util.io.HttpRequestContext;
import net.galnenia.commons.util.io.HttpRequestLocal;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;

public class HttpResponseFactory implements BeanFactory {
    @Override
    public Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        HttpRequestContext  context = HttpRequestLocal.get();
        return context == null? null : context.getResponse();
    }

    @Override
    public Class<?> getInstanceType(Class<?> c) throws Exception {
        // Object.class is reported as the instance type, whatever class is asked about.
        return Object.class;
    }

    @Override
    public String getScope() {
        // Prototype scope makes the thread-bound lookup happen on each request for the bean.
        return "prototype";
    }
}
