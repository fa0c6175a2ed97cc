/*
 * Tests the aop library: proxies and advised subclasses built around a sample class, and the
 * advice kinds that run before, after, on exception, finally, or in place of a call. Each advice
 * class below records or alters calls so a test can check when it ran and what it returned.
 * Pointcuts choose what gets advised: by a runtime annotation, by the advice methods a bean
 * declares itself (BaseAdvice with BasePointcut), or by the static advice methods of a separate
 * aspect class. The Account family and Muted check which classes and methods those bean-declared
 * methods reach, including @NoAdvice and adviceSub.
 */
package net.galnenia.commons.aop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.galnenia.commons.aop.annotation.AfterCall;
import net.galnenia.commons.aop.annotation.BeforeCall;
import net.galnenia.commons.aop.annotation.Catch;
import net.galnenia.commons.aop.annotation.Finally;
import net.galnenia.commons.aop.annotation.MethodName;
import net.galnenia.commons.aop.annotation.NoAdvice;
import net.galnenia.commons.aop.annotation.Parameter;
import net.galnenia.commons.aop.annotation.Parameters;
import net.galnenia.commons.aop.annotation.ReturnValue;
import net.galnenia.commons.aop.aspect.Advice;
import net.galnenia.commons.aop.aspect.AnnotationPointcut;
import net.galnenia.commons.aop.aspect.Aspect;
import net.galnenia.commons.aop.aspect.ComplexBeforeAdvice;
import net.galnenia.commons.aop.aspect.DefaultPointcutParser;
import net.galnenia.commons.aop.aspect.NormalAfterAdvice;
import net.galnenia.commons.aop.aspect.NormalBeforeAdvice;
import net.galnenia.commons.aop.aspect.NormalCatchAdvice;
import net.galnenia.commons.aop.aspect.NormalFinallyAdvice;
import net.galnenia.commons.aop.aspect.Pointcut;
import net.galnenia.commons.aop.aspect.SimpleAfterAdvice;
import net.galnenia.commons.aop.aspect.SimpleReplaceAdvice;
import net.galnenia.commons.aop.base.BaseAdvice;
import net.galnenia.commons.aop.base.BaseAdviceParser;
import net.galnenia.commons.aop.base.BasePointcut;
import net.galnenia.commons.aop.base.StaticBaseAdvice;
import net.galnenia.commons.aop.proxy.AspectProxy;
import net.galnenia.commons.aop.proxy.ProxyFilter;

public class AspectTest {

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Traced {
    }

    public static class Service {
        public final List<String> calls = new ArrayList<>();

        public String hello(String name) {
            calls.add("hello");
            return "hello " + name;
        }

        public int fail(int x) {
            calls.add("fail");
            throw new IllegalStateException("boom " + x);
        }

        @Traced
        public String traced() {
            calls.add("traced");
            return "traced";
        }
    }

    /** Records every phase; turns the exception of fail() into -1. */
    public static class RecordingAdvice implements NormalBeforeAdvice<Object>, NormalAfterAdvice<Object>,
            NormalCatchAdvice<Object>, NormalFinallyAdvice<Object> {
        public final List<String> events = new ArrayList<>();

        @Override
        public Object beforeCall(Object obj, String method, Object[] args) {
            events.add("before " + method + Arrays.toString(args));
            // Returning null leaves the call going ahead; the first test shows hello still runs
            // and returns its own value.
            return null;
        }

        @Override
        public Object afterCall(Object obj, String method, Object[] args, Object result) {
            events.add("after " + method + "=" + result);
            return null;
        }

        @Override
        public Object catchHandle(Object obj, String method, Object[] args, Throwable ex) {
            events.add("catch " + method + ":" + ex.getMessage());
            // For fail the -1 becomes the call's result in place of the exception, which is why
            // fail(3) returns -1 instead of throwing.
            return "fail".equals(method) ? -1 : null;
        }

        @Override
        public void finallyHandle(Object obj, String method, Object[] args) {
            events.add("finally " + method);
        }
    }

