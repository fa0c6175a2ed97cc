/*
 * Builds Java source for a proxy class that extends a target class, or implements it when the
 * target is an interface, and hands it to a shared ProxyClassGenerator, which calls back
 * generateConstructors and generateMethods to get constructor and method text. Callers configure
 * it first: extra interfaces, extra methods, extra fields (Variable), an array of MethodProxy
 * chosen per method by a ProxyFilter, and a fallback MethodProxy. generateClass, getConstructor
 * and createObject cache their results per target class in classMap and constructorMap, so
 * configuration changed after the first generation for a class has no effect on that class.
 */
package net.galnenia.commons.aop.proxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.ProxyClass;
import net.galnenia.commons.util.SynchronizedObjects;
import net.galnenia.commons.util.UtilRuntimeException;

public class ClassProxy {

    /**
     * A field added to the proxy; when construct is true, it also becomes a leading parameter of
     * every generated constructor and is assigned there.
     */
    public static class Variable {

        private String name;
        private TypeGenerator type;
        private boolean construct;

        public Variable(String name, TypeGenerator type, boolean construct) {
            this.name = name;
            this.type = type;
            this.construct = construct;
        }

        public String getName() {
            return name;
        }

        public TypeGenerator getType() {
            return type;
        }

        public boolean isConstruct() {
            return construct;
        }
    }

    /**
     * Resolves to the same fixed type whatever target class is passed.
     */
    public static class DefaultTypeGenerator implements TypeGenerator {

        private Class type;

        public DefaultTypeGenerator(Class type) {
            this.type = type;
        }

        @Override
        public Class getType(Class c) {
            return type;
        }
    }
    /**
     * Resolves to the target class itself, so a field or parameter can be typed as the class being
     * proxied.
     */
    public static final TypeGenerator SELFTYPE = new TypeGenerator() {
        @Override
        public Class getType(Class c) {
            return c;
        }
    };
    /**
     * Shared by every ClassProxy, so addClassPath affects all of them.
     */
    private static ProxyClassGenerator proxyGenerator;

    static {
        init();
    }

    /**
     * Any Throwable from obtaining the Javassist generator, including errors raised while loading
     * its class, is logged and the base generator is used instead.
     */
    private static void init() {
        try {
            proxyGenerator = JavassistProxyClassGenerator.getInstance();
        } catch (Throwable ex) {
            ExceptionUtils.logException(ex);
            proxyGenerator = BaseProxyClassGenerator.getInstance();
        }
    }

    /**
     * Returns the same source text for every target class.
     */
    public static class DefaultMethodGenerator implements MethodGenerator {

        private String code;

        public DefaultMethodGenerator(String code) {
            this.code = code;
        }

        @Override
        public String generate(Class c) {
            return code;
        }
    }
    public static final Class[] EMPTYTYPES = new Class[0];
    public static final Object[] EMPTYOBJECTS = new Object[0];
    public static final String[] EMPTYNAMES = new String[0];
    /**
     * Maps a target class to its generated proxy class; the map's own monitor guards only each get
     * and put.
     */
    private final Map<Class, Class> classMap = new HashMap<>();
    private final Map<Class, Constructor> constructorMap = new HashMap<>();
    /**
     * Supplies the monitor that generateClass and getConstructor hold for a given target class
     * while checking and filling the caches.
     */
    private final SynchronizedObjects<Class> synchronizedObjs = new SynchronizedObjects<>();
    private List<Class> interfaces;
    private List<MethodGenerator> newMethods;
    private List<Variable> variables;
    private MethodProxy[] methodProxys;
    private ProxyFilter filter;
    /**
     * When false, only the methods added through addNewMethod are emitted; no inherited methods
     * are overridden.
     */
    private boolean autoGenerateMethod = true;
    private MethodProxy defaultMethodProxy;

    public ClassProxy() {
        // Every proxy built by this instance implements ProxyClass; later interfaces are added
        // after it.
        addInterface(ProxyClass.class);
    }

    public static void addClassPath(String path) throws Exception {
        proxyGenerator.addClassPath(path);
    }

    public List<Class> getInterfaces() {
        return interfaces;
    }

