/*
 * Tests the bean container end to end, from XML, annotations and direct calls. start writes a web
 * root holding a system XML, a constants file, two scripts and nest.xml, and copies three nested
 * classes into WEB-INF/classes. It then loads SystemConfig, which builds the container and runs
 * the class scan through it. The two XML-driven tests go through isolated, which reloads this
 * class in a fresh class loader and reflectively calls the static method of the same name plus
 * "0". The other two tests build a bare BeanContainer themselves. The nested types are the beans,
 * advices and resolvers that nest.xml and the annotations name by their binary names.
 */
package net.galnenia.nest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.galnenia.commons.aop.aspect.NormalAfterAdvice;
import net.galnenia.commons.cache.Cache;
import net.galnenia.commons.util.ClassResolver;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.annotation.Bean;
import net.galnenia.nest.annotation.Constant;
import net.galnenia.nest.annotation.ImplementedByScript;
import net.galnenia.nest.annotation.Inject;
import net.galnenia.nest.annotation.Scope;
import net.galnenia.nest.xml.XmlInjectLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The container as arachne's PageInit starts it: the system XML (WEB-INF/cyan.xml) names
 * BeanContainerFactory as its bean provider, which reads WEB-INF/nest.xml. SystemConfig is one
 * per JVM and loads its XML only once, so each such test runs in a class loader of its own.
 */
class BeanContainerTest {

    /**
     * Bound twice in nest.xml: an unnamed singleton whose prefix comes from a constant, and one
     * named "polite" whose prefix is "Dear ".
     */
    public interface Greeter {
        String greet(String who);
    }

    /**
     * The prefix arrives through the constructor, from the prefix child element of the bean. The
     * suffix arrives through setSuffix, from the property element named suffix.
     */
    public static class PrefixGreeter implements Greeter {
        private final String prefix;
        /**
         * Empty by default, so a greeter with no suffix property adds nothing: the polite greeter
         * gives "Dear Bob".
         */
        private String suffix = "";

        public PrefixGreeter(String prefix) {
            this.prefix = prefix;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        @Override
        public String greet(String who) {
            // With prefix "Hello " from app.properties, who "Ann" and suffix "!", this yields
            // "Hello Ann!".
            return prefix + who + suffix;
        }
    }

    public static class Repository {
    }

    /**
     * Declared in nest.xml with no scope attribute, and each get returns a new object. It combines
     * constructor, field, named-field and constant injection.
     */
    public static class Service {
        final Greeter greeter;
        @Inject
        Repository repository;
        /**
         * The name selects the "polite" binding rather than the unnamed singleton.
         */
        @Inject("polite")
        Greeter polite;
        /**
         * The constant comes from constants/app.properties through the ConstantContainer bean, and
         * the text 3 arrives as the Integer 3.
         */
        @Constant("greeting.times")
        Integer times;

        @Inject
        public Service(Greeter greeter) {
            this.greeter = greeter;
        }
    }

    /**
     * Thread scope in nest.xml: the same thread gets one instance, another thread gets its own.
     */
    public static class Counter {
    }

    /** Injected by the inject points of its bean element in nest.xml. */
    public static class Shop {
        /**
         * Has no annotations; set only by the field inject point of nest.xml, which names the
         * "polite" greeter.
         */
        Greeter greeter;
        String motto;

        /**
         * Called by the method inject point of nest.xml, whose motto child element supplies the
         * argument "open".
         */
        void open(String motto) {
            this.motto = motto;
        }
    }

    /**
     * Built only by TicketFactory, which nest.xml names as the factory of the Ticket bean.
     */
    public static class Ticket {
        final String number;

        Ticket(String number) {
            this.number = number;
        }
    }

    /** A factory bean declared by a factory element of nest.xml. */
    public static class TicketFactory extends AbstractBeanFactory {
        /**
         * Set from the prefix child of the factory element, "T-".
         */
        private String prefix;
        /**
         * Numbering starts at 1, so the first ticket is "T-1" and the next "T-2".
         */
        private int next = 1;

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public synchronized Object newInstance(java.lang.reflect.Type type, BeanContainer container, String name) {
            return new Ticket(prefix + next++);
        }