    public static class UpperAdvice implements SimpleAfterAdvice<Object> {
        @Override
        public Object afterCall(Object obj, String method, Object result) {
            // Non-string results get null, which the tests never hit because only hello is called
            // here.
            return result instanceof String ? ((String) result).toUpperCase() : null;
        }
    }

    public static class ReplaceAdvice implements SimpleReplaceAdvice<Object> {
        @Override
        public Object call(Object obj, String method) {
            // Returning a value for traced makes it the result, and the real method is not run.
            return "traced".equals(method) ? "replaced " + method : null;
        }
    }

    /** Sees the full call description, stops hello() with its own value and traced() with EMPTY. */
    public static class ComplexAdvice implements ComplexBeforeAdvice<Object> {
        /**
         * Filled only by hello, as {target, arguments, parameter types, return type, parameter
         * names}.
         */
        public Object[] seen;

        @Override
        public Object beforeCall(Object obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames) {
            if ("hello".equals(method)) {
                seen = new Object[]{obj, args, parameterTypes, returnType, parameterNames};
                return "stopped";
            }
            // EMPTY stops traced() just as a value would, but the call then returns null.
            return "traced".equals(method) ? Advice.EMPTY : null;
        }
    }

    @Test
    public void beforeAfterCatchFinallyAroundAProxiedClass() throws Exception {
        RecordingAdvice advice = new RecordingAdvice();
        // null is cast to ProxyFilter, so no filter is given, and both hello and fail are advised.
        Service service = AspectProxy.createObject(Service.class, advice, (ProxyFilter) null);

        assertEquals("hello Bob", service.hello("Bob"));
        // fail's body did run and throw: "fail" is in service.calls, and the catch advice turned
        // the exception into -1.
        assertEquals(-1, service.fail(3));
        assertEquals(Arrays.asList("hello", "fail"), service.calls);
        // After advice runs only on normal return and catch advice only on an exception; finally
        // runs in both cases.
        assertEquals(Arrays.asList("before hello[Bob]", "after hello=hello Bob", "finally hello",
                "before fail[3]", "catch fail:boom 3", "finally fail"), advice.events);
    }

    @Test
    public void afterAdviceAloneCanChangeTheResult() throws Exception {
        Service service = AspectProxy.createObject(Service.class, new UpperAdvice(), (ProxyFilter) null);

        assertEquals("HELLO BOB", service.hello("Bob"));
    }

    @Test
    public void replaceAdviceRunsInPlaceOfTheMethod() throws Exception {
        Service service = AspectProxy.createObject(Service.class, new ReplaceAdvice(), (ProxyFilter) null);

        assertEquals("replaced traced", service.traced());
        // Empty calls shows the original traced() body never ran.
        assertTrue(service.calls.isEmpty());
    }

    @Test
    public void complexBeforeAdviceGetsTheCallAndCanStopIt() throws Exception {
        ComplexAdvice advice = new ComplexAdvice();
        Service service = AspectProxy.createObject(Service.class, advice, (ProxyFilter) null);

        assertEquals("stopped", service.hello("Ann"));
        // traced() was stopped with EMPTY, so its String result is null.
        assertNull(service.traced());
        assertTrue(service.calls.isEmpty());
        // The target passed to the advice is the proxy itself, not a separate inner object.
        assertSame(service, advice.seen[0]);
        assertArrayEquals(new Object[]{"Ann"}, (Object[]) advice.seen[1]);
        assertArrayEquals(new Class[]{String.class}, (Class[]) advice.seen[2]);
        assertEquals(String.class, advice.seen[3]);
        assertArrayEquals(new String[]{"name"}, (String[]) advice.seen[4]);
    }

