package net.galnenia.commons.util.compile;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

/**
 * One shared Javassist class pool, which sees the class path of the JVM and the paths added to it.
 */
public final class JavassistUtils {

    /**
     * true appends the system class path; the pool is shared by all callers and keeps every class
     * it has loaded.
     */
    private static final ClassPool POOL = new ClassPool(true);

    private JavassistUtils() {
    }

    /**
     * Adds a directory or jar file to the pool's search path.
     */
    public static void addClassPath(String path) throws Exception {
        POOL.appendClassPath(path);
    }

    /**
     * Starts a new public class of the given name.
     */
    public static CtClass makeClass(String className) {
        return POOL.makeClass(className);
    }

    public static CtClass getClass(String className) throws NotFoundException {
        return POOL.get(className);
    }
}
