/*
 * Builds a name-based pointcut for an aspect class from the advice defines the BaseAdviceParser
 * finds on it. parse joins the two lists the parser returns and wraps them in MethodNamePointcut,
 * or returns null when neither has any defines. The pointcut answers two questions. A class is
 * advised when its hierarchy holds one overridable method the method test accepts. A method is
 * advised when its name fits one of the defines.
 */
package net.galnenia.commons.aop.aspect;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import net.galnenia.commons.aop.base.AdviceDefine;
import net.galnenia.commons.aop.base.BaseAdviceParser;

/**
 * Reads the pointcut of an aspect class from the BeforeCall, AfterCall, Catch and Finally
 * annotations on its methods: the aspect applies to every overridable method, outside Object,
 * whose name one of them selects (methodPattern and excludeMethods).
 */
public class DefaultPointcutParser implements PointcutParser {

    @Override
    public Pointcut parse(Class c) {
        List<AdviceDefine> defines = new ArrayList<>();
        // Defines from the true call come before those from the false call. The order does not
        // change matching, because one matching define is enough.
        List<AdviceDefine> staticDefines = BaseAdviceParser.INSTANCE.parseAdviceDefines(c, true);
        if (staticDefines != null) {
            defines.addAll(staticDefines);
        }
        List<AdviceDefine> instanceDefines = BaseAdviceParser.INSTANCE.parseAdviceDefines(c, false);
        if (instanceDefines != null) {
            defines.addAll(instanceDefines);
        }
        // An empty list gives null rather than a pointcut that rejects every method.
        return defines.isEmpty() ? null : new MethodNamePointcut(defines);
    }

    /**
     * Selects methods by name through the patterns of the advice defines.
     */
    private static class MethodNamePointcut implements Pointcut<Advice> {

        private final List<AdviceDefine> defines;

        MethodNamePointcut(List<AdviceDefine> defines) {
            this.defines = defines;
        }

        /**
         * Interfaces, final classes and classes marked NoAdvice are never advised.
         */
        @Override
        public boolean accept(Class c, Advice advice) {
            if (c.isInterface() || Modifier.isFinal(c.getModifiers()) || !BaseAdviceParser.INSTANCE.isAdvice(c)) {
                return false;
            }
            // Walks c and its superclasses, stopping before Object, so inherited methods count;
            // the method test is still given c, not k.
            for (Class k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Method method : k.getDeclaredMethods()) {
                    int modifiers = method.getModifiers();
                    // Private, package-private, static and final methods are skipped, so a class
                    // whose only matching methods are of those kinds returns false.
                    if ((Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers)) && !Modifier.isStatic(modifiers)
                            && !Modifier.isFinal(modifiers) && accept(method, c, advice)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean accept(Method method, Class c, Advice advice) {
            if (method.getDeclaringClass() == Object.class || !BaseAdviceParser.INSTANCE.isAdvice(method)) {
                return false;
            }
            String name = method.getName();
            for (AdviceDefine define : defines) {
                Pattern pattern = define.getMethodPattern();
                Collection<String> excludeMethods = define.getExcludeMethods();
                // matches() needs the whole name to fit: get.* accepts getName but not forget. A
                // null pattern accepts every name, and an excluded name fails only this define; a
                // later define may still accept it.
                if ((pattern == null || pattern.matcher(name).matches()) && (excludeMethods == null || !excludeMethods.contains(name))) {
                    return true;
                }
            }
            return false;
        }
    }
}
