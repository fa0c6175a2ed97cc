package net.galnenia.commons.aop.transaction;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.aop.aspect.Pointcut;
import net.galnenia.commons.transaction.BaseTransactionDefine;
import net.galnenia.commons.transaction.TransactionAnnotationParser;
import net.galnenia.commons.transaction.TransactionDefine;
import net.galnenia.commons.transaction.Transactional;
import net.galnenia.commons.util.ExceptionUtils;

/**
 * Scans classes for transaction annotations and registers each annotated public, non-static,
 * non-final method with the advice; each class is scanned once. Besides {@link Transactional},
 * the annotations that the added parsers recognise count, and a parser wins over the built-in
 * handling.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TransactionPointcut implements Pointcut<TransactionAdvice> {

    /**
     * True means the class or a superclass has a transactional method; false also marks excluded
     * classes.
     */
    private final Map<Class, Boolean> loadedClass = new HashMap<>();

    private final List<TransactionAnnotationParser> parsers = new ArrayList<>();

    public void addAnnotationParser(TransactionAnnotationParser parser) {
        synchronized (parsers) {
            parsers.add(parser);
        }
    }

    /**
     * Records the class as having no transactional methods, so its annotations are not scanned.
     */
    public void exclude(Class c) {
        synchronized (loadedClass) {
            loadedClass.put(c, false);
        }
    }

    private boolean parse(Class c, TransactionAdvice advice) throws Exception {
        // The top of the hierarchy ends the recursion with no transactional methods.
        if (c == null || c == Object.class) return false;
        synchronized (loadedClass) {
            // The lock is not held while scanning, so two threads can scan one class at once; both
            // then register the same definitions.
            if (loadedClass.containsKey(c)) {
                return loadedClass.get(c);
            }
        }
        boolean b = false;
        for (Method method : c.getDeclaredMethods()) {
            int modifiers = method.getModifiers();
            // Only public instance methods that a subclass can override are registered.
            if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                TransactionDefine define = parse(method);
                if (define != null) {
                    // Registered under the declaring class with the exact signature, so overloads
                    // keep separate definitions.
                    advice.addTransaction(c, method.getName(), method.getParameterTypes(), define);
                    b = true;
                }
            }
        }
        // The superclass registers its methods under itself; getTransactionDefine walks up the
        // hierarchy to find them.
        if (parse(c.getSuperclass(), advice)) {
            b = true;
        }
        synchronized (loadedClass) {
            loadedClass.put(c, b);
        }
        return b;
    }

    /**
     * The definition of the first transaction annotation of the method, or null.
     */
    private TransactionDefine parse(Method method) throws Exception {
        List<TransactionAnnotationParser> parsers;
        synchronized (this.parsers) {
            // A copy, so parsers can be added while a method is being scanned.
            parsers = new ArrayList<>(this.parsers);
        }
        // Annotation order decides; for each annotation every parser is asked before it is checked
        // as Transactional.
        for (Annotation annotation : method.getAnnotations()) {
            for (TransactionAnnotationParser parser : parsers) {
                TransactionDefine define = parser.parse(annotation, method);
                if (define != null) {
                    return define;
                }
            }
            if (annotation instanceof Transactional) {
                return new BaseTransactionDefine(((Transactional) annotation).name());
            }
        }
        return null;
    }

    @Override
    public boolean accept(Class c, TransactionAdvice advice) {
        try {
            // hasTransaction also admits a class marked by exclude once definitions were added for
            // it through the advice directly.
            return parse(c, advice) || advice.hasTransaction(c);
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        }
        return false;
    }

    @Override
    public boolean accept(Method method, Class c, TransactionAdvice advice) {
        // Looks under the class and its superclasses, so methods inherited from a scanned
        // superclass match.
        return advice.getTransactionDefine(c, method.getName(), method.getParameterTypes()) != null;
    }
}
