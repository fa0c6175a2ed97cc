/*
 * Cache key provider that evaluates an expression through MethodInvokeEval against the target
 * object and call arguments, then turns the result into the key string with StringUtils.toString.
 */
package net.galnenia.commons.aop.cache;

import java.lang.reflect.Method;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.bean.MethodInvokeEval;

public class EvalCacheKeyProvider extends MethodInvokeEval implements CacheKeyProvider {

    public EvalCacheKeyProvider(String expression, String[] parameterNames) {
        super(expression, parameterNames);
    }

    public EvalCacheKeyProvider(String expression, Method method) throws Exception {
        super(expression, method);
    }

    @Override
    public String getKey(Object obj, Object... parameters) throws Exception {
        return StringUtils.toString(eval(obj, parameters));
    }
}
