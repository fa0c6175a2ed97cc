package net.galnenia.commons.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.galnenia.commons.aop.proxy.ClassProxy;
import net.galnenia.commons.log.LogManager;
import net.galnenia.commons.util.xml.XmlLoader;

import org.w3c.dom.Element;

/**
 * The system configuration: an XmlLoader over the system XML file (cyan.xml in WEB-INF for a web
 * application), whose root is the folder of that file. Its elements go to the loadXxx methods of
 * XmlLoader and of this class: beanProvider (the bean provider, possibly an ObjectFactory that
 * creates it), init (a Runnable run at once), encryptor, config, charset, tempPath...
 * <p>
 * getRealPath resolves a path against the root, like every XmlLoader whose root is not given,
 * and getAppPath against the application root. The class paths and jar folders added here are
 * scanned by overClass, which hands each class found to the registered class resolvers.
 */
public class SystemConfig extends XmlLoader {

    private static final SystemConfig INSTANCE = new SystemConfig();

    private final Set<String> classPaths = new LinkedHashSet<>();
    private final List<ClassResolver> classResolvers = new ArrayList<>();
    private final List<Runnable> afterLoads = new ArrayList<>();

    private String appPath;
    private String charset;
    private String tempPath;
    private boolean loaded;

    private SystemConfig() {
    }

    public static SystemConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the system XML file and then runs the tasks added with addAfterLoad.
     *
     * @param path    the folder of the file, which becomes the root
     * @param file    the file name, e.g. "cyan.xml"
     * @param appRoot the root of the application
     */
    public static void load(String path, String file, String appRoot) {
        List<Runnable> runnables;
        // The same lock as addAfterLoad, so a task is either queued before the copy below or, once
        // loaded is set, run at once by addAfterLoad; none is lost or run twice.
        synchronized (INSTANCE) {
            INSTANCE.setRoot(path);
            INSTANCE.setPath(file);
            INSTANCE.appPath = appRoot;
            INSTANCE.load();
            INSTANCE.loaded = true;
            runnables = new ArrayList<>(INSTANCE.afterLoads);
            INSTANCE.afterLoads.clear();
        }
        // Tasks run after the lock is released, so other threads using SystemConfig are not held
        // up by them. A failing task is logged and the rest still run.
        for (Runnable runnable : runnables) {
            try {
                runnable.run();
            } catch (Throwable ex) {
                error(ex);
            }
        }
    }

    /**
     * Adds a class folder or jar file: it is scanned by overClass and given to the proxy class
     * generator, so generated classes can refer to its classes.
     */
    public static void addClassPath(String path) {
        if (path == null) {
            return;
        }
        synchronized (INSTANCE) {
            // A path already added is ignored, so only its first add reaches ClassProxy; that call
            // runs outside the lock.
            if (!INSTANCE.classPaths.add(path)) {
                return;
            }
        }
        try {
            ClassProxy.addClassPath(path);
        } catch (Throwable ex) {
            error("cannot add class path " + path + ": " + ex);
        }
    }

    /**
     * Adds every jar file of the folder (see addClassPath).
     */
    public static void addJarPath(String path) {
        // A null path, or one that is not a readable folder, gives null here and adds nothing.
        // Sorting keeps the jar order the same from run to run.
        File[] files = path == null ? null : new File(path).listFiles((dir, name) -> name.endsWith(".jar"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                addClassPath(file.getPath());
            }
        }
    }

    /**
     * Decrypts a configuration value with the encryptor of the system XML; the value is returned
     * as it is when there is no encryptor.
     */
    public static String decrypt(String value) throws Exception {
        ValueEncryptor encryptor = INSTANCE.getEncryptor();
        // A null or empty value is returned unchanged even when there is an encryptor.
        return encryptor == null || StringUtils.isEmpty(value) ? value : encryptor.decrypt(value);
    }

    public static void error(Throwable th) {
        LogManager.getLog(SystemConfig.class).error(th);
    }

    public static void error(String message) {
        LogManager.getLog(SystemConfig.class).error(message);
    }

    public static void debug(String message) {
        LogManager.getLog(SystemConfig.class).debug(message);
    }

    public static void info(String message) {
        LogManager.getLog(SystemConfig.class).info(message);
    }

    /**
     * The bean provider set by the system XML, or null.
     */
    @Override
    public synchronized BeanProvider getBeanProvider() {
        return beanProvider;
    }