    @Test
    public void aspectAdvisesOnlyWhatItsPointcutSelects() throws Exception {
        RecordingAdvice advice = new RecordingAdvice();
        Aspect aspect = new Aspect(advice, new AnnotationPointcut<>(Traced.class));

        // Subclass built from an advised constructor, taking the advice and the aspect first.
        Constructor constructor = aspect.advice(Service.class.getConstructor());
        // The advised constructor takes the advice and the aspect first; Service's constructor has
        // no parameters, so there is nothing after them.
        Service service = (Service) constructor.newInstance(advice, aspect);
        assertEquals("hello Bob", service.hello("Bob"));
        assertEquals("traced", service.traced());
        // Only traced(), which carries @Traced, produced events; hello() was left unadvised.
        assertEquals(Arrays.asList("before traced[]", "after traced=traced", "finally traced"), advice.events);

        // A proxy delegating to an existing bean.
        advice.events.clear();
        Service bean = new Service();
        Service proxy = aspect.advice(bean, Service.class);
        assertNotSame(bean, proxy);
        assertEquals("traced", proxy.traced());
        // The bean did the work, and its own calls list holds the traced call.
        assertEquals(Arrays.asList("traced"), bean.calls);
        // The proxy's traced call produced the same three events: before, after and finally.
        assertEquals(3, advice.events.size());

        // Classes the pointcut rejects, or marked as done, are left alone.
        assertFalse(aspect.shouldAdvice(String.class));
        String s = "x";
        // A class the pointcut rejects comes back as the same object, not wrapped.
        assertSame(s, aspect.advice(s, String.class));
        aspect.noAdvice(Service.class);
        assertFalse(aspect.shouldAdvice(Service.class));
        // After noAdvice(Service.class) even a matching class is returned as it is.
        assertSame(bean, aspect.advice(bean, Service.class));
    }

    /** A bean carrying its own advice methods, as BaseAdvice runs them. */
    public static class Account {
        public final List<String> events = new ArrayList<>();
        public int balance;

        public int deposit(int amount) {
            balance += amount;
            return balance;
        }

        public int withdraw(int amount) {
            if (amount > balance) {
                throw new IllegalArgumentException("no funds");
            }
            balance -= amount;
            return balance;
        }

        public String name() {
            return "account";
        }

        @NoAdvice
        public int peek() {
            return balance;
        }

        @BeforeCall(methodPattern = "deposit|withdraw|peek")
        protected Object check(@MethodName String method, @Parameter(0) int amount) {
            events.add("check " + method + " " + amount);
            // EMPTY stops a call with a negative amount before the method body runs.
            return amount < 0 ? Advice.EMPTY : null;
        }

        @AfterCall(excludeMethods = "name")
        protected void audit(String method, @ReturnValue Object result) {
            events.add("audit " + method + "=" + result);
        }

        @Catch(methodPattern = "withdraw")
        protected Object refuse(IllegalArgumentException ex) {
            events.add("refuse " + ex.getMessage());
            return -1;
        }

        @Finally(methodPattern = "withdraw")
        protected void done(@Parameters Object[] args) {
            events.add("done " + Arrays.toString(args));
        }
    }

    public static class SavingAccount extends Account {
        /**
         * adviceSub = false limits named() to SavingAccount's own calls, not those of its
         * subclasses.
         */
        @BeforeCall(methodPattern = "name", adviceSub = false)
        protected void named() {
            events.add("named");
        }
    }

    public static class BonusAccount extends SavingAccount {
    }

    public static class Plain {
        public String name() {
            return "plain";
        }
    }

    @NoAdvice
    public static class Muted extends Account {
    }

