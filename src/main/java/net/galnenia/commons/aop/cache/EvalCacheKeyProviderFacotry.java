/*
 * Builds a new EvalCacheKeyProvider for each requested method from one stored expression, bound to
 * that method; the class argument is ignored.
 */
package net.galnenia.commons.aop.cache;

import java.lang.reflect.Method;

public class EvalCacheKeyProviderFacotry implements CacheKeyProviderFactory {
    private String expression;

    public EvalCacheKeyProviderFacotry(String expression) {
        this.expression = expression;
    }

    @Override
    public CacheKeyProvider getProvider(Class<?> c, Method method) throws Exception {
        return new EvalCacheKeyProvider(expression,method);
    }
}
