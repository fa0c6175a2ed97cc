/*
 * Recovers the source names of a method's or constructor's parameters by reading its bytecode with
 * Javassist. The declaring class's loader locates the class file, and the executable is matched by
 * its parameter types, plus its return type for methods. Each parameter's local variable slot is
 * then looked up in the debug table. An unreachable class, a method without a body or a missing
 * table gives null, and a slot with no entry leaves that name null.
 */
package net.galnenia.commons.util.bean;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.LoaderClassPath;
import javassist.NotFoundException;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.Descriptor;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.MethodInfo;

/**
 * Reads parameter names from the LocalVariableTable of the class file (present when the class
 * was compiled with debug information). Gives null when the class file or the table is missing,
 * e.g. for abstract methods or generated classes.
 */
public class JavassistParameterNameProvider implements ParameterNameProvider {

    /**
     * The instance keeps no state between calls, because each call builds and discards its own
     * pool.
     */
    public static final JavassistParameterNameProvider INSTANCE = new JavassistParameterNameProvider();

    @Override
    public String[] getParameterNames(Executable executable) throws Exception {
        Class<?> c = executable.getDeclaringClass();
        ClassLoader loader = c.getClassLoader();
        // Bootstrap classes report a null loader, so the system loader stands in to give the pool
        // a place to search.
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }
        // Without the default system path, only the declaring class's loader is searched.
        ClassPool pool = new ClassPool(false);
        pool.appendClassPath(new LoaderClassPath(loader));
        CtClass ctClass;
        try {
            ctClass = pool.get(c.getName());
        } catch (NotFoundException ex) {
            return null;
        }
        try {
            Class<?>[] parameterTypes = executable.getParameterTypes();
            CtClass[] ctParameterTypes = new CtClass[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                ctParameterTypes[i] = pool.get(parameterTypes[i].getName());
            }
            CtBehavior behavior;
            if (executable instanceof Constructor) {
                behavior = ctClass.getDeclaredConstructor(ctParameterTypes);
            } else {
                Method method = (Method) executable;
                // A method is matched by its full JVM descriptor, so overloads that differ only in
                // return or parameter types are not confused.
                String descriptor = Descriptor.ofMethod(pool.get(method.getReturnType().getName()), ctParameterTypes);
                behavior = ctClass.getMethod(method.getName(), descriptor);
            }
            MethodInfo methodInfo = behavior.getMethodInfo2();
            CodeAttribute code = methodInfo.getCodeAttribute();
            // Abstract and native methods have no Code attribute.
            if (code == null) {
                return null;
            }
            LocalVariableAttribute table = (LocalVariableAttribute) code.getAttribute(LocalVariableAttribute.tag);
            if (table == null) {
                return null;
            }
            // Parameters take the first local slots, after "this" for instance members; long and
            // double take two slots each.
            int slot = Modifier.isStatic(executable.getModifiers()) ? 0 : 1;
            String[] names = new String[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                for (int j = 0, n = table.tableLength(); j < n; j++) {
                    // The table is scanned for the entry at this slot rather than read by
                    // position.
                    if (table.index(j) == slot) {
                        names[i] = table.variableName(j);
                        break;
                    }
                }
                // For an instance method m(long a, int b), a sits in slot 1 and b in slot 3.
                slot += parameterTypes[i] == long.class || parameterTypes[i] == double.class ? 2 : 1;
            }
            return names;
        } catch (NotFoundException ex) {
            return null;
        } finally {
            // This runs on every path after the class was found, including the early null returns.
            ctClass.detach();
        }
    }

    @Override
    public String[] getParameterNames(Constructor<?> constructor) throws Exception {
        // The cast selects the Executable overload; without it this method would call itself
        // forever.
        return getParameterNames((Executable) constructor);
    }

    @Override
    public String[] getParameterNames(Method method) throws Exception {
        return getParameterNames((Executable) method);
    }
}