    @Test
    public void baseAdviceRunsTheBeansOwnAdviceMethods() throws Exception {
        BaseAdvice advice = new BaseAdvice();
        Aspect aspect = new Aspect(advice, new BasePointcut());
        assertTrue(aspect.shouldAdvice(Account.class));
        Account account = (Account) aspect.advice(Account.class.getConstructor()).newInstance(advice, aspect);

        assertEquals(10, account.deposit(10));
        // The check returned EMPTY, so deposit's body did not run; the int method returns 0, and
        // balance stays at 10.
        assertEquals(0, account.deposit(-5));
        // withdraw threw "no funds", and refuse() turned the exception into -1; done() then ran in
        // the finally phase.
        assertEquals(-1, account.withdraw(50));
        assertEquals("account", account.name());
        // No audit follows the stopped deposit or the failed withdraw, and name() logs nothing,
        // since audit excludes it and the check's pattern does not match it.
        assertEquals(Arrays.asList("check deposit 10", "audit deposit=10", "check deposit -5",
                "check withdraw 50", "refuse no funds", "done [50]"), account.events);
        // Only the first deposit changed the balance: 0 + 10 = 10.
        assertEquals(10, account.balance);
    }

    @Test
    public void basePointcutSelectsOnlyWhatTheAdviceMethodsAskFor() throws Exception {
        BaseAdvice advice = new BaseAdvice();
        BasePointcut pointcut = new BasePointcut();

        // Classes without advice methods, or marked NoAdvice, are not advised.
        assertFalse(pointcut.accept(Plain.class, advice));
        // Muted has advice methods through Account but is still rejected for its class-level
        // @NoAdvice.
        assertFalse(pointcut.accept(Muted.class, advice));
        assertFalse(pointcut.accept(String.class, advice));

        assertTrue(pointcut.accept(Account.class, advice));
        assertTrue(pointcut.accept(Account.class.getMethod("deposit", int.class), Account.class, advice));
        assertFalse(pointcut.accept(Account.class.getMethod("name"), Account.class, advice));
        assertFalse(pointcut.accept(Account.class.getMethod("peek"), Account.class, advice));
        // toString, declared by Object, is not matched by any advice method of Account.
        assertFalse(pointcut.accept(Object.class.getMethod("toString"), Account.class, advice));

        // named() applies to SavingAccount itself but, with adviceSub off, not to its subclasses.
        assertTrue(pointcut.accept(SavingAccount.class, advice));
        assertTrue(pointcut.accept(SavingAccount.class.getMethod("name"), SavingAccount.class, advice));
        // BonusAccount is still accepted through the advice methods it inherits from Account.
        assertTrue(pointcut.accept(BonusAccount.class, advice));
        // named() is declared on SavingAccount with adviceSub off, so BonusAccount's name() is not
        // advised.
        assertFalse(pointcut.accept(BonusAccount.class.getMethod("name"), BonusAccount.class, advice));
    }

    /** An aspect class of static advice methods. */
    public static class AuditAspect {
        /**
         * Static and shared, so the exact-list check in the test needs it to start empty; no other
         * test adds to it.
         */
        static final List<String> EVENTS = new ArrayList<>();

        @BeforeCall(methodPattern = "with.*")
        static void before(@MethodName String method, @Parameters Object[] args) {
            EVENTS.add(method + Arrays.toString(args));
        }
    }

    @Test
    public void staticAdviceMethodsOfAnAspectClass() throws Exception {
        // The pointcut is read from the advice methods of AuditAspect, not from the advised class.
        Pointcut pointcut = new DefaultPointcutParser().parse(AuditAspect.class);
        StaticBaseAdvice advice = new StaticBaseAdvice(BaseAdviceParser.INSTANCE.parseAdviceDefines(AuditAspect.class, true));
        Aspect aspect = new Aspect(advice, pointcut);
        // Plain declares no advice methods, so no pointcut is parsed for it.
        assertNull(new DefaultPointcutParser().parse(Plain.class));
        assertFalse(aspect.shouldAdvice(Plain.class));

        Account account = aspect.advice(new Account(), Account.class);
        account.deposit(20);
        assertEquals(15, account.withdraw(5));
        // with.* matches withdraw but not deposit, so the deposit of 20 left no entry. 20 - 5 =
        // 15.
        assertEquals(Arrays.asList("withdraw[5]"), AuditAspect.EVENTS);
        // With no catch advice here the exception passes through; balance 15 is less than 100.
        assertThrows(IllegalArgumentException.class, () -> account.withdraw(100));
    }
}
