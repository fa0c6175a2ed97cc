/*
 * Static reflection helpers built around a per-type property cache and a few recursive walkers.
 * Property maps come from public getters, setters and declared fields, are built once per class or
 * parameterized type and are kept in PROPERTIES; path access, bean copying and parameter binding
 * all go through them. Paths are split into segments that read and write walk on TypeValue pairs,
 * so each step has a declared type as well as a value. Binding pushes each property's type on a
 * type stack before descending and pops it after, so generic types resolve against their owners.
 */
package net.galnenia.commons.util;

import java.lang.annotation.Annotation;
import java.lang.annotation.Repeatable;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import net.galnenia.commons.annotation.Interpolation;
import net.galnenia.commons.util.bean.JavassistParameterNameProvider;
import net.galnenia.commons.util.imp.MvelEl;

/**
 * Reflection helpers: classes and generic types, annotations (also through meta-annotations),
 * bean properties, property paths ("a.b[0].c"), request-parameter binding, the expression
 * language (MVEL) and javax.script scripts.
 */
public class BeanUtils {

    /**
     * Accepts the properties that have a setter.
     */
    public static final Filter<PropertyInfo> WRITABLEPROPERTIES = new Filter<PropertyInfo>() {
        @Override
        public boolean accept(PropertyInfo property) {
            return property.isWritable();
        }
    };

    /**
     * Cache of property maps keyed by type, so a raw class and each parameterization, such as
     * Page<User> and Page<Order>, get separate maps with their own resolved property types.
     * Entries are only added, by getPropertyMap.
     */
    private static final Map<Type, Map<String, PropertyInfo>> PROPERTIES = new ConcurrentHashMap<>();

    /**
     * Copy-on-write, so binding threads can iterate the filters while another thread registers
     * one, without locking. Read only by shouldSetNullValue.
     */
    private static final List<Filter<PropertyInfo>> SHOULD_SET_NULL_VALUES = new CopyOnWriteArrayList<>();

    /**
     * Group 1 is the placeholder name, word characters only: in "key.${{region}}" it matches
     * "${{region}}" and captures "region", the attribute then looked up on the carrier annotation.
     */
    private static final Pattern INTERPOLATION = Pattern.compile("\\$\\{\\{(\\w+)\\}\\}");

    /**
     * Primitive classes by their getName, which for a primitive is the keyword itself ("int");
     * Class.forName cannot load such names, so getClassForName checks this table first.
     */
    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<>();

    static {
        for (Class<?> c : new Class<?>[]{boolean.class, byte.class, char.class, short.class, int.class,
                long.class, float.class, double.class, void.class}) {
            PRIMITIVES.put(c.getName(), c);
        }
    }

    /**
     * Turns a request parameter (a String or String[], or null when absent) into a value of the
     * given type. The type stack holds that type on top and the types of its owners below it.
     */
    public interface ExpressionValueConverter {
        /**
         * gType is the target type, oldValue the property's current value (null when it was not
         * read), value the raw parameter and s its full parameter name, such as "user.tags".
         */
        Object convertValue(Type gType, Object oldValue, Object value, Deque<Type> typeStack, String s) throws Exception;
    }

    /**
     * Converts with DataConvert: arrays and collections from all values, anything else from the
     * first one. An absent parameter keeps the old value.
     */
    public static class DefaultExpressionValueConverter implements ExpressionValueConverter {
        @Override
        public Object convertValue(Type gType, Object oldValue, Object value, Deque<Type> typeStack, String s) throws Exception {
            // Returning oldValue itself tells bindProperty to leave the property alone, because it
            // skips the setter when the result is the same object as the old value.
            if (value == null) {
                return oldValue;
            }
            Class<?> type = toClass(gType);
            // A single string is wrapped so that the array, collection and scalar branches below
            // all work on a String[].
            if (value instanceof String) {
                value = new String[]{(String) value};
            }
            // Values of any other kind are handed whole to DataConvert.convertToType with the
            // generic type.
            if (!(value instanceof String[])) {
                return DataConvert.convertToType(gType, value);
            }
            String[] values = (String[]) value;
            // byte[] and char[] are left out here, so they are converted from the first string
            // alone by the last line rather than element by element from several parameters.
            if (type.isArray() && type != byte[].class && type != char[].class) {
                return DataConvert.convertArray(type.getComponentType(), values);
            }
            if (Collection.class.isAssignableFrom(type)) {
                // When called from the binding code, the stack's top is gType itself; it is popped
                // so the element type resolves only against the owners below, then pushed back so
                // the caller's later pop stays balanced. Example: a property List<T> in
                // Page<Item>, with stack [List<T>, Page<Item>], resolves to List<Item> and element
                // Item.
                Type owner = typeStack == null || typeStack.isEmpty() ? null : typeStack.pop();
                Class<?> elementType = toClass(getCollectionElementType(typeStack == null ? gType : getRealType(gType, typeStack)));
                if (owner != null) {
                    typeStack.push(owner);
                }
                // Sized by the number of values; each string becomes one element converted to the
                // element class.
                Collection<Object> collection = CollectionUtils.createCollection(gType, values.length);
                for (String v : values) {
                    collection.add(DataConvert.convertValue(elementType, v));
                }
                return collection;
            }
            // An empty array gives null to convertValue; of several values only the first is used.
            return DataConvert.convertValue(type, values.length == 0 ? null : values[0]);
        }
    }

    // ---------------------------------------------------------------- classes

    /**
     * Loads a class by name: primitive names, "X[]" arrays, binary names and source names of
     * nested classes ("a.Outer.Inner").
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getClassForName(String name) throws ClassNotFoundException {
        name = name.trim();
        // Each trailing "[]" is handled by recursing on the rest and taking the class of an empty
        // array of the component: "int[][]" loads int, then int[], then int[][].
        if (name.endsWith("[]")) {
            Class<?> component = getClassForName(name.substring(0, name.length() - 2));
            return (Class<T>) Array.newInstance(component, 0).getClass();
        }
        Class<?> c = PRIMITIVES.get(name);
        if (c != null) {
            return (Class<T>) c;
        }
        // Tries the name as given, then turns the last remaining dot into '$' and tries again:
        // "a.Outer.Inner" is tried as is, then as "a.Outer$Inner". This finds nested classes
        // written in source form; once no dot is left after the first character, the class is
        // reported missing.
        String s = name;
        while (true) {
            c = loadClass(s);
            if (c != null) {
                return (Class<T>) c;
            }
            int index = s.lastIndexOf('.');
            if (index <= 0) {
                throw new ClassNotFoundException(name);
            }
            s = s.substring(0, index) + '$' + s.substring(index + 1);
        }
    }

    /**
     * Like getClassForName, but gives null for an unknown class.
     */
    public static <T> Class<T> getClassForName0(String name) {
        try {
            return getClassForName(name);
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }

    private static Class<?> loadClass(String name) {
        // The context loader is tried first so classes of the running application are found;
        // initialize false keeps static initializers from running just to resolve a name.
        // LinkageError is caught so that a class with unloadable dependencies counts as not found
        // and the next loader is tried.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                return Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError ex) {
                // tried below with this class's loader
            }
        }
        try {
            return Class.forName(name, false, BeanUtils.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError ex) {
            return null;
        }
    }

    /**
     * Parses a type written as toString(Type) writes it, e.g.
     * "java.util.Map<java.lang.String, java.util.List<java.lang.Integer>>[]".
     */
    public static Type getTypeForName(String name) throws ClassNotFoundException {
        // One-element array used as a cursor that the recursive parseType calls advance in place.
        int[] position = new int[1];
        Type type = parseType(name, position);
        skipSpaces(name, position);
        // Any text left after the type, such as a stray ">", makes the whole name invalid.
        if (position[0] != name.length()) {
            throw new ClassNotFoundException("invalid type: " + name);
        }
        return type;
    }

