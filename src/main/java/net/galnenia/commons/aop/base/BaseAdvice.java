/*
 * Keeps a registry from target class to a map of method signature to advice defines, and runs the
 * matching defines around each intercepted call. beforeCall finds the defines for the call,
 * walking up from the object's class to the first registered class, and stores them in a
 * thread-local. afterCall, catchHandle and finallyHandle read that thread-local, so they must run
 * on the same thread after beforeCall. Nested advised calls push the outer call's defines in
 * beforeCall and finallyHandle pops them back, so each beforeCall needs exactly one finallyHandle.
 */
package net.galnenia.commons.aop.base;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.aop.aspect.AdviceType;
import net.galnenia.commons.util.BeanUtils;

@SuppressWarnings("all")
public class BaseAdvice extends BaseAdvice0 {

    /**
     * Only this outer map is guarded by its lock; the per-class inner maps are read after the lock
     * is released. Lookups key the inner maps with methodToString, so registrants must use the
     * same form.
     */
    private final Map<Class, Map<String, List<AdviceDefine>>> adviceInfos = new HashMap<Class, Map<String, List<AdviceDefine>>>();
    /**
     * The defines of the call now in progress on this thread, or null when it has none.
     */
    private ThreadLocal<List<AdviceDefine>> adviceDefinesLocal = new ThreadLocal<List<AdviceDefine>>();
    /**
     * Holds the defines of enclosing advised calls on the same thread, restored by finallyHandle.
     */
    private final ThreadLocal<LinkedList<List<AdviceDefine>>> outerDefinesLocal = new ThreadLocal<LinkedList<List<AdviceDefine>>>();

    /**
     * A second registration for the same class replaces the first.
     */
    public void addAdviceInfo(Class c, Map<String, List<AdviceDefine>> adviceInfo) {
        synchronized (adviceInfos) {
            adviceInfos.put(c, adviceInfo);
        }
    }

    public boolean shouldAdvice(Class c) {
        synchronized (adviceInfos) {
            return adviceInfos.containsKey(c);
        }
    }

    /**
     * Checks the exact class only, while beforeCall also tries superclasses.
     */
    public boolean shouldAdvice(Class c, Method method) {
        Map<String, List<AdviceDefine>> adviceInfo;
        synchronized (adviceInfos) {
            adviceInfo = adviceInfos.get(c);
        }
        if(adviceInfo != null) {
            String s = methodToString(method);
            List<AdviceDefine> adviceDefines = adviceInfo.get(s);
            return adviceDefines != null && adviceDefines.size() > 0;
        }
        return false;
    }

    @Override
    public Object beforeCall(Object obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames) throws Exception {
        LinkedList<List<AdviceDefine>> outer = outerDefinesLocal.get();
        if (outer == null) {
            outer = new LinkedList<List<AdviceDefine>>();
            outerDefinesLocal.set(outer);
        }
        outer.push(adviceDefinesLocal.get());
        // Cleared so that, when no class on the chain is registered, afterCall and the other
        // handlers do not run the enclosing call's defines.
        adviceDefinesLocal.set(null);
        Class c = obj.getClass();
        Map<String, List<AdviceDefine>> adviceInfo;
        do {
            synchronized (adviceInfos) {
                adviceInfo = adviceInfos.get(c);
            }
            if(adviceInfo != null) {
                break;
            }
            c = c.getSuperclass();
        } while (c != Object.class);
        if(adviceInfo != null) {
            String s = methodToString(method, parameterTypes);
            List<AdviceDefine> adviceDefines = adviceInfo.get(s);
            adviceDefinesLocal.set(adviceDefines);
            if(adviceDefines != null) {
                // Returns the first non-null result of a BEFORE advice method, or null.
                return invoke(adviceDefines, AdviceType.BEFORE, obj, method, args, parameterTypes, returnType, parameterNames, null, null, false);
            }
        }
        return null;
    }

    @Override
    public Object afterCall(Object obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames, Object result) throws Exception {
        List<AdviceDefine> adviceDefines = adviceDefinesLocal.get();
        if(adviceDefines != null) {
            return invoke(adviceDefines, AdviceType.AFTER, obj, method, args, parameterTypes, returnType, parameterNames, result, null, false);
        }
        return null;
    }

    @Override
    public Object catchHandle(Object obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames, Throwable ex) throws Exception {
        List<AdviceDefine> adviceDefines = adviceDefinesLocal.get();
        if (adviceDefines != null) {
            return invoke(adviceDefines, AdviceType.CATCH, obj, method, args, parameterTypes, returnType, parameterNames, null, ex, false);
        }
        return null;
    }

    @Override
    public void finallyHandle(Object obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames) throws Exception {
        List<AdviceDefine> adviceDefines = adviceDefinesLocal.get();
        try {
            if (adviceDefines != null) {
               invoke(adviceDefines, AdviceType.FINALLY, obj, method, args, parameterTypes, returnType, parameterNames, null, null, false);
            }
        } finally {
            LinkedList<List<AdviceDefine>> outer = outerDefinesLocal.get();
            // Runs even when a FINALLY advice throws, so the enclosing call's defines are back in
            // place before the exception leaves.
            adviceDefinesLocal.set(outer == null || outer.isEmpty() ? null : outer.pop());
        }
    }

    public static String methodToString(Method method) {
        return methodToString(method.getName(), method.getParameterTypes());
    }

    /**
     * For the name save with parameter types String and int this gives save(x,y), where x and y
     * are what BeanUtils.getClassName returns for each type; no parameters give save().
     */
    public static String methodToString(String methodName, Class[] parameterTypes) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(methodName).append("(");
        for (Class parameterType : parameterTypes) {
            // separate parameter types after the first one
            if (buffer.charAt(buffer.length() - 1) != '(') {
                buffer.append(",");
            }
            buffer.append(BeanUtils.getClassName(parameterType));
        }
        buffer.append(")");
        return buffer.toString();
    }

}