        @Override
        public Class<?> getInstanceType(Class<?> c) {
            return Ticket.class;
        }
    }

    /**
     * Has no Java implementation: its bean in nest.xml uses the script factory, whose JavaScript
     * body defines add, so add(2, 3) gives 5.
     */
    public interface Calculator {
        int add(int a, int b);
    }

    /**
     * The script file under WEB-INF defines bye as a function of the same name.
     */
    @ImplementedByScript(path = "scripts/farewell.js")
    public interface Farewell {
        String bye(String who);
    }

    /**
     * Only total is scripted. Its script is the bare expression price * count over the method's
     * parameters, so total(2.5, 3) gives 7.5.
     */
    public abstract static class Pricing {
        @ImplementedByScript(path = "scripts/total.js")
        public abstract double total(double price, int count);
    }

    /**
     * Runtime retention lets the aspect of nest.xml find the mark on methods through reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Shout {
    }

    public static class Announcer {
        @Shout
        public String announce(String text) {
            return text;
        }

        public String say(String text) {
            return text;
        }
    }

    /**
     * Runs after the advised call and replaces its result: a String comes back upper-cased, and
     * anything else becomes null.
     */
    public static class UpperAdvice implements NormalAfterAdvice<Object> {
        @Override
        public Object afterCall(Object obj, String method, Object[] args, Object result) {
            return result instanceof String ? ((String) result).toUpperCase() : null;
        }
    }

    /** Found by the class scan: its static field is injected by the container. */
    public static class Registry {
        /**
         * A static field, set when the class scan resolves Registry, to the same object as the
         * unnamed Greeter singleton.
         */
        @Inject
        static Greeter greeter;
    }

    /**
     * Has no entry in nest.xml; its only binding comes from the Bean annotation on SystemClock.
     */
    public interface Clock {
    }

    /** Found by the class scan and bound by its Bean annotation. */
    @Bean(implementFor = Clock.class, name = "system")
    public static class SystemClock implements Clock {
    }

    /** Found by the class scan: makes the methods marked with it advised. */
    @net.galnenia.nest.annotation.Aspect(adviceClass = UpperAdvice.class)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Loud {
    }

    public static class Town {
        @Loud
        public String name() {
            return "springfield";
        }
    }

    /** A ClassResolver bean of nest.xml, registered with SystemConfig by BeanContainerFactory. */
    public static class RecordingResolver implements ClassResolver {
        /**
         * Static, so the test can read which classes the scan passed to this resolver bean. Under
         * isolated, this list belongs to that loader's copy of the class.
         */
        static final List<Class<?>> SEEN = new ArrayList<>();

        @Override
        public void resolve(Class<?> c) {
            SEEN.add(c);
        }
    }

    /**
     * Each latch starts at one and is counted down by one constructor, as it starts, for the other
     * constructor to wait on.
     */
    static final CountDownLatch LEFT_STARTED = new CountDownLatch(1), RIGHT_STARTED = new CountDownLatch(1);

    /** Each constructor waits a while for the other one, so both are built at once where the container lets them. */
    static void meet(CountDownLatch mine, CountDownLatch other) throws InterruptedException {
        // Announce this constructor first, so the other one stops waiting once it reaches its
        // await.
        mine.countDown();
        // The wait is bounded at one second and its result is ignored, so a container that builds
        // the two one after the other still finishes, only later.
        other.await(1, TimeUnit.SECONDS);
    }

    /**
     * Left and Right inject each other, forming a singleton cycle that two threads enter from
     * opposite ends.
     */
    @Scope(Scope.SINGLETON)
    public static class Left {
        @Inject
        Right right;

        public Left() throws InterruptedException {
            meet(LEFT_STARTED, RIGHT_STARTED);
        }
    }

    @Scope(Scope.SINGLETON)
    public static class Right {
        @Inject
        Left left;

        public Right() throws InterruptedException {
            meet(RIGHT_STARTED, LEFT_STARTED);
        }
    }

