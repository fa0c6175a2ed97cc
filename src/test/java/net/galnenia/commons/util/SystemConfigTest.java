/*
 * Before the tests, it writes a system XML into a temporary web root and loads SystemConfig once.
 * The tests then check what the load produced: the charset, the decryptor, the beans from a
 * provider built by the factory the XML names, and the order of the init and after-load tasks.
 * SystemConfig.getInstance is shared by every test, and EVENTS records calls in the order they
 * happen. The remaining tests check that paths resolve against the root, that XmlLoader hands each
 * element to its loadXxx method, and that class scanning over added class and jar folders reaches
 * every resolver even when one resolver throws.
 */
package net.galnenia.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import net.galnenia.commons.util.xml.XmlLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class SystemConfigTest {

    /**
     * Static so the Init run during loading and the test method read the same list; entry order
     * records call order.
     */
    static final List<String> EVENTS = new ArrayList<>();

    public static class Greeter {
        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /** Looks beans up in a map filled from the XML, in name order. */
    public static class MapBeanProvider implements BeanProvider {
        /**
         * A TreeMap iterates in name order, so "first" comes before "second" and get(Type) returns
         * the first Greeter.
         */
        final Map<String, Object> beans = new TreeMap<>();

        @Override
        public <T> T get(Type type) {
            // Returns the first bean of the class in name order, or null when there is none.
            List<T> list = getBeanList(BeanUtils.toClass(type));
            return list.isEmpty() ? null : list.get(0);
        }

        @Override
        public <T> T get(Type type, boolean force) {
            return get(type);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(Type type, String name) {
            // Looks up the name first and then checks its type, so an unknown name such as "third"
            // or a bean of another type gives null.
            Object bean = beans.get(name);
            return BeanUtils.toClass(type).isInstance(bean) ? (T) bean : null;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> List<T> getBeanList(Class<T> c) {
            List<T> list = new ArrayList<>();
            for (Object bean : beans.values()) {
                if (c.isInstance(bean)) {
                    list.add((T) bean);
                }
            }
            return list;
        }

        @Override
        public <T> Map<String, T> getBeans(Class<T> c) {
            return null;
        }

        @Override
        public <T> List<String> getBeanNames(Class<T> c) {
            return null;
        }
    }

    /** Named by the beanProvider element, like nest's BeanContainerFactory. */
    public static class ProviderFactory implements ObjectFactory<BeanProvider> {
        /**
         * In the XML, the beans element holds first and second. create copies whatever map has
         * been set here into a new provider.
         */
        private Map<String, Object> beans;

        public void setBeans(Map<String, Object> beans) {
            this.beans = beans;
        }

        public Map<String, Object> getBeans() {
            return beans;
        }

        @Override
        public BeanProvider create() {
            MapBeanProvider provider = new MapBeanProvider();
            // setBeans must have been called first, because putAll with a null map throws
            // NullPointerException.
            provider.beans.putAll(beans);
            return provider;
        }
    }

    public static class Init implements Runnable {
        private String message;

        public void setMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public void run() {
            EVENTS.add("init:" + message);
            // Registering from inside loading means the task runs later, which is why EVENTS is
            // expected to hold "init:started" before "afterLoad".
            SystemConfig.getInstance().addAfterLoad(() -> EVENTS.add("afterLoad"));
        }
    }

    public static class Reverse implements ValueEncryptor {
        @Override
        public String decrypt(String value) {
            // Reverses the text, so "olleh" decrypts to "hello".
            return new StringBuilder(value).reverse().toString();
        }
    }

    @TempDir
    static Path webRoot;

    @BeforeAll
    static void load() throws Exception {
        Path webInf = Files.createDirectories(webRoot.resolve("WEB-INF"));
        String cls = SystemConfigTest.class.getName();
        // Written as UTF-8 while the XML declares GBK; the content is ASCII, so both give the same
        // bytes. first sets text by attribute and second by a nested element, and both forms are
        // expected to set the property.
        Files.write(webInf.resolve("cyan.xml"), ("<cyan>\n"
                + "  <charset>GBK</charset>\n"
                + "  <beanProvider type=\"" + cls + "$ProviderFactory\">\n"
                + "    <beans>\n"
                + "      <first type=\"" + cls + "$Greeter\" text=\"hello\"/>\n"
                + "      <second type=\"" + cls + "$Greeter\"><text>hi</text></second>\n"
                + "    </beans>\n"
                + "  </beanProvider>\n"
                + "  <init type=\"" + cls + "$Init\"><message>started</message></init>\n"
                + "  <encryptor type=\"" + cls + "$Reverse\"/>\n"
                + "</cyan>").getBytes(StandardCharsets.UTF_8));
        // The arguments are the config folder, the file name and the web root; getRealPath and
        // getAppPath later resolve against the first and the last of these.
        SystemConfig.load(webInf.toString(), "cyan.xml", webRoot.toString());
    }

    @Test
    void loadsTheSystemXml() throws Exception {
        SystemConfig config = SystemConfig.getInstance();
        // the init runnable runs while loading, the after-load task once loading is over
        assertEquals(Arrays.asList("init:started", "afterLoad"), EVENTS);
        assertEquals("GBK", config.getCharset());
        assertEquals("hello", SystemConfig.decrypt("olleh"));

        // Lookup by type alone returns "first", because the provider iterates names in order.
        Greeter first = config.get(Greeter.class);
        assertEquals("hello", first.getText());
        Greeter second = config.get(Greeter.class, "second");
        assertEquals("hi", second.getText());
        assertNull(config.get(Greeter.class, "third"));
        assertEquals(2, config.getBeanList(Greeter.class).size());
    }

    @Test
    void pathsAndLoadersShareTheRoot() throws Exception {
        SystemConfig config = SystemConfig.getInstance();
        Path webInf = webRoot.resolve("WEB-INF");
        // getRealPath resolves against WEB-INF, and getAppPath resolves a path with a leading
        // slash against the web root.
        assertEquals(webInf.resolve("nest.xml").toFile(), new File(config.getRealPath("nest.xml")));
        assertEquals(webRoot.resolve("index.html").toFile(), new File(config.getAppPath("/index.html")));

        // a loader made with a relative path reads it from the root of the system config, and each
        // element goes to the loader's loadXxx method ("item-value" to loadItemValue)
        Files.write(webInf.resolve("extra.xml"), "<extra><item-value>a</item-value><item-value>b</item-value><unknown/></extra>"
                .getBytes(StandardCharsets.UTF_8));
        List<String> values = new ArrayList<>();
        // The relative name is read from WEB-INF. No loadUnknown method exists, and the test
        // expects only "a" and "b" to be collected.
        new XmlLoader("extra.xml") {
            public void loadItemValue(Element element) {
                values.add(element.getTextContent());
            }
        }.load();
        assertEquals(Arrays.asList("a", "b"), values);
    }

    @Test
    void overClassHandsEveryScannedClassToEachResolver() throws Exception {
        // a class folder holding Greeter, and a lib folder with a jar holding Init
        Path classes = webRoot.resolve("classes");
        copyClass(Greeter.class, classes);
        // A file that is not a class sits in the folder; the test expects the scan still to find
        // the classes beside it.
        Files.write(classes.resolve("readme.txt"), new byte[0]);
        Path lib = Files.createDirectories(webRoot.resolve("lib"));
        // The jar is written and closed before addJarPath so the scan sees a complete file;
        // try-with-resources closes the jar stream before the file stream.
        try (OutputStream out = Files.newOutputStream(lib.resolve("init.jar")); JarOutputStream jar = new JarOutputStream(out)) {
            jar.putNextEntry(new JarEntry(Init.class.getName().replace('.', '/') + ".class"));
            jar.write(classBytes(Init.class));
            jar.closeEntry();
        }
        SystemConfig.addClassPath(classes.toString());
        SystemConfig.addJarPath(lib.toString());

        List<Class<?>> found = new ArrayList<>();
        List<Class<?>> afterFailure = new ArrayList<>();
        SystemConfig config = SystemConfig.getInstance();
        config.addClassResolver(found::add);
        config.addClassResolver(c -> {
            throw new IllegalStateException("resolver failure");
        });
        config.addClassResolver(afterFailure::add);
        config.overClass();

        assertTrue(found.contains(Greeter.class));
        assertTrue(found.contains(Init.class));
        assertEquals(found, afterFailure);
    }

    private static void copyClass(Class<?> c, Path root) throws Exception {
        // The binary name gives package folders plus the nested name, for example
        // SystemConfigTest$Greeter.class.
        Path file = root.resolve(c.getName().replace('.', '/') + ".class");
        Files.createDirectories(file.getParent());
        Files.write(file, classBytes(c));
    }

    private static byte[] classBytes(Class<?> c) throws Exception {
        String name = c.getName();
        // The resource is looked up relative to the class's package by the part after the last
        // dot, which for a nested class includes the outer name and $. A missing resource would
        // make in null and throw NullPointerException.
        try (InputStream in = c.getResourceAsStream(name.substring(name.lastIndexOf('.') + 1) + ".class")) {
            return in.readAllBytes();
        }
    }
}
