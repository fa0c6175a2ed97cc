package net.galnenia.nest.remote;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.galnenia.commons.util.SystemConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * A web application for tests: loads the system XML (WEB-INF/cyan.xml, whose bean provider is the
 * container of the given WEB-INF/nest.xml) and serves its beans through RemoteBeanServlet in Jetty.
 * SystemConfig is one per JVM, so the test runs in a class loader of its own (see isolated).
 */
public class RemoteBeanServer implements AutoCloseable {

    private final Server server = new Server();
    private final String url;

    /** beans: the classes whose beans the servlet serves, comma separated. */
    public RemoteBeanServer(Path webRoot, String nestXml, String beans) throws Exception {
        Path webInf = Files.createDirectories(webRoot.resolve("WEB-INF"));
        Files.write(webInf.resolve("cyan.xml"), "<cyan><beanProvider type=\"net.galnenia.nest.BeanContainerFactory\"/></cyan>"
                .getBytes(StandardCharsets.UTF_8));
        Files.write(webInf.resolve("nest.xml"), nestXml.getBytes(StandardCharsets.UTF_8));
        SystemConfig.load(webInf.toString(), "cyan.xml", webRoot.toString());

        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(RemoteBeanServlet.class, "/beans").setInitParameter("beans", beans);
        server.setHandler(context);
        server.start();
        url = "http://127.0.0.1:" + connector.getLocalPort() + "/beans";
    }

    /** A proxy of the bean of the server. */
    public Object proxy(Class<?> c, String name) throws Exception {
        RemoteBeanFactory factory = new RemoteBeanFactory();
        factory.setUrl(url);
        factory.setTimeout(2000);
        return factory.newInstance(c, null, name);
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }

    /**
     * Runs the static method (taking the web root) of the test class, loaded with the whole class
     * path in a new class loader, so that it gets a SystemConfig of its own.
     */
    public static void isolated(Class<?> c, String method, Path webRoot) throws Throwable {
        String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = new File(paths[i]).toURI().toURL();
        }
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            thread.setContextClassLoader(loader);
            Method m = Class.forName(c.getName(), true, loader).getDeclaredMethod(method, Path.class);
            m.setAccessible(true);
            m.invoke(null, webRoot);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        } finally {
            thread.setContextClassLoader(old);
        }
    }
}