    /**
     * JUnit gives each test a fresh temporary directory, used as the web root.
     */
    @TempDir
    Path webRoot;

    @Test
    void containerFromNestXml() throws Throwable {
        // Runs the body in its own class loader, so start gets a SystemConfig that no other test
        // has loaded.
        isolated("containerFromNestXml0", webRoot);
    }

    static void containerFromNestXml0(Path webRoot) throws Exception {
        BeanContainer container = start(webRoot);

        // constructor parameter from a ${...} constant, property from the XML, singleton scope
        Greeter greeter = container.get(Greeter.class);
        assertEquals("Hello Ann!", greeter.greet("Ann"));
        // Singleton scope: the second lookup returns the same object.
        assertSame(greeter, container.get(Greeter.class));

        // @Inject constructor, field and named field, @Constant; prototype scope
        Service service = container.get(Service.class);
        assertSame(greeter, service.greeter);
        assertEquals("Dear Bob", service.polite.greet("Bob"));
        assertTrue(service.repository instanceof Repository);
        assertEquals(3, service.times);
        assertNotSame(service, container.get(Service.class));

        // field and method inject points of nest.xml
        Shop shop = container.get(Shop.class);
        assertEquals("Dear Di", shop.greeter.greet("Di"));
        assertEquals("open", shop.motto);

        // thread scope: one bean per thread
        Counter counter = container.get(Counter.class);
        assertSame(counter, container.get(Counter.class));
        // supplyAsync runs on a common-pool thread, so thread scope must give it a different
        // Counter. The checked exception of get is rethrown unchecked inside the lambda.
        Counter other = CompletableFuture.supplyAsync(() -> {
            try {
                return container.<Counter>get(Counter.class);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }).get();
        assertNotSame(counter, other);

        // a factory bean
        assertEquals("T-1", container.<Ticket>get(Ticket.class).number);
        // The Ticket bean is not cached: each get asks the factory again, which advances its
        // counter.
        assertEquals("T-2", container.<Ticket>get(Ticket.class).number);

        // script beans: a script factory in nest.xml, a type and a method implemented by scripts
        assertEquals(5, container.<Calculator>get(Calculator.class).add(2, 3));
        assertEquals("bye Ann", container.<Farewell>get(Farewell.class).bye("Ann"));
        // 2.5 * 3 = 7.5 from the total.js expression.
        assertEquals(7.5, container.<Pricing>get(Pricing.class, true).total(2.5, 3));

        // the aspect of nest.xml advises the methods marked @Shout
        Announcer announcer = container.get(Announcer.class);
        assertEquals("HI", announcer.announce("hi"));
        assertEquals("hi", announcer.say("hi"));

        // the session cache of arachne's RequestSession comes from the default cache factory
        Cache<String, Map<String, Object>> sessions = container.get(Cache.class, "arache-session/session");
        sessions.getMap("s1").put("user", "ann");
        assertSame(sessions, container.get(Cache.class, "arache-session/session"));
        // The put through the first lookup is seen through the second, which shows the same map
        // behind the name.
        assertEquals("ann", sessions.getMap("s1").get("user"));
        assertNotSame(sessions, container.get(Cache.class, "arache-session/uuid"));
    }

    @Test
    void systemXmlBeanProviderAndClassScan() throws Throwable {
        isolated("systemXmlBeanProviderAndClassScan0", webRoot);
    }

    static void systemXmlBeanProviderAndClassScan0(Path webRoot) throws Exception {
        BeanContainer container = start(webRoot);
        // The SystemConfig of this class loader, loaded by start, whose bean provider is the
        // container.
        SystemConfig config = SystemConfig.getInstance();

        // the system XML looks its beans up in the container
        assertSame(container.get(Greeter.class), config.get(Greeter.class));
        assertEquals("Dear Cy", config.<Greeter>get(Greeter.class, "polite").greet("Cy"));

        // the class scan went through the container's resolvers
        assertSame(container.get(Greeter.class), Registry.greeter);
        assertTrue(container.get(Clock.class, "system") instanceof SystemClock);
        assertEquals("SPRINGFIELD", container.<Town>get(Town.class, true).name());
        // RecordingResolver, declared in nest.xml, saw Registry when the scan went through the
        // container's resolvers.
        assertTrue(RecordingResolver.SEEN.contains(Registry.class));
    }

    @Test
    void twoThreadsBuildMutuallyDependentSingletonsFromOppositeEnds() throws Exception {
        // No XML: Left and Right are built from their annotations alone.
        BeanContainer container = new BeanContainer();
        FutureTask<Left> left = new FutureTask<>(() -> container.get(Left.class));
        FutureTask<Right> right = new FutureTask<>(() -> container.get(Right.class));
        // Daemon threads, so a deadlock leaves no thread holding the JVM open; the 10-second
        // timeouts of get fail the test instead.
        for (Runnable task : new Runnable[] { left, right }) {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            thread.start();
        }
        Left l = left.get(10, TimeUnit.SECONDS);
        // Both threads must end with the one pair of singletons, each pointing at the other.
        assertSame(right.get(10, TimeUnit.SECONDS), l.right);
        assertSame(l, l.right.left);
    }

    @Test
    void unknownOrUnfitBeansAreRefused() throws Exception {
        BeanContainer container = new BeanContainer();
        XmlInjectLoader loader = new XmlInjectLoader(webRoot.toString(), "nest.xml", container);
        Element bean = XmlUtils.createDocument().createElement("bean");
        bean.setAttribute("class", "net.galnenia.nest.NoSuchBean");
        // loadBean is called directly on a hand-built element. An unknown class fails as an
        // InjectException whose cause is the ClassNotFoundException.
        InjectException ex = assertThrows(InjectException.class, () -> loader.getXmlLoader().loadBean(bean));
        assertTrue(ex.getCause() instanceof ClassNotFoundException);

        // The raw casts get past the compile-time type check, so the container's own check is what
        // refuses a Repository as an implementation of Greeter.
        assertThrows(InjectException.class, () -> container.bind((Class) Greeter.class, (Class) Repository.class));
        // Adding an instance under an empty name is refused as well.
        assertThrows(InjectException.class, () -> container.addInstance(String.class, "", "no name"));
    }

    /**
     * Writes the web application and starts it as arachne's PageInit does: class folder, system
     * XML, class scan.
     */
    private static BeanContainer start(Path webRoot) throws Exception {
        // createDirectories returns the directory, so webInf is usable right away.
        Path webInf = Files.createDirectories(webRoot.resolve("WEB-INF"));
        // Nested classes are named by binary name, the outer class name plus '$', for example
        // net.galnenia.nest.BeanContainerTest$Greeter.
        String t = BeanContainerTest.class.getName() + "$";
        // The system XML names BeanContainerFactory as its bean provider, and that factory reads
        // nest.xml from the same folder.
        write(webInf.resolve("cyan.xml"), "<cyan><beanProvider type=\"net.galnenia.nest.BeanContainerFactory\"/></cyan>");
        // The value of greeting.prefix ends in a space, and the test expects it kept, giving
        // "Hello Ann!".
        write(webInf.resolve("constants/app.properties"), "greeting.prefix=Hello \ngreeting.times=3\n");
        write(webInf.resolve("scripts/farewell.js"), "function bye(who) { return 'bye ' + who; }");
        // This file holds only an expression over total's parameters, not a function, unlike
        // farewell.js.
        write(webInf.resolve("scripts/total.js"), "price * count");
        // The ConstantContainer bean reads the constants folder and supplies ${greeting.prefix}
        // and greeting.times. The RecordingResolver bean is the resolver that the class scan
        // reports to.
        write(webInf.resolve("nest.xml"), "<nest>\n"
                + "  <bean class=\"net.galnenia.nest.ConstantContainer\" factory=\"constructor\""
                + " imp=\"net.galnenia.nest.DefaultConstantContainer\" scope=\"singleton\"><path>constants</path></bean>\n"
                + "  <bean class=\"" + t + "Greeter\" factory=\"constructor\" imp=\"" + t + "PrefixGreeter\" scope=\"singleton\">"
                + "<prefix>${greeting.prefix}</prefix><property name=\"suffix\">!</property></bean>\n"
                + "  <bean class=\"" + t + "Greeter\" name=\"polite\" factory=\"constructor\" imp=\"" + t + "PrefixGreeter\">"
                + "<prefix>Dear </prefix></bean>\n"
                + "  <bean class=\"" + t + "Service\"/>\n"
                + "  <bean class=\"" + t + "Counter\" scope=\"thread\"/>\n"
                + "  <bean class=\"" + t + "Shop\"><inject type=\"field\" field=\"greeter\" name=\"polite\"/>"
                + "<inject type=\"method\" method=\"open\"><motto>open</motto></inject></bean>\n"
                + "  <factory name=\"tickets\" type=\"" + t + "TicketFactory\"><prefix>T-</prefix></factory>\n"
                + "  <bean class=\"" + t + "Ticket\" factory=\"tickets\"/>\n"
                + "  <bean class=\"" + t + "Calculator\" factory=\"script\" type=\"javascript\">"
                + "function add(a, b) { return a + b; }</bean>\n"
                + "  <aspect type=\"" + t + "UpperAdvice\"><advice/><annotation>" + t + "Shout</annotation></aspect>\n"
                + "  <bean class=\"" + t + "Announcer\"/>\n"
                + "  <bean class=\"net.galnenia.commons.util.ClassResolver\" factory=\"constructor\" imp=\"" + t
                + "RecordingResolver\" scope=\"singleton\"/>\n"
                + "</nest>");
        Path classes = webInf.resolve("classes");
        // Only these three classes are copied, so they are what the class scan of WEB-INF/classes
        // finds.
        for (Class<?> c : new Class<?>[] { Registry.class, SystemClock.class, Loud.class }) {
            copyClass(c, classes);
        }

        // The order matters: the class folder is added first, then load builds the container from
        // cyan.xml, then overClass scans the folder through the container's resolvers.
        SystemConfig.addClassPath(classes.toString());
        SystemConfig.load(webInf.toString(), "cyan.xml", webRoot.toString());
        SystemConfig.getInstance().overClass();
        // getBeanProvider returns the container that BeanContainerFactory built from nest.xml.
        return (BeanContainer) SystemConfig.getInstance().getBeanProvider();
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void copyClass(Class<?> c, Path root) throws Exception {
        // The file path mirrors the package, for example
        // net/galnenia/nest/BeanContainerTest$Registry.class.
        Path file = root.resolve(c.getName().replace('.', '/') + ".class");
        Files.createDirectories(file.getParent());
        String name = c.getName();
        // A resource name without a leading slash resolves against the class's own package, so
        // only the part after the last dot is given, such as BeanContainerTest$Registry.class.
        try (InputStream in = c.getResourceAsStream(name.substring(name.lastIndexOf('.') + 1) + ".class")) {
            Files.write(file, in.readAllBytes());
        }
    }

    /**
     * Runs the static method of this class, loaded with the whole class path in a new class loader,
     * so that it gets a SystemConfig of its own.
     */
    private static void isolated(String method, Path webRoot) throws Throwable {
        // Every entry of the running class path becomes a URL for the new loader.
        String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = new File(paths[i]).toURI().toURL();
        }
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // Its parent is the platform loader, not the application loader, so this class,
        // SystemConfig and the libraries all load afresh, with their own static state.
        // try-with-resources closes the loader afterwards.
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            // Code that loads classes through the context loader now sees the new loader's copies;
            // finally puts the old loader back.
            thread.setContextClassLoader(loader);
            // The class is initialized in the new loader, and the method is looked up by name,
            // taking the web root as its only parameter.
            Method m = Class.forName(BeanContainerTest.class.getName(), true, loader).getDeclaredMethod(method, Path.class);
            m.setAccessible(true);
            m.invoke(null, webRoot);
        } catch (InvocationTargetException ex) {
            // Unwraps the reflective wrapper, so an assertion failure or exception in the body
            // reaches JUnit as itself.
            throw ex.getCause();
        } finally {
            thread.setContextClassLoader(old);
        }
    }
}
