package net.galnenia.commons.util.compile;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import net.galnenia.commons.util.UtilException;

/**
 * Compiles Java source in memory with the JDK compiler and loads the result. The source is
 * compiled against the JVM class path and loaded under the thread's context class loader.
 */
public final class Compile {

    /**
     * Names given out by getClassName; they are never removed, so a name is not given twice in
     * this JVM.
     */
    private static final Set<String> classNames = new HashSet<String>();

    private Compile() {
    }

    /**
     * A class name not yet given out in this JVM: the base with the first free number appended,
     * e.g. "a.B$Proxy0", then "a.B$Proxy1".
     */
    public static String getClassName(String base) {
        String name;
        int index = 0;
        // The lock makes the check and the add one step, so two threads cannot get the same name.
        synchronized (classNames) {
            do {
                name = base + (index++);
            } while (classNames.contains(name));
            classNames.add(name);
        }
        return name;
    }

    /**
     * Compiles the source of one top-level class and returns the loaded class; with debug the class
     * keeps line numbers and local variable names (parameter names are read from these).
     */
    public static Class compile(final String source, String className, boolean debug) throws Exception {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new UtilException("no Java compiler in this runtime");
        }
        final Map<String, ByteArrayOutputStream> classes = new HashMap<String, ByteArrayOutputStream>();
        JavaFileManager fileManager = new ForwardingJavaFileManager<JavaFileManager>(
                compiler.getStandardFileManager(null, null, null)) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, final String name, JavaFileObject.Kind kind,
                    FileObject sibling) {
                // Output is kept in memory under the binary class name, which also covers nested
                // classes such as a.B$C.
                return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // A second write for the same name replaces the first.
                        classes.put(name, out);
                        return out;
                    }
                };
            }
        };
        JavaFileObject file = new SimpleJavaFileObject(
                URI.create("string:///" + className.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension),
                JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        // -g:none drops the debug tables, so parameter names cannot then be read from the class.
        // Only java.class.path is searched, so classes visible only to other loaders cannot be
        // referenced.
        List<String> options = Arrays.asList(debug ? "-g" : "-g:none", "-classpath", System.getProperty("java.class.path"));
        StringWriter errors = new StringWriter();
        // Diagnostics go to the errors writer and are put into the exception message together with
        // the source.
        if (!compiler.getTask(errors, fileManager, null, options, null, Collections.singletonList(file)).call()) {
            throw new UtilException("compile " + className + " failed:\r\n" + errors + "\r\n" + source);
        }
        // A new loader for each compile; loadClass asks the parent first, so a class of the same
        // name already visible there wins over the compiled one.
        ClassLoader loader = new ClassLoader(Thread.currentThread().getContextClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                ByteArrayOutputStream out = classes.get(name);
                if (out == null) {
                    throw new ClassNotFoundException(name);
                }
                byte[] bytes = out.toByteArray();
                return defineClass(name, bytes, 0, bytes.length);
            }
        };
        return loader.loadClass(className);
    }
}
