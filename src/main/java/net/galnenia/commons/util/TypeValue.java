package net.galnenia.commons.util;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

/**
 * A value together with its declared (possibly generic) type.
 */
public class TypeValue {

    private final Type type;
    private final Object value;

    public TypeValue(Type type, Object value) {
        this.type = type;
        this.value = value;
    }

    /**
     * The type is taken from the value itself; a null value gets Object.
     */
    public TypeValue(Object value) {
        this(value == null ? Object.class : value.getClass(), value);
    }

    /**
     * The raw class of the declared type.
     */
    public Class<?> getType() {
        return toClass(type);
    }

    /**
     * The declared type, with its generic arguments.
     */
    public Type getGType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Reduces any reflective Type to a class: a parameterized type to its raw class, a generic
     * array to an array of its component's class, a type variable or wildcard to its first upper
     * bound, and anything else, or a missing bound, to Object.
     */
    private static Class<?> toClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            return toClass(((ParameterizedType) type).getRawType());
        } else if (type instanceof GenericArrayType) {
            Class<?> component = toClass(((GenericArrayType) type).getGenericComponentType());
            // A zero-length array is made only to get the array class, e.g. List<String>[] gives
            // List[].
            return java.lang.reflect.Array.newInstance(component, 0).getClass();
        } else if (type instanceof TypeVariable) {
            Type[] bounds = ((TypeVariable<?>) type).getBounds();
            return bounds.length == 0 ? Object.class : toClass(bounds[0]);
        } else if (type instanceof WildcardType) {
            Type[] bounds = ((WildcardType) type).getUpperBounds();
            return bounds.length == 0 ? Object.class : toClass(bounds[0]);
        }
        return Object.class;
    }
}
