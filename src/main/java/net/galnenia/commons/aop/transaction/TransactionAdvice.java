package net.galnenia.commons.aop.transaction;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.aop.aspect.ComplexAfterAdvice;
import net.galnenia.commons.aop.aspect.ComplexBeforeAdvice;
import net.galnenia.commons.aop.aspect.ComplexCatchAdvice;
import net.galnenia.commons.aop.aspect.ComplexFinallyAdvice;
import net.galnenia.commons.aop.base.BaseAdvice;
import net.galnenia.commons.transaction.Transaction;
import net.galnenia.commons.transaction.TransactionDefine;
import net.galnenia.commons.transaction.TransactionFactory;
import net.galnenia.commons.transaction.TransactionManager;
import net.galnenia.commons.util.UtilException;

/**
 * Runs the methods that have a transaction definition in a transaction: before the call the
 * factory named by the definition gives a manager for the target's resource and the manager
 * starts the transaction; it is committed after the call, rolled back when the call throws, and
 * closed with its manager in every case. A definition whose name has no factory uses the default
 * factory (the one of empty name).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TransactionAdvice implements ComplexBeforeAdvice<Object>, ComplexAfterAdvice<Object>, ComplexCatchAdvice<Object>, ComplexFinallyAdvice<Object> {

    // Guarded by synchronizing on the map itself; a null name is stored as "".
    private final Map<String, TransactionFactory> factories = new HashMap<>();

    /**
     * Definitions by class, then by "name(types)" for one method or by the name alone for every
     * method of that name.
     */
    private final Map<Class, Map<String, TransactionDefine>> transactions = new HashMap<>();

    /** The calls of this thread that are running through this advice, innermost first. */
    private final ThreadLocal<Deque<Call>> calls = ThreadLocal.withInitial(ArrayDeque::new);

    // One per call through the advice; manager and transaction stay null when the method has no
    // definition or starting fails before they are set.
    private static class Call {
        TransactionManager manager;
        Transaction transaction;
    }

    public void setTransactionFactory(String name, TransactionFactory factory) {
        synchronized (factories) {
            // A second factory of the same name replaces the first.
            factories.put(name == null ? "" : name, factory);
        }
    }

    /**
     * Defines the transaction of every method of class c named methodName.
     */
    public void addTransaction(Class c, String methodName, TransactionDefine define) {
        add(c, methodName, define);
    }

    public void addTransaction(Class c, String methodName, Class[] parameterTypes, TransactionDefine define) {
        add(c, BaseAdvice.methodToString(methodName, parameterTypes), define);
    }

    private void add(Class c, String key, TransactionDefine define) {
        synchronized (transactions) {
            // A later definition for the same class and key replaces the earlier one.
            transactions.computeIfAbsent(c, k -> new HashMap<>()).put(key, define);
        }
    }

    public boolean hasTransaction(Class c) {
        synchronized (transactions) {
            return transactions.containsKey(c);
        }
    }

    /**
     * The definition of the method under class c or the nearest superclass that has one, so a
     * generated subclass finds those of the class it extends; null when there is none.
     */
    public TransactionDefine getTransactionDefine(Class c, String methodName, Class[] parameterTypes) {
        String signature = BaseAdvice.methodToString(methodName, parameterTypes);
        synchronized (transactions) {
            // The signature is preferred over the bare name only within one class, so a bare-name
            // definition on a subclass wins over an exact signature on its superclass.
            for (; c != null && c != Object.class; c = c.getSuperclass()) {
                Map<String, TransactionDefine> defines = transactions.get(c);
                if (defines != null) {
                    TransactionDefine define = defines.get(signature);
                    if (define == null) {
                        define = defines.get(methodName);
                    }
                    if (define != null) {
                        return define;
                    }
                }
            }
        }
        return null;
    }

    private TransactionFactory getFactory(String name) throws UtilException {
        synchronized (factories) {
            // A null name and "" both select the default factory.
            TransactionFactory factory = factories.get(name == null ? "" : name);
            if (factory == null) {
                factory = factories.get("");
            }
            if (factory == null) {
                throw new UtilException("no transaction factory named '" + name + "'");
            }
            return factory;
        }
    }

    @Override
    public Object beforeCall(Object obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames) throws Exception {
        // Pushed first, so finallyHandle pops this call's entry even when starting fails.
        Call call = new Call();
        calls.get().push(call);
        TransactionDefine define = getTransactionDefine(obj.getClass(), method, parameterTypes);
        if (define != null) {
            TransactionFactory factory = getFactory(define.getName());
            // The manager is recorded before startTransaction runs, so finallyHandle closes it
            // even when starting throws.
            call.manager = factory.getTransactionManager(factory.getTransactionName(obj));
            call.transaction = call.manager.startTransaction(define);
        }
        return null;
    }

    @Override
    public Object afterCall(Object obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames, Object result) throws Exception {
        // peek, not poll: the entry must stay for finallyHandle, which closes what commit or
        // rollback leaves open.
        Call call = calls.get().peek();
        if (call != null && call.transaction != null) {
            call.transaction.commit();
        }
        return null;
    }

    @Override
    public Object catchHandle(Object obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames, Throwable ex) throws Exception {
        Call call = calls.get().peek();
        if (call != null && call.transaction != null) {
            call.transaction.rollback();
        }
        return null;
    }

    @Override
    public void finallyHandle(Object obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames) throws Exception {
        Deque<Call> deque = calls.get();
        // Pops the innermost entry, so nested calls on one thread close in the reverse order of
        // their start.
        Call call = deque.poll();
        if (deque.isEmpty()) {
            // Once the outermost call ends, the thread keeps no deque.
            calls.remove();
        }
        if (call == null) {
            return;
        }
        // The manager is closed even when closing the transaction throws; if both throw, only the
        // manager's exception leaves this method.
        try {
            if (call.transaction != null) {
                call.transaction.close();
            }
        } finally {
            if (call.manager != null) {
                call.manager.close();
            }
        }
    }
}
