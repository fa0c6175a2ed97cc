package net.galnenia.commons.aop.base;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.galnenia.commons.aop.aspect.Pointcut;

/**
 * Selects the classes that declare (or inherit) their own advice methods, marked with BeforeCall,
 * AfterCall, Catch or Finally, and registers with the BaseAdvice which of their methods each
 * advice method applies to. Classes without such methods are never advised.
 */
public class BasePointcut implements Pointcut<BaseAdvice> {

    /** Classes already parsed that turned out to have nothing to advise. */
    private final Set<Class> rejected = new HashSet<>();

    @Override
    public boolean accept(Class c, BaseAdvice advice) {
        // Classes already registered with the advice skip parsing.
        if (advice.shouldAdvice(c)) {
            return true;
        }
        // Classes found to have nothing to advise are remembered, so they are parsed only once.
        synchronized (rejected) {
            if (rejected.contains(c)) {
                return false;
            }
        }
        Map<String, List<AdviceDefine>> adviceInfo = parse(c);
        if (adviceInfo.isEmpty()) {
            synchronized (rejected) {
                rejected.add(c);
            }
            return false;
        }
        // Registers the per-method defines, so later accept(method, ...) calls are answered by the
        // advice without parsing again.
        advice.addAdviceInfo(c, adviceInfo);
        return true;
    }

    @Override
    public boolean accept(Method method, Class c, BaseAdvice advice) {
        return advice.shouldAdvice(c, method);
    }

    /**
     * Maps the key of each advised method of c (BaseAdvice.methodToString) to the defines that
     * apply to it. The advice methods of a superclass apply only when their adviceSub is set, and
     * a method declared above the advice method's class only when its adviceSuper is set.
     */
    private Map<String, List<AdviceDefine>> parse(Class c) {
        Map<String, List<AdviceDefine>> result = new HashMap<>();
        BaseAdviceParser parser = BaseAdviceParser.INSTANCE;
        // A proxy subclass cannot be made for an interface or a final class, and classes marked
        // NoAdvice are left out; all give an empty map.
        if (c.isInterface() || Modifier.isFinal(c.getModifiers()) || !parser.isAdvice(c)) {
            return result;
        }
        // Collected once and reused for the advice methods of every class in the hierarchy.
        Collection<Method> methods = getAdvisableMethods(c);
        for (Class k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            // Only the instance (non-static) advice methods of each class are read here.
            List<AdviceDefine> defines = parser.parseAdviceDefines(k, false);
            if (defines == null) {
                continue;
            }
            for (AdviceDefine define : defines) {
                // A superclass's advice methods reach c only when their adviceSub is set.
                if (k != c && !define.isAdviceSub()) {
                    continue;
                }
                for (Method method : methods) {
                    Class declaringClass = method.getDeclaringClass();
                    // A method declared above k is skipped unless adviceSuper is set; methods
                    // declared in k or in its subclasses always pass. Example: advice in B extends
                    // A needs adviceSuper to cover A.foo, but not B.foo.
                    if (declaringClass != k && declaringClass.isAssignableFrom(k) && !define.isAdviceSuper()) {
                        continue;
                    }
                    if (matches(define, method.getName())) {
                        // Several defines may apply to one method; they are kept in the order
                        // found, those of c first.
                        result.computeIfAbsent(BaseAdvice.methodToString(method), key -> new ArrayList<>()).add(define);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The methods a proxy of c can override (public or protected, neither static nor final), the
     * nearest declaration first, leaving out Object's methods and those not to be advised.
     */
    private Collection<Method> getAdvisableMethods(Class c) {
        Map<String, Method> methods = new LinkedHashMap<>();
        for (Class k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Method method : k.getDeclaredMethods()) {
                int modifiers = method.getModifiers();
                if ((Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers)) && !Modifier.isStatic(modifiers)
                        && !Modifier.isFinal(modifiers) && !method.isBridge() && BaseAdviceParser.INSTANCE.isAdvice(method)) {
                    // The walk starts at c, so putIfAbsent keeps the nearest override of each
                    // signature. Bridge methods are skipped so only the real declaration is
                    // listed.
                    methods.putIfAbsent(BaseAdvice.methodToString(method), method);
                }
            }
        }
        return methods.values();
    }

    private static boolean matches(AdviceDefine define, String methodName) {
        Pattern pattern = define.getMethodPattern();
        Collection<String> excludeMethods = define.getExcludeMethods();
        // No pattern matches every name; excludeMethods always wins over the pattern.
        return (pattern == null || pattern.matcher(methodName).matches()) && (excludeMethods == null || !excludeMethods.contains(methodName));
    }
}