    /**
     * The path under the application root, e.g. "/WEB-INF/x.xml"; without an application root
     * (outside a web application) the working directory is used.
     */
    public String getAppPath(String path) {
        // For example "x.xml" becomes the application root + "/x.xml". A null path throws
        // NullPointerException.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return getAppPath() + path;
    }

    public String getAppPath() {
        return appPath == null ? System.getProperty("user.dir") : appPath;
    }

    /**
     * The charset set by the system XML, or null.
     */
    public String getCharset() {
        return charset;
    }

    public void loadCharset(Element element) {
        charset = element.getTextContent().trim();
    }

    /**
     * The folder for temporary files: the one set by the system XML, else java.io.tmpdir.
     */
    public String getTempPath() {
        return tempPath == null ? System.getProperty("java.io.tmpdir") : tempPath;
    }

    /**
     * A relative folder is taken under the root.
     */
    public void loadTempPath(Element element) {
        String path = element.getTextContent().trim();
        // A relative folder such as "tmp" goes through getRealPath, so it resolves against the
        // root.
        tempPath = new File(path).isAbsolute() ? path : getRealPath(path);
    }

    public synchronized void addClassResolver(ClassResolver resolver) {
        classResolvers.add(resolver);
    }

    /**
     * Runs the task once the system XML is loaded, or at once when it is already loaded.
     */
    public void addAfterLoad(Runnable runnable) {
        synchronized (this) {
            if (!loaded) {
                afterLoads.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    /**
     * Scans the class paths for classes and calls each class resolver, in the order added, for
     * each class. Classes that cannot be loaded are skipped, and a failing resolver is logged.
     */
    public void overClass() {
        List<String> paths;
        List<ClassResolver> resolvers;
        // Copies are taken so the scan runs without the lock. Paths or resolvers added during a
        // scan are not used by it.
        synchronized (this) {
            paths = new ArrayList<>(classPaths);
            resolvers = new ArrayList<>(classResolvers);
        }
        // The context class loader is preferred; a thread with none falls back to the loader of
        // this class.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = SystemConfig.class.getClassLoader();
        }
        // Insertion order with no duplicates: a class found on two paths is resolved only once, in
        // the order it was first found.
        Set<String> classNames = new LinkedHashSet<>();
        for (String path : paths) {
            try {
                File file = new File(path);
                if (file.isDirectory()) {
                    findClasses(file, "", classNames);
                } else if (file.isFile()) {
                    findClasses(file, classNames);
                }
            } catch (IOException ex) {
                error("cannot read class path " + path + ": " + ex);
            }
        }
        for (String className : classNames) {
            Class<?> c;
            try {
                // initialize is false, so static initializers do not run during the scan. Any
                // failure, such as NoClassDefFoundError, skips the class.
                c = Class.forName(className, false, loader);
            } catch (Throwable ex) {
                continue;
            }
            for (ClassResolver resolver : resolvers) {
                try {
                    resolver.resolve(c);
                } catch (Throwable ex) {
                    ExceptionUtils.logException("failed to resolve class " + className, ex);
                }
            }
        }
    }

    private static void findClasses(File folder, String pack, Set<String> classNames) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                // Folder names build the package, e.g. a/b/C.class gives "a.b.C.class".
                findClasses(file, pack + name + ".", classNames);
            } else {
                addClass(pack + name, classNames);
            }
        }
    }

    private static void findClasses(File jar, Set<String> classNames) throws IOException {
        try (ZipFile zip = new ZipFile(jar)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    // Entry "a/b/C.class" becomes "a.b.C.class", the same form that findClasses
                    // builds for folders.
                    addClass(entry.getName().replace('/', '.'), classNames);
                }
            }
        }
    }

    private static void addClass(String fileName, Set<String> classNames) {
        // Names are already dotted here, so "META-INF." matches entries under META-INF, including
        // the versioned ones of multi-release jars.
        if (fileName.endsWith(".class") && !fileName.endsWith("module-info.class") && !fileName.endsWith("package-info.class")
                && !fileName.startsWith("META-INF.")) {
            // 6 is the length of ".class": "a.b.C.class" gives "a.b.C". Nested classes such as
            // "a.b.C$D" are kept too.
            classNames.add(fileName.substring(0, fileName.length() - 6));
        }
    }
}
