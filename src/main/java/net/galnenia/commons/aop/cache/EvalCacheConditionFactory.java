/*
 * Produces a fresh EvalCacheCondition for each requested method from one stored expression; the
 * class argument is not used, so the same expression serves every method.
 */
package net.galnenia.commons.aop.cache;

import java.lang.reflect.Method;

public class EvalCacheConditionFactory implements CacheConditionFactory {
    private String expression;

    public EvalCacheConditionFactory(String expression) {
        this.expression = expression;
    }

    @Override
    public CacheCondition getCondition(Class<?> c, Method method) throws Exception {
        return new EvalCacheCondition(expression,method);
    }


}
