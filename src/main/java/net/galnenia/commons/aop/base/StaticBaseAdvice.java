/*
 * Runs the static advice methods declared for each phase of an advised call. Each hook looks up
 * the defines whose pattern and exclusions select the method's name. It then passes them, with the
 * phase and the call's details, to invoke from BaseAdvice0.
 */
package net.galnenia.commons.aop.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.galnenia.commons.aop.aspect.AdviceType;

/**
 * Advice made of static advice methods (BeforeCall, AfterCall, Catch, Finally) declared on an
 * aspect class; each runs for the advised methods whose name its methodPattern and
 * excludeMethods select.
 */
public class StaticBaseAdvice extends BaseAdvice0 {

    private final List<AdviceDefine> adviceDefines;
    /** The defines that select each method name. */
    private final Map<String, List<AdviceDefine>> methodDefines = new ConcurrentHashMap<>();

    public StaticBaseAdvice(List<AdviceDefine> adviceDefines) {
        this.adviceDefines = adviceDefines;
    }

    private List<AdviceDefine> getAdviceDefines(String method) {
        // computeIfAbsent builds each name's list once and keeps it, even when it is empty, so
        // later calls skip the pattern scan. Overloads share one list because the key is the name
        // alone.
        return methodDefines.computeIfAbsent(method, name -> {
            List<AdviceDefine> result = new ArrayList<>();
            // The list keeps the order of adviceDefines, and invoke receives the defines in that
            // order.
            for (AdviceDefine define : adviceDefines) {
                Pattern pattern = define.getMethodPattern();
                Collection<String> excludeMethods = define.getExcludeMethods();
                if ((pattern == null || pattern.matcher(name).matches()) && (excludeMethods == null || !excludeMethods.contains(name))) {
                    result.add(define);
                }
            }
            return result;
        });
    }

    @Override
    public Object beforeCall(Object obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames) throws Exception {
        // Result and exception are null here; only afterCall passes the result and only
        // catchHandle passes ex.
        return invoke(getAdviceDefines(method), AdviceType.BEFORE, obj, method, args, parameterTypes, returnType, parameterNames, null, null, false);
    }

    @Override
    public Object afterCall(Object obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames, Object result) throws Exception {
        return invoke(getAdviceDefines(method), AdviceType.AFTER, obj, method, args, parameterTypes, returnType, parameterNames, result, null, false);
    }

    @Override
    public Object catchHandle(Object obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames, Throwable ex) throws Exception {
        return invoke(getAdviceDefines(method), AdviceType.CATCH, obj, method, args, parameterTypes, returnType, parameterNames, null, ex, false);
    }

    @Override
    public void finallyHandle(Object obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames) throws Exception {
        // Whatever invoke returns is dropped, since a finally hook returns nothing.
        invoke(getAdviceDefines(method), AdviceType.FINALLY, obj, method, args, parameterTypes, returnType, parameterNames, null, null, false);
    }
}