    public void addInterface(Class c) {
        if (interfaces == null) {
            interfaces = new ArrayList<>();
        }
        interfaces.add(c);
    }

    public List<MethodGenerator> getNewMethods() {
        return newMethods;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void addNewMethod(MethodGenerator method) {
        if (newMethods == null) {
            newMethods = new ArrayList<>();
        }
        newMethods.add(method);
    }

    public void addNewMethod(String code) {
        addNewMethod(new DefaultMethodGenerator(code));
    }

    public void addVariable(String name,TypeGenerator type, boolean construct) {
        if (variables == null) {
            variables = new ArrayList<>();
        }
        variables.add(new Variable(name, type, construct));
    }

    /**
     * An anonymous class has no name that can be written in source, so it could not appear in the
     * generated field declaration.
     */
    public void addVariable(String name, Class type, boolean construct) {
        if (type.isAnonymousClass()) { throw new UtilRuntimeException("variable type cannot be anonymous:" + type.getName()); }
        addVariable(name,new DefaultTypeGenerator(type), construct);
    }

    public MethodProxy[] getMethodProxys() {
        return methodProxys;
    }

    /**
     * With no filter, the first proxy in this array is used for every overridable method.
     */
    public void setMethodProxys(MethodProxy... methodProxys) {
        this.methodProxys = methodProxys;
    }

    public ProxyFilter getFilter() {
        return filter;
    }

    public void setFilter(ProxyFilter filter) {
        this.filter = filter;
    }

    /**
     * Emits one constructor per public constructor of c; when there are none, for example when c
     * is an interface, it emits a single constructor that makes no super call.
     */
    public List<String> generateConstructors(String className, Class c) {
        Constructor[] constructors = c.getConstructors();
        if (constructors != null && constructors.length > 0) {
            List<String> result = new ArrayList<>(constructors.length);
            for (Constructor constructor : constructors) {
                result.add(generateConstructor(className,c,constructor));
            }
            return result;
        } else {
            return Collections.singletonList(generateConstructor(className,c,null));
        }
    }

    /**
     * Parameters are the construct variables in the order they were added, then the super
     * constructor's parameters named $p0, $p1 and so on. Example: one construct variable h of type
     * Handler and a super constructor Foo(int) give "public Name(Handler h,int $p0)", with a body
     * of "super($p0);" and then "this.h=h;".
     */
    private String generateConstructor(String className, Class c,Constructor constructor) {
        StringBuilder buffer = new StringBuilder("public ");
        buffer.append(className);
        buffer.append("(");
        Class[] superParameterTypes = null;
        if(constructor!=null) {
            superParameterTypes = constructor.getParameterTypes();
        }
        // An empty parameter list is treated like no constructor, so no explicit super() call is
        // written and the implicit one applies.
        if (superParameterTypes != null && superParameterTypes.length == 0) {
            superParameterTypes = null;
        }
        boolean hasParameter = false;
        if (variables != null) {
            for (Variable v : variables) {
                if (v.construct) {
                    if (hasParameter) {
                        buffer.append(",");
                    } else {
                        hasParameter = true;
                    }
                    Class type = v.type.getType(c);
                    buffer.append(BeanUtils.getClassName(type));
                    buffer.append(" ");
                    buffer.append(v.name);
                }
            }
        }
        if (superParameterTypes != null) {
            for (int i = 0; i < superParameterTypes.length; i++) {
                Class type = superParameterTypes[i];
                if (i > 0 || hasParameter) {
                    buffer.append(",");
                }
                buffer.append(BeanUtils.getClassName(type));
                buffer.append(" $p");
                buffer.append(i);
            }
        }
        buffer.append(")");
        Class[] exceptionTypes = null;
        if(constructor!=null) {
            exceptionTypes = constructor.getExceptionTypes();
        }
        if (exceptionTypes != null && exceptionTypes.length > 0) {
            buffer.append("throws ");
            int exceptionCount = exceptionTypes.length;
            for (int i = 0; i < exceptionCount; i++) {
                if (i > 0) {
                    buffer.append(",");
                }
                buffer.append(exceptionTypes[i].getName());
            }
        }
        buffer.append("\n{\n");
        // The super call must be written before the field assignments because Java requires it to
        // be the first statement of a constructor.
        if (superParameterTypes != null) {
            buffer.append("super(");
            for (int i = 0; i < superParameterTypes.length; i++) {
                if (i > 0) {
                    buffer.append(",");
                }
                buffer.append("$p");
                buffer.append(i);
            }
            buffer.append(");\n");
        }
        if (hasParameter) {
            for (Variable v : variables) {
                if (v.construct) {
                    buffer.append("this.");
                    buffer.append(v.name);
                    buffer.append("=");
                    buffer.append(v.name);
                    buffer.append(";\n");
                }
            }
        }
        // Subclasses can append extra statements before the closing brace; constructor is null
        // when c has no public constructors.
        initConstructor(buffer,className,c,constructor);
        buffer.append("\n}");
        return buffer.toString();
    }

    /**
     * Does nothing here; subclasses override it to add constructor code.
     */
    protected void initConstructor(StringBuilder buffer, String className, Class c,Constructor constructor) {
    }

    public Collection<String> generateMethods(Class c,ClassGenerateContext context) throws Exception {
        List<String> result = new ArrayList<>();
        if (newMethods != null) {
            for (MethodGenerator method : newMethods) {
                String generated = method.generate(c);
                if (generated != null) {
                    result.add(generated);
                }
            }
        }
        if(autoGenerateMethod) {
            Map<String, String> map = new HashMap<>();
            Set<String> methods = new HashSet<>();
            // The hierarchy that is walked, and that methods are resolved against, is the class
            // returned by BeanUtils.getRealClass and not necessarily the class passed in.
            c = BeanUtils.getRealClass(c);
            generateMethods(c, map, methods, c,context);
            if (interfaces != null) {
                for (Class i : interfaces) {
                    // Each added interface is walked with itself as the resolving class, and the
                    // shared methods set skips signatures already handled for the target.
                    generateMethods(i, map, methods, i,context);
                }
            }
            result.addAll(map.values());
        }
        return result;
    }

    /**
     * Handles the class's own declared methods before its interfaces and its superclass, so a
     * subclass declaration is always seen before any supertype declaration of the same signature;
     * the existing check in generateMethod relies on this order.
     */
    private void generateMethods(Class c, Map<String, String> result, Set<String> methods, Class finallyClass,ClassGenerateContext context) throws Exception {
        Method[] methodArray = c.getDeclaredMethods();
        for (Method method : methodArray) {
            generateMethod(method, result, methods, finallyClass,context);
        }
        Class[] interfaces = c.getInterfaces();
        for (Class i : interfaces) {
            generateMethods(i, result, methods, finallyClass,context);
        }
        c = c.getSuperclass();
        if (c != null) {
            generateMethods(c, result, methods, finallyClass,context);
        }
    }

    /**
     * Returns without output for a signature already handled; otherwise the chosen proxy's body is
     * stored under the signature, and a method that gets no body stays inherited.
     */
    private void generateMethod(Method method, Map<String, String> result, Set<String> methods,Class c,ClassGenerateContext context) throws Exception {
        try {
            // Replaces the method with the public method that c resolves for this signature, so
            // the modifiers tested are those of the most specific override. getMethod finds only
            // public methods, so a protected or package method keeps its own declaration when the
            // lookup fails.
            method = c.getMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException ex) {
        } catch (NoSuchFieldError ex) {
        }
        int modifiers = method.getModifiers();
        String methodString = methodToString(method);
        // A method that cannot be overridden marks its signature as taken unless an earlier
        // declaration already claimed it. This stops a final override in a subclass from being
        // overridden through a supertype declaration.
        if ((!Modifier.isProtected(modifiers) && !Modifier.isPublic(modifiers)) || Modifier.isFinal(modifiers) || Modifier.isNative(modifiers) || Modifier.isStatic(modifiers)) {
            if (methods.add(methodString)) {
                result.remove(methodString);
            }
        } else {
            if (methods.contains(methodString)) { return; }
            methods.add(methodString);
            String body = null;
            MethodProxy methodProxy = null;
            if (methodProxys != null && methodProxys.length > 0) {
                // The filter returns an index into methodProxys; any index outside the array, such
                // as -1, falls back to defaultMethodProxy.
                int index = filter == null ? 0 : filter.accept(method, c);
                if (index >= 0 && index < methodProxys.length) {
                    methodProxy = methodProxys[index];
                }
            }
            if(methodProxy==null) {
                methodProxy = defaultMethodProxy;
            }
            if (methodProxy != null) {
                body = methodProxy.generate(method, c,context);
            }
            // An abstract method still needs a body, or the proxy class could not be concrete, so
            // an empty stub returning a default value is used.
            if (body == null & Modifier.isAbstract(modifiers)) {
                body = EmptyMethodProxy.getInstance().generate(method, c,context);
            }
            if (body != null) {
                result.put(methodString, body);
            }
        }
    }

    public <T> Class<? extends T> generateClass(Class<T> c) throws Exception {
        synchronized (synchronizedObjs.get(c)) {
            return (Class<? extends T>) generateClass0(c);
        }
    }

    /**
     * An anonymous class is replaced by its superclass, so new Foo(){} is proxied as Foo.
     */
    private <T> Class<? extends T> generateClass0(Class<T> c) throws Exception {
        Class proxyClass;
        if (c.isAnonymousClass()) {
            c = (Class<T>) c.getSuperclass();
        }
        synchronized (classMap) {
            proxyClass = classMap.get(c);
        }
        // Generation runs outside the classMap monitor, so other target classes can read and fill
        // the cache in the meantime.
        if (proxyClass == null) {
            proxyClass = proxyGenerator.generate(this,c);
            synchronized (classMap) {
                classMap.put(c, proxyClass);
            }
        }
        return proxyClass;
    }

    /**
     * The generated class's chosen constructor is made accessible once and cached per target
     * class.
     */
    public <T> Constructor<? extends T> getConstructor(Class<T> c) throws Exception {
        synchronized (synchronizedObjs.get(c)) {
            Constructor cachedConstructor;
            synchronized (constructorMap) {
                cachedConstructor = constructorMap.get(c);
            }
            if (cachedConstructor == null) {
                Class proxyClass = generateClass0(c);
                cachedConstructor = createConstructor(proxyClass);
                cachedConstructor.setAccessible(true);
                synchronized (constructorMap) {
                    constructorMap.put(c, cachedConstructor);
                }
            }
            return cachedConstructor;
        }
    }

    /**
     * Prefers a public no-argument constructor, otherwise takes the first public one. When
     * construct variables exist, no generated constructor is argument-free, so the first one found
     * is used.
     */
    protected <T> Constructor<? extends T> createConstructor(Class<T> c) throws Exception {
        Constructor constructor;
        try {
            constructor = c.getConstructor();
        } catch (Throwable ex) {
            constructor = c.getConstructors()[0];
        }
        return constructor;
    }

    /**
     * Parameters must follow the chosen constructor's order: construct variables first, then the
     * superclass constructor's arguments.
     */
    public <T> T createObject(Class<T> c, Object... parameters) throws Exception {
        if (c.isAnonymousClass()) {
            c = (Class<T>) c.getSuperclass();
        }
        return getConstructor(c).newInstance(parameters);
    }

    /**
     * The key is the name plus each parameter's Class.getName() followed by a comma, for example
     * "foo(java.lang.String,[I,)" for foo(String, int[]). The return type is left out, so
     * declarations that differ only in return type share one key.
     */
    private static String methodToString(Method method) {
        StringBuilder buffer = new StringBuilder(method.getName());
        buffer.append("(");
        for (Class p : method.getParameterTypes()) {
            buffer.append(p.getName());
            buffer.append(",");
        }
        buffer.append(")");
        return buffer.toString();
    }

    public boolean isAutoGenerateMethod() {
        return autoGenerateMethod;
    }

    public void setAutoGenerateMethod(boolean autoGenerateMethod) {
        this.autoGenerateMethod = autoGenerateMethod;
    }

    public MethodProxy getDefaultMethodProxy() {
        return defaultMethodProxy;
    }

    public void setDefaultMethodProxy(MethodProxy defaultMethodProxy) {
        this.defaultMethodProxy = defaultMethodProxy;
    }
}
