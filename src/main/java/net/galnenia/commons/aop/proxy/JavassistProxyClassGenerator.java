/*
 * A ProxyClassGenerator backed by Javassist. It makes a new class named after the target, sets the
 * target as superclass or interface, and adds ClassProxy's interfaces and fields. It then adds
 * constructors and method bodies compiled from the source that ClassProxy produces, and defines
 * the class. Methods are generated before any fields or constructors are added because generation
 * can register extra fields in the ClassGenerateContext; those fields must exist before method
 * source that refers to them is compiled.
 */
package net.galnenia.commons.aop.proxy;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.UtilException;
import net.galnenia.commons.util.compile.JavassistUtils;

public class JavassistProxyClassGenerator implements ProxyClassGenerator {

    private static final JavassistProxyClassGenerator INSTANCE = new JavassistProxyClassGenerator();
    /**
     * Holds every name handed out during the JVM's lifetime; names are never removed, so each
     * proxy class gets a fresh name.
     */
    private static final Set<String> classNames = new HashSet<>();

    public static JavassistProxyClassGenerator getInstance() {
        return INSTANCE;
    }

    private JavassistProxyClassGenerator() {
    }

    @Override
    public void addClassPath(String path) throws Exception {
        JavassistUtils.addClassPath(path);
    }

    /**
     * Takes the lowest free numeric suffix; for example, a base of com.x.Foo gives
     * com.x.Foo$$javassist$$0, and the next call gives com.x.Foo$$javassist$$1.
     */
    private static String getClassName(String base) {
        String prefix = base + "$$javassist$$";
        String name;
        int index = 0;
        synchronized (classNames) {
            do {
                name = prefix + (index++);
            } while (classNames.contains(name));
            classNames.add(name);
        }
        return name;
    }

    @Override
    public Class generate(ClassProxy proxy, Class c) throws Exception {
        List<Class> interfaces = proxy.getInterfaces();
        String className = null;
        // The class whose package and class loader the proxy takes.
        Class owner = c;
        // A class cannot be defined in the java. or javax. packages, so for such a target the name
        // comes from the first added interface outside them (ProxyClass comes first unless
        // something else was added before it) or from the fixed fallback name.
        if (c.getPackage() == null || (!c.getName().startsWith("java.") && !c.getName().startsWith("javax."))) {
            className = c.getName();
        } else {
            if (interfaces != null && interfaces.size() > 0) {
                for (Class i : interfaces) {
                    if (i.getPackage() == null || (!i.getName().startsWith("java.") && !i.getName().startsWith("javax."))) {
                        className = i.getName();
                        owner = i;
                        break;
                    }
                }
            }
        }
        if (className == null) {
            className = "net.galnenia.Proxy";
        }
        CtClass ctClass = JavassistUtils.makeClass(getClassName(className));
        if (c.isInterface()) {
            ctClass.addInterface(JavassistUtils.getClass(c.getName()));
        } else {
            ctClass.setSuperclass(JavassistUtils.getClass(c.getName()));
        }
        if (interfaces != null) {
            for (Class i : interfaces) {
                ctClass.addInterface(JavassistUtils.getClass(i.getName()));
            }
        }
        List<ClassProxy.Variable> variables = proxy.getVariables();
        if (variables != null) {
            for (ClassProxy.Variable v : variables) {
                // Each Variable becomes a private field whose type is resolved against the target
                // class.
                ctClass.addField(CtField.make("private " + BeanUtils.getClassName(v.getType().getType(c)) + " " + v.getName() + ";", ctClass));
            }
        }
        ClassGenerateContext context = new ClassGenerateContext(c, className);
        Collection<String> methods = proxy.generateMethods(c,context);
        Map<String,Class> tempVariables = context.getVariables();
        if(tempVariables!=null) {
            for (Map.Entry<String,Class> entry : tempVariables.entrySet()) {
                ctClass.addField(CtField.make("private " + BeanUtils.getClassName(entry.getValue()) + " " + entry.getKey() + ";", ctClass));
            }
        }
        // The simple name is used because it is written as the constructor's name in the source.
        for (String constructor : proxy.generateConstructors(ctClass.getSimpleName(), c)) {
            ctClass.addConstructor(CtNewConstructor.make(constructor, ctClass));
        }
        for (String method : methods) {
            try {
                ctClass.addMethod(CtNewMethod.make(method, ctClass));
            } catch (CannotCompileException ex) {
                // The failing source is added to the message so the generated code that did not
                // compile can be seen.
                throw new UtilException(ex.getMessage() + ":\r\n" + method, ex);
            }
        }
        // A JDK target's loader (bootstrap or platform) cannot see the proxy's own interfaces, so
        // the proxy is defined beside the interface whose name it took.
        return ctClass.toClass(owner.getClassLoader(), owner.getProtectionDomain());
    }
}
