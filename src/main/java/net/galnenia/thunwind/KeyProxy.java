package net.galnenia.thunwind;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import net.galnenia.commons.aop.proxy.AbstractMethodProxy;
import net.galnenia.commons.aop.proxy.ClassGenerateContext;
import net.galnenia.commons.aop.proxy.ClassProxy;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.map.EntityMap;

/**
 * Makes stand-ins of entities that know only their key. Such a proxy is a generated subclass of
 * the entity class: its key getters answer from the key, and every other public method loads the
 * entity through the session on first use (Session.load, so the session cache is shared) and
 * calls the loaded entity. It is a ProxyBean whose real bean is the loaded entity, and a KeyBean.
 */
public class KeyProxy extends AbstractMethodProxy {

    /**
     * Holds the entity map while proxy.createObject generates the class, because generateBody is
     * called back without it. It is cleared in createObject's finally block.
     */
    private static final ThreadLocal<EntityMap<?>> entityMapLocal = new ThreadLocal<>();
    private static final KeyProxy INSTANCE = new KeyProxy();

    private static final ClassProxy proxy = new ClassProxy() {
        @Override
        protected <T> Constructor<? extends T> createConstructor(Class<T> type) throws Exception {
            // The generated subclass is built through a (Session, Object[]) constructor.
            // createObject passes exactly these two values.
            return type.getConstructor(Session.class, Object[].class);
        }
    };

    static {
        proxy.addInterface(ProxyBean.class);
        proxy.addInterface(KeyBean.class);
        // session$ and key$ match the two constructor arguments. bean$ holds the loaded entity and
        // is null until getRealBean$ runs.
        proxy.addVariable("session$", Session.class, true);
        proxy.addVariable("key$", Object[].class, true);
        proxy.addVariable("bean$", Object.class, false);
        proxy.setMethodProxys(INSTANCE);
        // only public methods can be called on the loaded entity
        proxy.setFilter((method, type) -> Modifier.isPublic(method.getModifiers()) ? 0 : -1);
    }

    private KeyProxy() {
    }

    /**
     * A stand-in of the entity with the given key values, in key field order. When no subclass
     * of the entity class can be made, the entity is loaded at once instead.
     */
    @SuppressWarnings("unchecked")
    public static <T> T createObject(Class<T> type, Session session, Object... key) throws PersistenceException {
        EntityMap<T> entityMap = session.getManager().getEntityMap(type);
        List<ColumnMap> keyFields = entityMap.getKeyFields();
        // A wrong count would make key getters answer from the wrong slot, so it fails here
        // instead.
        if (key.length != keyFields.size()) {
            throw new PersistenceException("count of key value error,type:" + type.getName() + ",key:" + Arrays.toString(key));
        }
        Object[] keys = new Object[key.length];
        for (int i = 0; i < keys.length; i++) {
            // Each value is converted to the wrapper of its field's type, so a long key passed as
            // an Integer is kept as a Long. The cast in the generated getter relies on this.
            keys[i] = DataConvert.convertType(DataConvert.getWrapClass(keyFields.get(i).getType()), key[i]);
        }
        try {
            entityMapLocal.set(entityMap);
            return proxy.createObject(type, session, keys);
        } catch (Exception ex) {
            return session.load(type, keys);
        } finally {
            entityMapLocal.remove();
        }
    }

    /**
     * Loads the entity of a proxy; called by the generated classes.
     */
    public static Object load(Class<?> type, Session session, Object[] key) {
        Object bean;
        try {
            bean = session.load(type, key);
        } catch (PersistenceException ex) {
            throw new PersistenceRuntimeException(ex);
        }
        // A proxy made for a key without a row fails only here, on the first call that needs the
        // entity.
        if (bean == null) {
            throw new PersistenceRuntimeException("entity " + type.getName() + " with key " + Arrays.toString(key) + " does not exist");
        }
        return bean;
    }

    @Override
    protected void generateBody(StringBuilder buffer, Method method, String[] parameterNames, Class c, ClassGenerateContext context) {
        String typeName = BeanUtils.getClassName(context.getType());
        String name = method.getName();
        Class<?> declaringClass = method.getDeclaringClass();
        if (declaringClass == ProxyBean.class) {
            if ("getBeanType$".equals(name)) {
                buffer.append("return ").append(typeName).append(".class;");
            } else if ("getRealBean$".equals(name)) {
                // The entity is loaded once and kept in bean$, and later calls reuse it.
                buffer.append("if(bean$==null){bean$=net.galnenia.thunwind.KeyProxy.load(").append(typeName)
                        .append(".class,session$,key$);}\nreturn bean$;");
            } else if ("getModifieds$".equals(name)) {
                // The modifications asked for are those of the loaded entity, so this call loads
                // it. An entity that is not a ProxyBean reports null.
                buffer.append("Object b=getRealBean$();\nif(b instanceof net.galnenia.thunwind.ProxyBean){\n")
                        .append("return ((net.galnenia.thunwind.ProxyBean)b).getModifieds$();\n}\nreturn null;");
            } else if ("clearModifieds$".equals(name)) {
                buffer.append("Object b=getRealBean$();\nif(b instanceof net.galnenia.thunwind.ProxyBean){\n")
                        .append("((net.galnenia.thunwind.ProxyBean)b).clearModifieds$();\n}");
            } else if ("getSession$".equals(name)) {
                buffer.append("return session$;");
            } else if ("setSession$".equals(name)) {
                buffer.append("session$=").append(parameterNames[0]).append(";");
            }
            // setLoading$: nothing is loaded into the proxy itself
        } else if (declaringClass == KeyBean.class) {
            if ("getBeanKey$".equals(name)) {
                // A single key is returned bare and a composite one as a ComplexValue, as
                // KeyBean.getBeanKey$ requires.
                buffer.append("if(key$.length==1){\nreturn key$[0];\n}\nreturn new net.galnenia.commons.util.ComplexValue(key$);");
            } else {
                buffer.append("return key$;");
            }
        } else {
            // Key getters answer from key$ and never load the entity.
            int keyIndex = getKeyIndex(method);
            Class<?> returnType = method.getReturnType();
            if (keyIndex >= 0) {
                buffer.append("return ");
                generateCast(buffer, "key$[" + keyIndex + "]", returnType);
                buffer.append(";");
            } else {
                if (returnType != void.class) {
                    buffer.append("return ");
                }
                // Every other public method is forwarded to the loaded entity, which is loaded
                // first if needed.
                buffer.append("((").append(typeName).append(")getRealBean$()).");
                generateCall(buffer, method, parameterNames);
                buffer.append(";");
            }
        }
    }

    /**
     * The position of the key field whose getter the method is, or -1.
     */
    private static int getKeyIndex(Method method) {
        // Only no-argument methods can be key getters, and they are matched by name alone.
        if (method.getParameterTypes().length > 0) {
            return -1;
        }
        List<ColumnMap> keyFields = entityMapLocal.get().getKeyFields();
        for (int i = 0; i < keyFields.size(); i++) {
            Method getter = keyFields.get(i).getProperty().getGetter();
            if (getter != null && getter.getName().equals(method.getName())) {
                return i;
            }
        }
        return -1;
    }
}
