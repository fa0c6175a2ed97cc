package net.galnenia.commons.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.List;

/**
 * A bean property: its name, its (generic) type, and the getter, setter and same-named field it
 * is read from. Annotations are looked up on the getter, then the field, then the setter.
 */
public class PropertyInfo implements AnnotatedElement {

    private final String name;
    private final Type gType;
    private final Class<?> type;
    /**
     * owner, getter, setter and field stay null for a property made with the public constructor.
     */
    private Class<?> owner;
    private Method getter;
    private Method setter;
    private Field field;
    /**
     * Built on the first getAnnotations call and then reused.
     */
    private Annotation[] annotations;

    /**
     * A property with no accessors, e.g. a named value of a known type.
     */
    public PropertyInfo(String name, Type type) {
        this.name = name;
        this.gType = type;
        this.type = BeanUtils.toClass(type);
    }

    PropertyInfo(String name, Type type, Class<?> owner, Method getter, Method setter, Field field) {
        this(name, type);
        this.owner = owner;
        this.getter = getter;
        this.setter = setter;
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    /**
     * The declared type, with type variables of the owner resolved where they are known.
     */
    public Type getGType() {
        return gType;
    }

    /**
     * The component class of an array property or the element class of a collection property;
     * null for other properties.
     */
    public Class<?> getElementType() {
        if (type == null) {
            return null;
        }
        if (type.isArray()) {
            return type.getComponentType();
        }
        if (Collection.class.isAssignableFrom(type)) {
            return getCollectionElementType();
        }
        return null;
    }

    /**
     * The element class of a collection property; Object when the type leaves it open.
     */
    public Class<?> getCollectionElementType() {
        return BeanUtils.toClass(BeanUtils.getCollectionElementType(gType));
    }

    /**
     * The value class of a map property; Object when the type leaves it open.
     */
    public Class<?> getMapValueType() {
        return BeanUtils.toClass(BeanUtils.getMapValueType(gType));
    }

    /**
     * The class the property was looked up on; null for a property made with the public
     * constructor.
     */
    public Class<?> getOwner() {
        return owner;
    }

    public Method getGetter() {
        return getter;
    }

    public Method getSetter() {
        return setter;
    }

    public boolean isWritable() {
        return setter != null;
    }

    public Object get(Object obj) throws Exception {
        // Without a getter, a Map is read by the property name, so one PropertyInfo serves beans
        // and maps alike.
        if (getter == null) {
            if (obj instanceof Map) {
                return ((Map<?, ?>) obj).get(name);
            }
            throw new NoSuchMethodException("property " + name + " has no getter");
        }
        try {
            return getter.invoke(obj);
        } catch (InvocationTargetException ex) {
            // The getter's own exception is thrown instead of the reflection wrapper.
            throw unwrap(ex);
        }
    }

    @SuppressWarnings("unchecked")
    public void set(Object obj, Object value) throws Exception {
        // Without a setter, a Map still gets the value put under the name, though isWritable gives
        // false.
        if (setter == null) {
            if (obj instanceof Map) {
                ((Map<String, Object>) obj).put(name, value);
                return;
            }
            throw new NoSuchMethodException("property " + name + " has no setter");
        }
        try {
            setter.invoke(obj, value);
        } catch (InvocationTargetException ex) {
            throw unwrap(ex);
        }
    }

    /**
     * Converts the value to the property type first (see DataConvert.convertType).
     */
    public void setObject(Object obj, Object value) throws Exception {
        set(obj, DataConvert.convertType(type, value));
    }

    /**
     * The exception thrown by the getter or setter is returned. An Error is thrown right here. Any
     * other cause keeps the InvocationTargetException, so nothing is lost.
     */
    private static Exception unwrap(InvocationTargetException ex) {
        Throwable cause = ex.getCause();
        if (cause instanceof Exception) {
            return (Exception) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return ex;
    }

    @Override
    public <A extends Annotation> A getAnnotation(Class<A> annotationClass) {
        // Order: getter, field, setter. The first one holding the annotation wins.
        A annotation = null;
        if (getter != null) {
            annotation = getter.getAnnotation(annotationClass);
        }
        if (annotation == null && field != null) {
            annotation = field.getAnnotation(annotationClass);
        }
        if (annotation == null && setter != null) {
            annotation = setter.getAnnotation(annotationClass);
        }
        return annotation;
    }

    @Override
    public Annotation[] getAnnotations() {
        if (annotations == null) {
            List<Annotation> list = new ArrayList<>();
            // Same order as getAnnotation. An annotation on more than one of them appears more
            // than once in the array.
            for (AnnotatedElement element : new AnnotatedElement[]{getter, field, setter}) {
                if (element != null) {
                    for (Annotation annotation : element.getAnnotations()) {
                        list.add(annotation);
                    }
                }
            }
            annotations = list.toArray(new Annotation[list.size()]);
        }
        // A copy, so a caller changing the array cannot change the cached one.
        return annotations.clone();
    }

    @Override
    public Annotation[] getDeclaredAnnotations() {
        // For methods and fields, getAnnotations already gives only the declared ones, since
        // annotation inheritance applies only to classes.
        return getAnnotations();
    }
}