    private static Type parseType(String s, int[] position) throws ClassNotFoundException {
        skipSpaces(s, position);
        int start = position[0];
        int i = start;
        // A name runs to the next delimiter, so "java.util.List<" yields "java.util.List" and
        // leaves the cursor on "<"; an empty name means the text starts with a delimiter.
        while (i < s.length() && "<>,[] ".indexOf(s.charAt(i)) < 0) {
            i++;
        }
        if (i == start) {
            throw new ClassNotFoundException("invalid type: " + s);
        }
        String name = s.substring(start, i);
        position[0] = i;
        Type type;
        // A wildcard has Object as upper bound unless "extends " (8 characters) or "super " (6)
        // follows; "? super java.lang.Integer" gives lower bound Integer. No array suffix is read
        // after a wildcard.
        if ("?".equals(name)) {
            skipSpaces(s, position);
            Type[] upper = {Object.class};
            Type[] lower = {};
            if (s.startsWith("extends ", position[0])) {
                position[0] += 8;
                upper = new Type[]{parseType(s, position)};
            } else if (s.startsWith("super ", position[0])) {
                position[0] += 6;
                lower = new Type[]{parseType(s, position)};
            }
            return new WildcardTypeImpl(upper, lower);
        }
        // The raw class goes through getClassForName, so nested class names in source or binary
        // form work inside type arguments too.
        Class<?> raw = getClassForName(name);
        type = raw;
        skipSpaces(s, position);
        if (position[0] < s.length() && s.charAt(position[0]) == '<') {
            List<Type> arguments = new ArrayList<>();
            // Each pass steps over the '<' or ',' in front of an argument; the loop ends at any
            // other character, which must then be '>'.
            do {
                position[0]++;
                arguments.add(parseType(s, position));
                skipSpaces(s, position);
            } while (position[0] < s.length() && s.charAt(position[0]) == ',');
            if (position[0] >= s.length() || s.charAt(position[0]) != '>') {
                throw new ClassNotFoundException("invalid type: " + s);
            }
            position[0]++;
            // The owner is the declaring class, null for a top-level class.
            type = new ParameterizedTypeImpl(raw, arguments.toArray(new Type[arguments.size()]), raw.getDeclaringClass());
        }
        // Each "[]" suffix wraps the type once more: "java.util.List<java.lang.String>[]" gives a
        // GenericArrayTypeImpl, while "int[]" gives the real array class.
        while (true) {
            skipSpaces(s, position);
            if (!s.startsWith("[]", position[0])) {
                return type;
            }
            position[0] += 2;
            type = getArrayType(type);
        }
    }

    private static void skipSpaces(String s, int[] position) {
        while (position[0] < s.length() && s.charAt(position[0]) == ' ') {
            position[0]++;
        }
    }

    /**
     * The name as Java source writes it: "int[]", "a.Outer.Inner".
     */
    public static String getClassName(Class<?> c) {
        if (c.isArray()) {
            return getClassName(c.getComponentType()) + "[]";
        }
        // Anonymous and local classes have no canonical name and fall back to their binary name.
        String name = c.getCanonicalName();
        return name == null ? c.getName() : name;
    }

    /**
     * A type as getTypeForName reads it back.
     */
    public static String toString(Type type) {
        // Type.getTypeName defaults to toString for the implementation classes below, whose
        // toString writes the form parseType reads; a nested Class gives its binary name
        // "a.Outer$Inner", which getClassForName loads on the first try.
        return type.getTypeName();
    }

