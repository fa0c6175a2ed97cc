/*
 * Cache condition that evaluates an expression with MethodInvokeEval against the target object and
 * call arguments, then converts the result with DataConvert.toBoolean to decide whether caching
 * applies.
 */
package net.galnenia.commons.aop.cache;

import java.lang.reflect.Method;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.bean.MethodInvokeEval;

public class EvalCacheCondition extends MethodInvokeEval implements CacheCondition {

    public EvalCacheCondition(String expression, String[] parameterNames) {
        super(expression, parameterNames);
    }

    public EvalCacheCondition(String expression, Method method) throws Exception {
        super(expression, method);
    }

    @Override
    public boolean accept(Object obj, Object... parameters) throws Exception {
        return DataConvert.toBoolean(eval(obj, parameters));
    }

}