    public static String toString(Method method) {
        // Gives for example "a.Dao.find(java.lang.String,int)": the binary class name and the
        // generic parameter types, without spaces.
        StringBuilder buffer = new StringBuilder(method.getDeclaringClass().getName())
                .append('.').append(method.getName()).append('(');
        Type[] types = method.getGenericParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                buffer.append(',');
            }
            buffer.append(types[i].getTypeName());
        }
        return buffer.append(')').toString();
    }

    /**
     * The raw class of a type; a type variable or wildcard gives its first upper bound.
     */
    @SuppressWarnings("rawtypes")
    public static Class toClass(Type type) {
        // null is returned as null; Type implementations other than those handled give Object.
        if (type == null || type instanceof Class) {
            return (Class) type;
        } else if (type instanceof ParameterizedType) {
            return toClass(((ParameterizedType) type).getRawType());
        } else if (type instanceof GenericArrayType) {
            Class<?> component = toClass(((GenericArrayType) type).getGenericComponentType());
            return Array.newInstance(component, 0).getClass();
        } else if (type instanceof TypeVariable) {
            // A variable declared <T extends Number> gives Number; an unbounded one has Object as
            // its bound.
            return toClass(((TypeVariable<?>) type).getBounds()[0]);
        } else if (type instanceof WildcardType) {
            return toClass(((WildcardType) type).getUpperBounds()[0]);
        }
        return Object.class;
    }

    /**
     * The class a generated proxy class (a ProxyClass) stands for; other classes give themselves.
     */
    public static Class<?> getRealClass(Class<?> c) {
        // Climbs while the class implements ProxyClass, stopping at the first superclass that does
        // not; interfaces are returned unchanged.
        while (c != null && !c.isInterface() && ProxyClass.class.isAssignableFrom(c)) {
            c = c.getSuperclass();
        }
        return c;
    }

    public static boolean isRealClass(Class<?> c) {
        // True for any class that is not a ProxyClass subclass, and for interfaces.
        return getRealClass(c) == c;
    }

    // ---------------------------------------------------------------- generic types

    /**
     * Replaces the type variables in type that are bound by the context type (a class or a
     * parameterized type) or by its supertypes.
     */
    public static Type getRealType(Type type, Type context) {
        // A Class has nothing to substitute, so it is returned at once without collecting
        // bindings.
        if (type == null || context == null || type instanceof Class) {
            return type;
        }
        // Bindings are collected from the context and every supertype it reaches, then substituted
        // into type.
        return resolve(type, getTypeVariables(context), 0);
    }

    /**
     * Resolves against each type of the stack in turn, the nearest (first) owner first.
     */
    public static Type getRealType(Type type, Collection<? extends Type> contexts) {
        // A Deque iterates from its top, so the nearest owner resolves first; once a step yields a
        // Class nothing is left to resolve and the loop ends.
        if (contexts != null) {
            for (Type context : contexts) {
                if (type instanceof Class) {
                    break;
                }
                type = getRealType(type, context);
            }
        }
        return type;
    }

    /**
     * The type bound to the type parameter named variable of declaringClass, as seen from
     * type; the type variable itself when type leaves it open, null when type is not a subtype
     * of declaringClass.
     */
    public static Type getRealType(Class<?> declaringClass, String variable, Type type) throws UtilException {
        return realType(declaringClass, variable, type);
    }

    private static Type realType(Class<?> declaringClass, String variable, Type type) {
        // toClass also covers parameterized and array types here; a type that is not a subtype of
        // declaringClass gives null.
        if (type == null || !declaringClass.isAssignableFrom(toClass(type))) {
            return null;
        }
        for (TypeVariable<?> typeVariable : declaringClass.getTypeParameters()) {
            if (typeVariable.getName().equals(variable)) {
                // Resolves the class's own variable through the bindings gathered from type and
                // its supertypes. Example: Collection's E seen from ArrayList<String>: ArrayList's
                // E is String, AbstractList's E is bound to ArrayList's E and so String, and so on
                // up to Collection's E.
                return resolve(typeVariable, getTypeVariables(type), 0);
            }
        }
        return null;
    }

    private static Map<TypeVariable<?>, Type> getTypeVariables(Type type) {
        Map<TypeVariable<?>, Type> map = new HashMap<>();
        collectTypeVariables(type, map);
        return map;
    }

    private static void collectTypeVariables(Type type, Map<TypeVariable<?>, Type> map) {
        Class<?> c = toClass(type);
        // Stops at Object and for a null type.
        if (c == null || c == Object.class) {
            return;
        }
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            TypeVariable<?>[] variables = c.getTypeParameters();
            // Bounded by both lengths, so a raw supertype without arguments or a short argument
            // list adds nothing instead of failing.
            for (int i = 0; i < variables.length && i < arguments.length; i++) {
                // The first binding for a variable wins, so one reached again through another
                // supertype path keeps the value found first; each argument is resolved with the
                // bindings so far, which chains a subclass's variables into its supertypes' ones.
                if (!map.containsKey(variables[i])) {
                    map.put(variables[i], resolve(arguments[i], map, 0));
                }
            }
        }
        // Interfaces have no superclass, so for them only their superinterfaces are walked.
        if (c.getGenericSuperclass() != null) {
            collectTypeVariables(c.getGenericSuperclass(), map);
        }
        for (Type i : c.getGenericInterfaces()) {
            collectTypeVariables(i, map);
        }
    }

    private static Type resolve(Type type, Map<TypeVariable<?>, Type> map, int depth) {
        // Depth cap for chains of variables bound to each other, such as T bound to U and U back
        // to T; past 32 steps the type is returned unresolved.
        if (depth > 32) {
            return type;
        }
        if (type instanceof TypeVariable) {
            Type value = map.get(type);
            // An unbound variable, or one bound to itself, stays as it is.
            return value == null || value.equals(type) ? type : resolve(value, map, depth + 1);
        } else if (type instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) type;
            Type[] arguments = p.getActualTypeArguments();
            Type[] resolved = new Type[arguments.length];
            boolean changed = false;
            for (int i = 0; i < arguments.length; i++) {
                resolved[i] = resolve(arguments[i], map, depth + 1);
                // Compared by identity: resolve returns the same object when nothing changed, so
                // an unchanged type is returned without building a new one.
                changed |= resolved[i] != arguments[i];
            }
            return changed ? new ParameterizedTypeImpl((Class<?>) p.getRawType(), resolved, p.getOwnerType()) : type;
        } else if (type instanceof GenericArrayType) {
            Type component = ((GenericArrayType) type).getGenericComponentType();
            Type resolved = resolve(component, map, depth + 1);
            return resolved == component ? type : getArrayType(resolved);
        } else if (type instanceof WildcardType) {
            WildcardType w = (WildcardType) type;
            Type[] upper = w.getUpperBounds();
            Type[] lower = w.getLowerBounds();
            Type[] resolvedUpper = new Type[upper.length];
            Type[] resolvedLower = new Type[lower.length];
            boolean changed = false;
            for (int i = 0; i < upper.length; i++) {
                resolvedUpper[i] = resolve(upper[i], map, depth + 1);
                changed |= resolvedUpper[i] != upper[i];
            }
            for (int i = 0; i < lower.length; i++) {
                resolvedLower[i] = resolve(lower[i], map, depth + 1);
                changed |= resolvedLower[i] != lower[i];
            }
            return changed ? new WildcardTypeImpl(resolvedUpper, resolvedLower) : type;
        }
        return type;
    }

    /**
     * The element type of a collection (or iterable) type; Object when it is not known.
     */
    public static Type getCollectionElementType(Type type) {
        Class<?> c = toClass(type);
        // Collections are asked for Collection's E, anything else for Iterable's T; a type that is
        // neither gives null and so Object. Example: a raw ArrayList leaves E as a variable, whose
        // bound Object is returned.
        Type element = Collection.class.isAssignableFrom(c) ? realType(Collection.class, "E", type)
                : realType(Iterable.class, "T", type);
        return upperBound(element);
    }

    public static Type getMapValueType(Type type) {
        // Map's V: Map<String, List<Integer>> gives List<Integer>; a type that is not a map gives
        // Object.
        return upperBound(realType(Map.class, "V", type));
    }

    private static Type upperBound(Type type) {
        // Follows bounds until a concrete type is left: "? extends T" with T extends Number gives
        // Number.
        while (type instanceof TypeVariable || type instanceof WildcardType) {
            type = type instanceof TypeVariable ? ((TypeVariable<?>) type).getBounds()[0]
                    : ((WildcardType) type).getUpperBounds()[0];
        }
        return type == null ? Object.class : type;
    }

    /**
     * The component type of an array type, null for other types.
     */
    public static Type getArrayElementType(Type type) {
        if (type instanceof Class) {
            // Class.getComponentType is null for a class that is not an array.
            return ((Class<?>) type).getComponentType();
        }
        if (type instanceof GenericArrayType) {
            return ((GenericArrayType) type).getGenericComponentType();
        }
        return null;
    }

    public static boolean isArray(Type type) {
        // && binds tighter than ||: any GenericArrayType, or a Class that is an array.
        return type instanceof GenericArrayType || type instanceof Class && ((Class<?>) type).isArray();
    }

    public static Class<?> getArrayType(Class<?> elementType) {
        // Gets the array class through an empty instance of the element type, so String gives
        // String[].
        return Array.newInstance(elementType, 0).getClass();
    }

    public static Type getArrayType(Type elementType) {
        if (elementType instanceof Class) {
            return getArrayType((Class<?>) elementType);
        }
        // A component that is not a Class, such as List<String> or T, has no array class, so a
        // GenericArrayTypeImpl stands for the array.
        return new GenericArrayTypeImpl(elementType);
    }

    public static Type getListType(Class<?> elementType) {
        return new ParameterizedTypeImpl(List.class, new Type[]{elementType}, null);
    }

    public static Type getMapType(Class<?> keyType, Class<?> valueType) {
        return new ParameterizedTypeImpl(Map.class, new Type[]{keyType, valueType}, null);
    }

    /**
     * Built by parseType, resolve, getListType and getMapType. equals accepts any
     * ParameterizedType, so a built type can compare equal to one obtained by reflection.
     */
    private static class ParameterizedTypeImpl implements ParameterizedType {
        private final Class<?> raw;
        private final Type[] arguments;
        private final Type owner;

        ParameterizedTypeImpl(Class<?> raw, Type[] arguments, Type owner) {
            this.raw = raw;
            this.arguments = arguments;
            this.owner = owner;
        }

        @Override
        public Type[] getActualTypeArguments() {
            // Returns a copy, so callers cannot change the stored arguments.
            return arguments.clone();
        }

        @Override
        public Type getRawType() {
            return raw;
        }

        @Override
        public Type getOwnerType() {
            return owner;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ParameterizedType)) {
                return false;
            }
            ParameterizedType p = (ParameterizedType) o;
            return raw.equals(p.getRawType()) && Objects.equals(owner, p.getOwnerType())
                    && Arrays.equals(arguments, p.getActualTypeArguments());
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(arguments) ^ Objects.hashCode(owner) ^ raw.hashCode();
        }

        @Override
        public String toString() {
            // Writes for example "java.util.Map<java.lang.String,
            // java.util.List<java.lang.Integer>>", the form parseType reads back; the owner type
            // is not written.
            StringBuilder buffer = new StringBuilder(raw.getName()).append('<');
            for (int i = 0; i < arguments.length; i++) {
                if (i > 0) {
                    buffer.append(", ");
                }
                buffer.append(arguments[i].getTypeName());
            }
            return buffer.append('>').toString();
        }
    }

    private static class GenericArrayTypeImpl implements GenericArrayType {
        private final Type component;

        GenericArrayTypeImpl(Type component) {
            this.component = component;
        }

        @Override
        public Type getGenericComponentType() {
            return component;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof GenericArrayType && component.equals(((GenericArrayType) o).getGenericComponentType());
        }

        @Override
        public int hashCode() {
            return component.hashCode();
        }

        @Override
        public String toString() {
            // Gives for example "java.util.List<java.lang.String>[]".
            return component.getTypeName() + "[]";
        }
    }

    /**
     * Built by parseType for "?" and by resolve when a bound changes.
     */
    private static class WildcardTypeImpl implements WildcardType {
        private final Type[] upper;
        private final Type[] lower;

        WildcardTypeImpl(Type[] upper, Type[] lower) {
            this.upper = upper;
            this.lower = lower;
        }

        @Override
        public Type[] getUpperBounds() {
            return upper.clone();
        }

        @Override
        public Type[] getLowerBounds() {
            return lower.clone();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof WildcardType && Arrays.equals(upper, ((WildcardType) o).getUpperBounds())
                    && Arrays.equals(lower, ((WildcardType) o).getLowerBounds());
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(upper) ^ Arrays.hashCode(lower);
        }

        @Override
        public String toString() {
            // Only the first bound is written; "?" stands for no upper bound or an upper bound of
            // Object.
            if (lower.length > 0) {
                return "? super " + lower[0].getTypeName();
            }
            return upper.length == 0 || upper[0] == Object.class ? "?" : "? extends " + upper[0].getTypeName();
        }
    }

    // ---------------------------------------------------------------- annotations

    /**
     * The annotation of the type on the element, or else the first one found among the
     * meta-annotations of its annotations (depth first). A meta-annotation read through an
     * annotation type marked with Interpolation has its "${{name}}" placeholders filled with
     * that annotation's attribute values.
     */
    public static <A extends Annotation> A getAnnotation(Class<A> type, AnnotatedElement element) {
        if (element == null) {
            return null;
        }
        // An annotation present on the element itself always wins over meta-annotations.
        A annotation = element.getAnnotation(type);
        if (annotation != null) {
            return annotation;
        }
        return getAnnotation(type, element.getAnnotations());
    }

    /**
     * The same search among the given annotations, e.g. those of a parameter.
     */
    public static <A extends Annotation> A getAnnotation(Class<A> type, Annotation[] annotations) {
        // All annotations are checked directly before any meta search, so a direct match on the
        // last annotation beats a meta match through the first; each top-level annotation starts
        // with a fresh path set.
        for (Annotation annotation : annotations) {
            if (type.isInstance(annotation)) {
                return type.cast(annotation);
            }
        }
        for (Annotation annotation : annotations) {
            A found = getMetaAnnotation(type, annotation, new HashSet<Class<?>>());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <A extends Annotation> A getMetaAnnotation(Class<A> type, Annotation carrier, Set<Class<?>> path) {
        Class<? extends Annotation> carrierType = carrier.annotationType();
        // java.* annotation types such as Retention are not searched. path holds the annotation
        // types on the current chain, so a type already on it is not entered again and cycles end.
        if (carrierType.getName().startsWith("java.") || !path.add(carrierType)) {
            return null;
        }
        try {
            for (Annotation meta : carrierType.getAnnotations()) {
                if (type.isInstance(meta)) {
                    // The match comes back with the carrier's placeholders filled when the carrier
                    // type is marked with Interpolation.
                    return type.cast(interpolate(meta, carrier));
                }
            }
            for (Annotation meta : carrierType.getAnnotations()) {
                // The meta-annotation is interpolated before descending; the proxy then serves as
                // the carrier one level down, so filled values carry through several levels.
                A found = getMetaAnnotation(type, interpolate(meta, carrier), path);
                if (found != null) {
                    return found;
                }
            }
            return null;
        } finally {
            // Removed on the way back, so the same type may be searched again on another branch;
            // path guards only the current chain against cycles.
            path.remove(carrierType);
        }
    }

    /**
     * Only the annotation present on the element itself.
     */
    public static <A extends Annotation> A getAnnotation0(Class<A> type, AnnotatedElement element) {
        return element == null ? null : element.getAnnotation(type);
    }

    /**
     * Searches the class, then its superclasses, then its interfaces.
     */
    public static <A extends Annotation> A getClassAnnotation(Class<A> type, Class<?> c) {
        if (c == null) {
            return null;
        }
        // Uses the meta-annotation search on each class. The superclass call checks the whole
        // superclass chain and its interfaces before this class's own interfaces are tried.
        A annotation = getAnnotation(type, c);
        if (annotation == null) {
            annotation = getClassAnnotation(type, c.getSuperclass());
        }
        for (int i = 0; annotation == null && i < c.getInterfaces().length; i++) {
            annotation = getClassAnnotation(type, c.getInterfaces()[i]);
        }
        return annotation;
    }

    /**
     * All annotations of the given types found on the sources (annotated elements, or
     * annotations taken as they are), including repeated ones and those reached through
     * meta-annotations, in the order found.
     */
    public static List<Annotation> getAnnotations(Class<? extends Annotation>[] types, Object... sources) {
        List<Annotation> result = new ArrayList<>();
        for (Object source : sources) {
            if (source instanceof Annotation) {
                // Other objects among the sources are skipped.
                collectAnnotations(types, (Annotation) source, result, new HashSet<Class<?>>());
            } else if (source instanceof AnnotatedElement) {
                for (Annotation annotation : ((AnnotatedElement) source).getAnnotations()) {
                    collectAnnotations(types, annotation, result, new HashSet<Class<?>>());
                }
            }
        }
        return result;
    }

    private static void collectAnnotations(Class<? extends Annotation>[] types, Annotation annotation,
            List<Annotation> result, Set<Class<?>> path) {
        // A match is added and not searched further, so meta-annotations of a matching annotation
        // are not collected.
        for (Class<? extends Annotation> type : types) {
            if (type.isInstance(annotation)) {
                result.add(annotation);
                return;
            }
        }
        Class<? extends Annotation> annotationType = annotation.annotationType();
        if (annotationType.getName().startsWith("java.") || !path.add(annotationType)) {
            return;
        }
        // A container of a Repeatable annotation is opened and its elements are searched instead
        // of its meta-annotations; they share path with the container.
        Annotation[] repeated = getRepeatedAnnotations(annotation);
        if (repeated != null) {
            for (Annotation a : repeated) {
                collectAnnotations(types, a, result, path);
            }
        } else {
            for (Annotation meta : annotationType.getAnnotations()) {
                collectAnnotations(types, interpolate(meta, annotation), result, path);
            }
        }
        path.remove(annotationType);
    }

    /**
     * The annotations held by a container of a Repeatable annotation, null for other
     * annotations.
     */
    private static Annotation[] getRepeatedAnnotations(Annotation annotation) {
        try {
            // An annotation without a value attribute gives NoSuchMethodException, caught below as
            // "not a container".
            Method value = annotation.annotationType().getDeclaredMethod("value");
            Class<?> component = value.getReturnType().getComponentType();
            if (component != null && component.isAnnotation()) {
                Repeatable repeatable = component.getAnnotation(Repeatable.class);
                // The element type's Repeatable must name this annotation type, so an ordinary
                // annotation whose value is an annotation array is not opened.
                if (repeatable != null && repeatable.value() == annotation.annotationType()) {
                    // setAccessible allows reading non-public annotation types.
                    value.setAccessible(true);
                    return (Annotation[]) value.invoke(annotation);
                }
            }
        } catch (NoSuchMethodException ex) {
            // not a container
        } catch (ReflectiveOperationException | RuntimeException ex) {
            ExceptionUtils.wrapException(ex);
        }
        return null;
    }

    private static Annotation interpolate(final Annotation meta, final Annotation carrier) {
        // Without the Interpolation marker on the carrier type, the meta-annotation is used as it
        // is.
        if (!carrier.annotationType().isAnnotationPresent(Interpolation.class)) {
            return meta;
        }
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                Object value;
                try {
                    // Every call, including annotationType and equals, goes to the real
                    // meta-annotation; only calls without arguments that return String or String[]
                    // get their placeholders filled.
                    value = method.invoke(meta, args);
                } catch (InvocationTargetException ex) {
                    // The attribute's own exception is thrown rather than the reflection wrapper.
                    throw ex.getCause();
                }
                if (args == null || args.length == 0) {
                    if (value instanceof String) {
                        return interpolate((String) value, carrier);
                    }
                    if (value instanceof String[]) {
                        // The placeholders are filled in a copy of the array.
                        String[] values = ((String[]) value).clone();
                        for (int i = 0; i < values.length; i++) {
                            values[i] = interpolate(values[i], carrier);
                        }
                        return values;
                    }
                }
                return value;
            }
        };
        // The proxy implements the meta-annotation's type and is created with that type's class
        // loader, so the interface is visible to it.
        return (Annotation) Proxy.newProxyInstance(meta.annotationType().getClassLoader(),
                new Class<?>[]{meta.annotationType()}, handler);
    }

    private static String interpolate(String s, Annotation carrier) throws Exception {
        Matcher matcher = INTERPOLATION.matcher(s);
        // A string without placeholders is returned unchanged, without building a buffer.
        if (!matcher.find()) {
            return s;
        }
        StringBuffer buffer = new StringBuffer();
        do {
            // The placeholder text itself is the default, so it stays when the name is not a
            // public attribute of the carrier. Example: with attribute region "users",
            // "key.${{region}}.${{x}}" becomes "key.users.${{x}}".
            String replacement = matcher.group();
            try {
                Method attribute = carrier.annotationType().getMethod(matcher.group(1));
                attribute.setAccessible(true);
                // String.valueOf turns non-string attributes to text, so an int 5 becomes "5".
                replacement = String.valueOf(attribute.invoke(carrier));
            } catch (NoSuchMethodException ex) {
                // not an attribute: the placeholder stays
            }
            // quoteReplacement makes '$' and '\' in the value literal instead of group references.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        } while (matcher.find());
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    // ---------------------------------------------------------------- properties

    /**
     * The property of the type (a class or a parameterized type, whose arguments resolve the
     * property types).
     *
     * @throws NoSuchMethodException when the type has no getter or setter for the name
     */
    public static PropertyInfo getProperty(Type type, String name) throws NoSuchMethodException {
        PropertyInfo property = getPropertyMap(type).get(name);
        // Map classes also have bean properties, such as "empty" from isEmpty, and those names
        // resolve to the property first; any other name becomes a property of the map's value
        // type.
        if (property == null && Map.class.isAssignableFrom(toClass(type))) {
            // A key of a map stands for a property of the map's value type.
            return new PropertyInfo(name, getMapValueType(type));
        }
        if (property == null) {
            throw new NoSuchMethodException("no property " + name + " in " + toString(type));
        }
        return property;
    }

    /**
     * The properties of the type that the filter accepts (all when it is null), in the order of
     * their fields (superclass fields first), then by name.
     */
    public static List<PropertyInfo> getProperties(Type type, Filter<PropertyInfo> filter) throws Exception {
        List<PropertyInfo> properties = new ArrayList<>();
        // Returned in the map's order, field order first as createPropertyMap arranges it.
        for (PropertyInfo property : getPropertyMap(type).values()) {
            if (filter == null || filter.accept(property)) {
                properties.add(property);
            }
        }
        return properties;
    }

    /**
     * The properties of the bean's real class.
     */
    public static List<PropertyInfo> getProperties(Object bean, Filter<PropertyInfo> filter) throws Exception {
        // getRealClass makes a generated proxy report the properties of the class it stands for.
        return getProperties((Type) getRealClass(bean.getClass()), filter);
    }

    private static Map<String, PropertyInfo> getPropertyMap(Type type) {
        // Built outside any lock: threads meeting an uncached type at the same time may each build
        // a map, and the last put is kept.
        Map<String, PropertyInfo> map = PROPERTIES.get(type);
        if (map == null) {
            map = createPropertyMap(type);
            PROPERTIES.put(type, map);
        }
        return map;
    }

    private static Map<String, PropertyInfo> createPropertyMap(Type type) {
        Class<?> c = toClass(type);
        Map<String, Method> getters = new HashMap<>();
        Map<String, List<Method>> setters = new HashMap<>();
        // getMethods gives public methods including inherited ones; static methods, bridge methods
        // and Object's methods (getClass) are skipped.
        for (Method method : c.getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) || method.isBridge() || method.getDeclaringClass() == Object.class) {
                continue;
            }
            String name = method.getName();
            int n = method.getParameterTypes().length;
            Class<?> returnType = method.getReturnType();
            // The prefix must be followed by at least one character, so a method named just "get"
            // is no getter; void methods are not getters.
            if (n == 0 && name.length() > 3 && name.startsWith("get") && returnType != void.class) {
                getters.put(decapitalize(name.substring(3)), method);
            } else if (n == 0 && name.length() > 2 && name.startsWith("is")
                    && (returnType == boolean.class || returnType == Boolean.class)) {
                String property = decapitalize(name.substring(2));
                if (!getters.containsKey(property)) {
                    getters.put(property, method);
                }
            } else if (n == 1 && name.length() > 3 && name.startsWith("set")) {
                // Setters are kept as lists because overloads such as setValue(String) and
                // setValue(int) may share one property.
                setters.computeIfAbsent(decapitalize(name.substring(3)), k -> new ArrayList<>()).add(method);
            }
        }

        List<String> order = new ArrayList<>();
        Map<String, Field> fields = new HashMap<>();
        List<Class<?>> classes = new LinkedList<>();
        // Classes run from the topmost superclass below Object down to c, so superclass fields
        // come first.
        for (Class<?> s = c; s != null && s != Object.class; s = s.getSuperclass()) {
            classes.add(0, s);
        }
        for (Class<?> s : classes) {
            for (Field field : s.getDeclaredFields()) {
                // A field name seen in a superclass is kept and a subclass field of the same name
                // is ignored; static fields are not properties.
                if (!Modifier.isStatic(field.getModifiers()) && !fields.containsKey(field.getName())) {
                    fields.put(field.getName(), field);
                    order.add(field.getName());
                }
            }
        }
        // TreeSet sorts the names that have no field alphabetically.
        Set<String> names = new TreeSet<>(getters.keySet());
        names.addAll(setters.keySet());
        List<String> sorted = new ArrayList<>();
        // Names with fields come first in field order, then the rest sorted: fields id and name
        // with getters getName, getId and getFullName give id, name, fullName.
        for (String name : order) {
            if (names.remove(name)) {
                sorted.add(name);
            }
        }
        sorted.addAll(names);

        Map<String, PropertyInfo> map = new LinkedHashMap<>();
        for (String name : sorted) {
            Method getter = getters.get(name);
            Method setter = null;
            List<Method> candidates = setters.get(name);
            if (candidates != null) {
                // The setter must take exactly the getter's return type, or without a getter the
                // field's type; with neither, wanted is null and the first setter is taken.
                Class<?> wanted = getter != null ? getter.getReturnType()
                        : fields.containsKey(name) ? fields.get(name).getType() : null;
                for (Method candidate : candidates) {
                    if (wanted == null || candidate.getParameterTypes()[0] == wanted) {
                        setter = candidate;
                        break;
                    }
                }
                // Without a getter, a setter is taken even if none matches the field's type; with
                // a getter and no matching setter, the property stays without a setter.
                if (setter == null && getter == null) {
                    setter = candidates.get(0);
                }
            }
            if (getter == null && setter == null) {
                continue;
            }
            // The property type comes from the getter, else from the setter parameter, resolved
            // against the owner type: getItems returning List<T> in Page<Item> gives List<Item>.
            Type gType = getter != null ? getter.getGenericReturnType() : setter.getGenericParameterTypes()[0];
            map.put(name, new PropertyInfo(name, getRealType(gType, type), c,
                    accessible(getter), accessible(setter), fields.get(name)));
        }
        return map;
    }

    /**
     * Prefers the same method declared by a public type, so that public methods of non-public
     * classes (e.g. JDK map entries) can be invoked.
     */
    private static Method accessible(Method method) {
        // Methods of public classes are returned as they are.
        if (method == null || Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
            return method;
        }
        // For example, getKey of a non-public Map.Entry implementation is found declared on the
        // public Map.Entry interface and invoked through it.
        Method m = findPublicMethod(method.getDeclaringClass(), method);
        if (m != null) {
            return m;
        }
        try {
            // A RuntimeException from setAccessible, such as a module refusing access, is ignored
            // and the method is returned as found.
            method.setAccessible(true);
        } catch (RuntimeException ex) {
            // left as it is
        }
        return method;
    }

    private static Method findPublicMethod(Class<?> c, Method method) {
        if (c == null) {
            return null;
        }
        // The first public class or interface on a branch decides: getMethod finds the method
        // there, inherited ones included, or the branch gives null without looking further up.
        if (Modifier.isPublic(c.getModifiers())) {
            try {
                return c.getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException ex) {
                return null;
            }
        }
        // Interfaces are searched before the superclass.
        for (Class<?> i : c.getInterfaces()) {
            Method m = findPublicMethod(i, method);
            if (m != null) {
                return m;
            }
        }
        return findPublicMethod(c.getSuperclass(), method);
    }

    private static String decapitalize(String s) {
        // Only the first character is lowered: "Name" gives "name", "URL" gives "uRL". Callers
        // pass non-empty strings, since each first checks that the name is longer than its prefix.
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static String capitalize(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * The public getter ("getX", or "isX" for a boolean) of the property.
     */
    public static Method getGetter(Class<?> c, String name) throws NoSuchMethodException {
        String suffix = capitalize(name);
        // "get" is tried first; when "is" is missing too its NoSuchMethodException propagates, and
        // an "is" method of another type rethrows the failure for "get".
        try {
            return c.getMethod("get" + suffix);
        } catch (NoSuchMethodException ex) {
            Method method = c.getMethod("is" + suffix);
            if (method.getReturnType() != boolean.class && method.getReturnType() != Boolean.class) {
                throw ex;
            }
            return method;
        }
    }

    /**
     * The public setter taking the getter's type, or null.
     */
    public static Method getSetter(Method getter, Class<?> c) {
        String name = getter.getName();
        // "is" is stripped for isX getters, and three characters for any other name.
        String suffix = name.substring(name.startsWith("is") ? 2 : 3);
        try {
            // Only a setter taking exactly the getter's return type counts.
            return c.getMethod("set" + suffix, getter.getReturnType());
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }

    public static String getGetterName(String property, boolean isBoolean) {
        return (isBoolean ? "is" : "get") + capitalize(property);
    }

    public static String getSetterName(String property) {
        return "set" + capitalize(property);
    }

    /**
     * A field declared by the class or a superclass, made accessible.
     */
    public static Field getField(Class<?> c, String name) throws NoSuchFieldException {
        // Walks up to Object and returns the most derived declaration, while createPropertyMap
        // keeps the superclass field instead. Fields of interfaces are not searched.
        for (Class<?> s = c; s != null; s = s.getSuperclass()) {
            try {
                Field field = s.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
                // try the superclass
            }
        }
        throw new NoSuchFieldException(name + " in " + c.getName());
    }

    /**
     * The property a member stands for: a field's name, or the name of a getter or setter
     * without its prefix.
     */
    public static String getPropertyName(Member member) {
        String name = member.getName();
        if (member instanceof Method) {
            // A bare "get", "set" or "is" keeps its name.
            if ((name.startsWith("get") || name.startsWith("set")) && name.length() > 3) {
                return decapitalize(name.substring(3));
            }
            if (name.startsWith("is") && name.length() > 2) {
                return decapitalize(name.substring(2));
            }
        }
        return name;
    }

    /**
     * The parameter names from the class file (compiled with -parameters, or else its local
     * variable table); null when they are not known.
     */
    public static String[] getParameterNames(Executable executable) throws Exception {
        Parameter[] parameters = executable.getParameters();
        String[] names = new String[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            // One parameter without a name hands the whole lookup to the class-file reader,
            // dropping the names gathered so far.
            if (!parameters[i].isNamePresent()) {
                return JavassistParameterNameProvider.INSTANCE.getParameterNames(executable);
            }
            names[i] = parameters[i].getName();
        }
        return names;
    }

    // ---------------------------------------------------------------- values

    /**
     * Reads a property path such as "a.b[0].c".
     */
    public static Object getValue(Object obj, String property) throws Exception {
        // Reads with callValue on and strict checking of the first name.
        TypeValue typeValue = getExpressionTypeValue(property, obj, true);
        return typeValue == null ? null : typeValue.getValue();
    }

    /**
     * Writes a property path, converting the value to the property type.
     */
    public static void setValue(Object obj, String property, Object value) throws Exception {
        setExpressionValue(property, obj, value);
    }

    /**
     * A new object of the type filled from the source (a map, an annotation or a bean); a value
     * of a basic type is converted instead.
     */
    public static <T> T copyBean(Object source, Type type) throws Exception {
        return copyBean(source, type, null);
    }

    /**
     * Like copyBean(source, type), copying only the target properties the filter accepts.
     */
    @SuppressWarnings("unchecked")
    public static <T> T copyBean(Object source, Type type, Filter<PropertyInfo> filter) throws Exception {
        // null copies to null, and a basic target type is converted directly rather than filled
        // property by property.
        if (source == null) {
            return null;
        }
        Class<?> c = toClass(type);
        if (DataConvert.isBaseType(c)) {
            return (T) DataConvert.convertType(c, source);
        }
        Object target = newInstance(type);
        copyProperties(source, target, filter);
        return (T) target;
    }

    /**
     * Copies the source's values (map entries, annotation attributes or bean properties) into
     * the target's properties of the same names; names the target lacks are skipped.
     */
    public static void copyProperties(Object source, Object target) throws Exception {
        copyProperties(source, target, null);
    }

    @SuppressWarnings("unchecked")
    private static void copyProperties(Object source, Object target, Filter<PropertyInfo> filter) throws Exception {
        // Insertion order follows the source, so properties are set in that order.
        Map<String, Object> values = new LinkedHashMap<>();
        if (source instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) source).entrySet()) {
                values.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (source instanceof Annotation) {
            // An annotation type's declared methods are its attributes; setAccessible allows
            // non-public annotation types.
            for (Method method : ((Annotation) source).annotationType().getDeclaredMethods()) {
                method.setAccessible(true);
                values.put(method.getName(), method.invoke(source));
            }
        } else {
            for (PropertyInfo property : getProperties(source, null)) {
                // Properties without a getter cannot be read and are skipped.
                if (property.getGetter() != null) {
                    values.put(property.getName(), property.get(source));
                }
            }
        }
        // A map target takes all values as they are, without filter or conversion.
        if (target instanceof Map) {
            ((Map<String, Object>) target).putAll(values);
            return;
        }
        Map<String, PropertyInfo> properties = getPropertyMap(getRealClass(target.getClass()));
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            PropertyInfo property = properties.get(entry.getKey());
            // Names the target lacks, properties that are not writable and those the filter
            // rejects are skipped.
            if (property == null || !property.isWritable() || filter != null && !filter.accept(property)) {
                continue;
            }
            Object value = entry.getValue();
            Class<?> type = property.getType();
            // A value not of the property's class, for a bean property that is not basic, an array
            // or a collection, is copied into a new object of the property's generic type: a map
            // {"city": "X"} for an Address property becomes a new Address with city "X".
            if (value != null && !type.isInstance(value) && !DataConvert.isBaseType(type)
                    && !type.isArray() && !Collection.class.isAssignableFrom(type)) {
                value = copyBean(value, property.getGType());
            }
            property.setObject(target, value);
        }
    }

    /**
     * A copy of the bean as a new object of the class; used by generated proxies for clone().
     */
    public static Object cloneBean(Object bean, Class<?> c) {
        try {
            return copyBean(bean, c);
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
            return null;
        }
    }

    /**
     * Calls the method; parameters the arguments leave out (all when args is null) are taken from
     * the bean provider by their types, resolved against the given type.
     */
    public static Object invoke(Method method, Object obj, Type type, BeanProvider beanProvider, Object... args) throws Exception {
        // Arguments fill parameters by position; the rest come from the provider by their type
        // resolved against type, so parameter Dao<T> of a method of Repo<T>, called with
        // Repo<User>, asks for Dao<User>. Without a provider they stay null.
        Type[] parameterTypes = method.getGenericParameterTypes();
        Object[] values = new Object[parameterTypes.length];
        for (int i = 0; i < values.length; i++) {
            if (args != null && i < args.length) {
                values[i] = args[i];
            } else if (beanProvider != null) {
                values[i] = beanProvider.get(getRealType(parameterTypes[i], type));
            }
        }
        try {
            return method.invoke(obj, values);
        } catch (InvocationTargetException ex) {
            // A checked or runtime exception from the method is thrown as it is; an Error stays
            // wrapped in the InvocationTargetException.
            Throwable cause = ex.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw ex;
        }
    }

    @SuppressWarnings("unchecked")
    private static Object newInstance(Type type) throws Exception {
        Class<?> c = toClass(type);
        // Maps and collections come from CollectionUtils, for interface types too; any other class
        // needs a no-argument constructor, which may be private.
        if (Map.class.isAssignableFrom(c)) {
            return CollectionUtils.createMap(c);
        }
        if (Collection.class.isAssignableFrom(c)) {
            return CollectionUtils.createCollection(type);
        }
        Constructor<?> constructor = c.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    // ---------------------------------------------------------------- expression language

    public static MvelEl getEl() {
        return MvelEl.INSTANCE;
    }

    /**
     * Evaluates an MVEL expression; names are looked up in the variables, then as properties of
     * ctx. Errors come wrapped in a UtilException whose cause is the EL's exception (see
     * getEl().isNoSuchPropertyException and isNullPropertyException).
     */
    public static Object eval(String expression, Object ctx, Map<String, ?> variables) throws UtilException {
        try {
            return getEl().eval(expression, ctx, variables);
        } catch (Exception ex) {
            // The message joins the expression and the cause's message.
            throw new UtilException("eval " + expression + " failed: " + ex.getMessage(), ex);
        }
    }

    public static boolean getBooleanExpressionValue(String expression, Object ctx, Map<String, ?> variables) throws UtilException {
        return DataConvert.toBoolean(eval(expression, ctx, variables));
    }

    /**
     * A property path: names separated by dots, such as "a.b.c".
     */
    public static boolean isVariable(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        // The limit -1 keeps empty pieces, so "a..b" and "a." are rejected.
        for (String name : s.split("\\.", -1)) {
            if (!isSimpleVariable(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A single name (a Java identifier).
     */
    public static boolean isSimpleVariable(String s) {
        // Uses Java's identifier rules, so '$' and '_' may start a name.
        if (s == null || s.isEmpty() || !Character.isJavaIdentifierStart(s.charAt(0))) {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            if (!Character.isJavaIdentifierPart(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Registers a rule for binding: an empty parameter sets a property to null only when a rule
     * accepts the property; otherwise its old value stays.
     */
    public static void addShouldSetNullValue(Filter<PropertyInfo> filter) {
        SHOULD_SET_NULL_VALUES.add(filter);
    }

    private static boolean shouldSetNullValue(PropertyInfo property) throws Exception {
        // One accepting filter is enough to allow null.
        for (Filter<PropertyInfo> filter : SHOULD_SET_NULL_VALUES) {
            if (filter.accept(property)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The type and value of a property path ("a.b[0].c", map keys as names or in brackets) read
     * from obj (a TypeValue gives the declared type of its value). Without callValue only the
     * type is worked out and the value is null.
     *
     * @return null when obj is null
     * @throws NoSuchMethodException when a name is not a property, or not a key of a map
     */
    public static TypeValue getExpressionTypeValue(String expression, Object obj, boolean callValue) throws Exception {
        // A TypeValue passed in supplies its own declared type, such as List<Item> for a value
        // that is an ArrayList; any other object is wrapped on its own.
        TypeValue current = obj instanceof TypeValue ? (TypeValue) obj : obj == null ? null : new TypeValue(obj);
        if (current == null || current.getGType() == null) {
            return null;
        }
        // Without callValue the value is dropped, so each step works on declared types only and
        // returns null values.
        if (!callValue) {
            current = new TypeValue(current.getGType(), null);
        }
        List<Object> segments = parsePath(expression);
        for (int i = 0; i < segments.size(); i++) {
            // Strict only for the first segment: getValue(map, "a.b") fails when the map has no
            // key "a", but gives null when a is a map without "b".
            current = read(current, segments.get(i), callValue, i == 0);
        }
        return current;
    }

    /**
     * Writes value at the property path of obj; missing objects on the way are created.
     */
    public static void setExpressionValue(String expression, Object obj, Object value) throws Exception {
        List<Object> segments = parsePath(expression);
        TypeValue current = new TypeValue(obj);
        // Each segment except the last is read; a null on the way is replaced by a new object of
        // its declared type and written into its owner before descending. Example:
        // "customer.address.city" with customer null creates a customer, then its address, then
        // sets city.
        for (int i = 0; i < segments.size() - 1; i++) {
            TypeValue next = read(current, segments.get(i), true, false);
            if (next.getValue() == null) {
                next = new TypeValue(next.getGType(), newInstance(next.getGType()));
                write(current, segments.get(i), next.getValue());
            }
            current = next;
        }
        // Only the last segment receives value.
        write(current, segments.get(segments.size() - 1), value);
    }

    private static List<Object> parsePath(String expression) {
        List<Object> segments = new ArrayList<>();
        int i = 0;
        int n = expression.length();
        // Example: "a.b[0]['x y'].c" gives "a", "b", 0, {"x y"}, "c". A bracketed key is wrapped
        // in a String[] to tell it from a dotted name, and dots only separate, so "a..b" equals
        // "a.b".
        while (i < n) {
            char ch = expression.charAt(i);
            if (ch == '.') {
                i++;
            } else if (ch == '[') {
                int end = expression.indexOf(']', i);
                if (end < 0) {
                    throw new IllegalArgumentException("missing ] in " + expression);
                }
                String key = expression.substring(i + 1, end).trim();
                // A quoted key loses its first and last characters.
                if (key.length() > 1 && (key.charAt(0) == '\'' || key.charAt(0) == '"')) {
                    segments.add(new String[]{key.substring(1, key.length() - 1)});
                } else if (!key.isEmpty() && key.chars().allMatch(Character::isDigit)) {
                    // Only digits become an index; a run beyond int range makes Integer.valueOf
                    // throw NumberFormatException.
                    segments.add(Integer.valueOf(key));
                } else {
                    segments.add(new String[]{key});
                }
                i = end + 1;
            } else {
                int end = i;
                while (end < n && expression.charAt(end) != '.' && expression.charAt(end) != '[') {
                    end++;
                }
                segments.add(expression.substring(i, end));
                i = end;
            }
        }
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("empty expression");
        }
        return segments;
    }

    /**
     * One step of a path: a String is a property (or map key), an Integer an index, a String[]
     * a bracketed map key. With strict, a name that is not a key of a map is an error.
     */
    private static TypeValue read(TypeValue current, Object segment, boolean callValue, boolean strict) throws Exception {
        Object value = current.getValue();
        // Properties are looked up on the runtime class unless the declared type carries type
        // arguments.
        Type type = ownerType(current);
        Class<?> c = toClass(type);
        if (Map.class.isAssignableFrom(c)) {
            // Any segment is a key on a map, an index too: [0] reads the key "0".
            String key = segment instanceof String[] ? ((String[]) segment)[0] : String.valueOf(segment);
            // Only a plain name on a non-null map is checked; bracketed keys and null maps give
            // null values.
            if (strict && value != null && !((Map<?, ?>) value).containsKey(key) && segment instanceof String) {
                throw new NoSuchMethodException("no key " + key + " in map");
            }
            return new TypeValue(getMapValueType(type), value == null ? null : ((Map<?, ?>) value).get(key));
        }
        if (segment instanceof Integer) {
            int index = (Integer) segment;
            if (isArray(type)) {
                // An index past the end gives a null value instead of an exception; an index is
                // never negative, as only digits are parsed.
                Object element = value != null && index < Array.getLength(value) ? Array.get(value, index) : null;
                return new TypeValue(getArrayElementType(type), element);
            }
            if (List.class.isAssignableFrom(c)) {
                List<?> list = (List<?>) value;
                return new TypeValue(getCollectionElementType(type), list != null && index < list.size() ? list.get(index) : null);
            }
            // Index segments on other types, other collections included, are errors.
            throw new NoSuchMethodException("[" + index + "] on " + toString(type));
        }
        String name = segment instanceof String[] ? ((String[]) segment)[0] : (String) segment;
        // On a bean a bracketed key names a property just like a plain name.
        PropertyInfo property = getProperty(type, name);
        return new TypeValue(property.getGType(), callValue && value != null ? property.get(value) : null);
    }

    @SuppressWarnings("unchecked")
    private static void write(TypeValue current, Object segment, Object value) throws Exception {
        Object obj = current.getValue();
        // Whether a map entry is written depends on the runtime value, not the declared type.
        if (obj instanceof Map) {
            String key = segment instanceof String[] ? ((String[]) segment)[0] : String.valueOf(segment);
            ((Map<String, Object>) obj).put(key, value);
        } else if (segment instanceof Integer) {
            int index = (Integer) segment;
            if (obj instanceof List) {
                List<Object> list = (List<Object>) obj;
                // A list grows with nulls to reach the index: index 3 on a list of size 1 adds
                // three nulls before the set.
                while (list.size() <= index) {
                    list.add(null);
                }
                list.set(index, value);
            } else {
                // Arrays cannot grow, so an index past the end makes Array.set throw; the value is
                // converted to the component type first.
                Array.set(obj, index, DataConvert.convertType(obj.getClass().getComponentType(), value));
            }
        } else {
            String name = segment instanceof String[] ? ((String[]) segment)[0] : (String) segment;
            getProperty(ownerType(current), name).setObject(obj, value);
        }
    }

    /**
     * The type to look properties up on: the value's real class, unless the declared type is a
     * parameterized form of that class or of a supertype of that generic class (List&lt;Line&gt;
     * for an ArrayList), whose raw form would lose the type arguments.
     */
    private static Type ownerType(TypeValue typeValue) {
        Type type = typeValue.getGType();
        Object value = typeValue.getValue();
        if (value != null) {
            Class<?> c = getRealClass(value.getClass());
            // Example: a declared List<Line> holding an ArrayList keeps List<Line>, since
            // ArrayList is generic; a declared Object holding an Order gives Order; a declared
            // type of the value's own class is kept as declared. With a null value the declared
            // type is returned.
            if (type == null || toClass(type) != c && !(type instanceof ParameterizedType && c.getTypeParameters().length > 0)) {
                return c;
            }
        }
        return type;
    }

    /**
     * Binds request parameters to the object's properties: the parameter "prefix.a.b" (or "a.b"
     * without a name) goes to property b of property a, "prefix.list[0].c" to an element of a
     * list property; each value is made by the converter.
     */
    public static void setExpressionValue(Object obj, Map<String, ?> parameters, String name,
            ExpressionValueConverter converter) throws Exception {
        Deque<Type> typeStack = new LinkedList<>();
        // The stack starts with the object's real class on top.
        typeStack.push(getRealClass(obj.getClass()));
        setExpressionValue(obj, typeStack, parameters, name, converter);
    }

    /**
     * Like setExpressionValue(obj, parameters, name, converter); the type stack holds the
     * object's declared type on top and its owners' types below.
     */
    public static void setExpressionValue(Object obj, Deque<Type> typeStack, Map<String, ?> parameters, String name,
            ExpressionValueConverter converter) throws Exception {
        // An empty or null name binds parameters without a prefix, "a.b" going straight to
        // property a.
        bind(obj, typeStack, parameters, StringUtils.isEmpty(name) ? "" : name + ".", converter);
    }

    /**
     * Makes a value of the type on top of the stack from the parameters: from the parameter of
     * that name through the converter, or as a new object bound to the parameters under the
     * name ("name.x") or to all parameters when the name is null.
     */
    public static Object createExpressionValue(Deque<Type> typeStack, Map<String, ?> parameters, String name,
            ExpressionValueConverter converter) throws Exception {
        Type type = typeStack.peek();
        Class<?> c = toClass(type);
        // && binds tighter than ||: a concrete class that is not basic or an array, or any Map
        // type, which newInstance can create even as an interface.
        boolean bean = !DataConvert.isBaseType(c) && !c.isArray() && !c.isInterface()
                && !Modifier.isAbstract(c.getModifiers()) || Map.class.isAssignableFrom(c);
        // Converted when the exact name is a parameter, when the type is no bean, or when no
        // "name." parameter exists: with {"user.id": "1"} a new user is bound, with {"user": "5"}
        // the converter makes the value.
        if (name != null && (parameters.containsKey(name) || !bean || !hasPrefix(parameters, name + "."))) {
            return converter.convertValue(type, null, parameters.get(name), typeStack, name);
        }
        if (!bean) {
            return null;
        }
        Object obj = newInstance(type);
        // A null name binds the new object to all parameters.
        bind(obj, typeStack, parameters, name == null ? "" : name + ".", converter);
        return obj;
    }

    private static boolean hasPrefix(Map<String, ?> parameters, String prefix) {
        // Scans all keys on every call.
        for (String key : parameters.keySet()) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static void bind(Object obj, Deque<Type> typeStack, Map<String, ?> parameters, String prefix,
            ExpressionValueConverter converter) throws Exception {
        Type ownerType = ownerType(new TypeValue(typeStack.peek(), obj));
        if (obj instanceof Map) {
            Type valueType = getMapValueType(ownerType);
            Map<String, Object> map = (Map<String, Object>) obj;
            // Iterates a snapshot of the keys, so changes the converter makes to the parameter map
            // do not disturb the loop.
            for (String key : new ArrayList<>(parameters.keySet())) {
                // Math.min keeps substring from failing on keys shorter than the prefix. Only
                // direct keys become entries: with prefix "attrs.", "attrs.color" sets key "color"
                // and "attrs.a.b" is skipped.
                String name = key.substring(Math.min(prefix.length(), key.length()));
                if (key.startsWith(prefix) && !name.isEmpty() && name.indexOf('.') < 0 && name.indexOf('[') < 0) {
                    // The value type is pushed for the converter and popped in finally, so the
                    // stack stays balanced even when conversion throws.
                    typeStack.push(valueType);
                    try {
                        map.put(name, converter.convertValue(valueType, map.get(name), parameters.get(key), typeStack, key));
                    } finally {
                        typeStack.pop();
                    }
                }
            }
            return;
        }
        for (PropertyInfo property : getPropertyMap(ownerType).values()) {
            // The property's type is resolved against the whole stack, nearest owner first, before
            // it is pushed for the nested calls.
            Type gType = getRealType(property.getGType(), typeStack);
            typeStack.push(gType);
            try {
                bindProperty(obj, property, gType, prefix + property.getName(), typeStack, parameters, converter);
            } finally {
                typeStack.pop();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void bindProperty(Object obj, PropertyInfo property, Type gType, String key, Deque<Type> typeStack,
            Map<String, ?> parameters, ExpressionValueConverter converter) throws Exception {
        Class<?> c = property.getType();
        // Only an exact key counts as present; "user.name" is no value for user itself.
        boolean present = parameters.containsKey(key);
        if (!present && !DataConvert.isBaseType(c)) {
            if (hasPrefix(parameters, key + ".")) {
                // An existing child is bound in place; a new one is made only for a writable,
                // concrete property type and is set only when new. Without a child the nested
                // parameters are ignored.
                Object oldValue = property.getGetter() == null ? null : property.get(obj);
                Object child = oldValue;
                if (child == null && property.isWritable() && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
                    child = newInstance(gType);
                }
                if (child != null) {
                    bind(child, typeStack, parameters, key + ".", converter);
                    if (child != oldValue) {
                        property.set(obj, child);
                    }
                }
                return;
            }
            // Indexed parameters such as "items[0]" apply only to List properties.
            if (List.class.isAssignableFrom(c) && hasPrefix(parameters, key + "[")) {
                List<Object> list = property.getGetter() == null ? null : (List<Object>) property.get(obj);
                bindList(obj, property, gType, list, key, typeStack, parameters, converter);
                return;
            }
        }
        if (!property.isWritable()) {
            return;
        }
        if (!present) {
            // The converter may still have a value for a name that is not a parameter, e.g. an
            // uploaded file; the property is not read and nothing is cleared.
            Object value = converter.convertValue(gType, null, null, typeStack, key);
            if (value != null) {
                property.set(obj, value);
            }
            return;
        }
        Object oldValue = property.getGetter() == null ? null : property.get(obj);
        Object value = converter.convertValue(gType, oldValue, parameters.get(key), typeStack, key);
        // The setter is skipped when the converter returns the old object; a null result clears
        // only non-primitive properties that a registered filter accepts, and otherwise the old
        // value stays.
        if (value == oldValue || value == null && (c.isPrimitive() || !shouldSetNullValue(property))) {
            return;
        }
        property.set(obj, value);
    }

    @SuppressWarnings("unchecked")
    private static void bindList(Object obj, PropertyInfo property, Type gType, List<Object> list, String key,
            Deque<Type> typeStack, Map<String, ?> parameters, ExpressionValueConverter converter) throws Exception {
        // Sorted and unique: "items[0].a" and "items[0].b" both give index 0.
        Set<Integer> indexes = new TreeSet<>();
        for (String name : parameters.keySet()) {
            if (name.startsWith(key + "[")) {
                // Brackets holding anything but digits, such as "items[x]", are ignored.
                int end = name.indexOf(']', key.length());
                String index = end < 0 ? "" : name.substring(key.length() + 1, end);
                if (!index.isEmpty() && index.chars().allMatch(Character::isDigit)) {
                    indexes.add(Integer.valueOf(index));
                }
            }
        }
        if (indexes.isEmpty()) {
            return;
        }
        // A missing list is created only for a writable property and set at the end; an existing
        // list is changed in place.
        boolean created = list == null;
        if (created) {
            if (!property.isWritable()) {
                return;
            }
            list = (List<Object>) newInstance(gType);
        }
        Type elementType = getCollectionElementType(gType);
        for (int index : indexes) {
            // The list is padded with nulls: indexes 0 and 2 on an empty list give size 3, with
            // index 1 left null.
            while (list.size() <= index) {
                list.add(null);
            }
            String name = key + "[" + index + "]";
            typeStack.push(elementType);
            try {
                Object element = list.get(index);
                // An exact parameter is converted; nested "name." parameters are bound into the
                // existing element or a new one; otherwise the element keeps its value.
                if (parameters.containsKey(name)) {
                    element = converter.convertValue(elementType, element, parameters.get(name), typeStack, name);
                } else if (hasPrefix(parameters, name + ".")) {
                    if (element == null) {
                        element = newInstance(elementType);
                    }
                    bind(element, typeStack, parameters, name + ".", converter);
                }
                list.set(index, element);
            } finally {
                typeStack.pop();
            }
        }
        if (created) {
            property.set(obj, list);
        }
    }

    // ---------------------------------------------------------------- scripts

    /**
     * Runs a script through javax.script; the language is an engine name or a file extension
     * (e.g. "js"), the input map gives the script's variables.
     */
    public static Object executeScript(String language, Map<String, Object> input, String source) throws Exception {
        // A new manager per call looks up the engines each time.
        ScriptEngineManager manager = new ScriptEngineManager();
        ScriptEngine engine = manager.getEngineByName(language);
        if (engine == null) {
            engine = manager.getEngineByExtension(language);
        }
        if (engine == null) {
            throw new UtilException("no script engine for " + language);
        }
        // Fresh bindings per call, so variables do not carry over between scripts.
        Bindings bindings = engine.createBindings();
        if (input != null) {
            bindings.putAll(input);
        }
        return engine.eval(source, bindings);
    }
}
