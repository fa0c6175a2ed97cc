package net.galnenia.commons.validate;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.Message;
import net.galnenia.commons.validate.annotation.Require;

/**
 * Validates beans and method arguments with the validators a ValidatorParser reads from their
 * fields, getters and parameters, plus @Require and the bean validators added per class.
 * <p>
 * Only read-write bean properties are looked at. An empty value (null or "") fails when the
 * property carries @Require and otherwise skips the other validators. A whole-bean validation
 * also goes into property values whose class has validation of its own (paths like
 * "entity.name"). The first failure is thrown as a ValidateException.
 */
public class Validation {

    /**
     * Message key for a missing required value; its one argument is the property's show name.
     */
    private static final String REQUIRE_MESSAGE = "cyan.validation.require";

    private final ValidatorParser parser;

    /**
     * Filled once per class or method and never cleared. Two threads may build the same entry, and
     * either result is kept.
     */
    private final Map<Class<?>, List<PropertyEntry>> properties = new ConcurrentHashMap<>();

    private final Map<Method, List<PropertyEntry>> parameters = new ConcurrentHashMap<>();

    private final Map<Class<?>, List<MethodBeanValidator>> beanValidators = new ConcurrentHashMap<>();

    public Validation(ValidatorParser parser) {
        this.parser = parser;
    }

    public ValidatorParser getParser() {
        return parser;
    }

    /**
     * Adds a whole-bean check for beans of the type (and its subclasses).
     */
    public void addBeanValidator(Class<?> type, MethodBeanValidator validator) {
        // CopyOnWriteArrayList, so adding a validator while validateBean iterates the list does
        // not throw.
        beanValidators.computeIfAbsent(type, c -> new CopyOnWriteArrayList<>()).add(validator);
    }

    /**
     * The name shown in messages for a property: its own name, or the full path when it has none.
     */
    public String getShowName(String property, String name, Object bean) {
        return name != null ? name : property;
    }

    /**
     * Validates one property of the bean, given as a dotted path, or with a null property the
     * whole bean, followed by the bean validators added for the operation (e.g. "save").
     */
    public void validate(Object bean, String property, String operation) throws Exception {
        if (property == null) {
            // Identity, not equals: a bean reached twice through a cycle is validated once, while
            // equal but distinct beans are each validated.
            validateBean(bean, "", operation, Collections.newSetFromMap(new IdentityHashMap<>()));
            return;
        }
        String prefix = "";
        // For "entity.name", entity is read from the bean and name is checked on it with prefix
        // "entity.". An unknown name or a null value along the way ends validation without error.
        String[] names = property.split("\\.");
        for (int i = 0; i < names.length; i++) {
            PropertyEntry entry = getProperty(bean.getClass(), names[i]);
            if (entry == null) {
                return;
            }
            Object value = entry.getValue(bean);
            if (i == names.length - 1) {
                check(entry, value, bean, prefix);
            } else if (value == null) {
                return;
            } else {
                bean = value;
                prefix = prefix + names[i] + ".";
            }
        }
    }

    /**
     * Validates the arguments of a call by the annotations on the method's parameters.
     */
    public void validate(Object[] args, Method method) throws Exception {
        List<PropertyEntry> entries = parameters.get(method);
        if (entries == null) {
            entries = new ArrayList<>();
            for (Parameter parameter : method.getParameters()) {
                // Parameter entries have no getter; their values come straight from args.
                entries.add(new PropertyEntry(parameter.getName(), null, parameter, null));
            }
            parameters.put(method, entries);
        }
        for (int i = 0; i < entries.size(); i++) {
            // The argument at each position goes to the entry of the same parameter, with a null
            // bean.
            check(entries.get(i), args[i], null, "");
        }
    }

    private void validateBean(Object bean, String prefix, String operation, Set<Object> visited) throws Exception {
        if (!visited.add(bean)) {
            return;
        }
        for (PropertyEntry entry : getProperties(bean.getClass())) {
            Object value = entry.getValue(bean);
            check(entry, value, bean, prefix);
            // Only values whose class has checks of its own are entered, so java.* types and
            // arrays are never walked.
            if (value != null && hasValidation(value.getClass())) {
                validateBean(value, prefix + entry.name + ".", operation, visited);
            }
        }
        // With a null operation the property checks still run, but bean validators are skipped.
        if (operation != null) {
            for (Map.Entry<Class<?>, List<MethodBeanValidator>> e : beanValidators.entrySet()) {
                // A validator registered for a superclass or an interface applies to the bean.
                if (e.getKey().isInstance(bean)) {
                    for (MethodBeanValidator validator : e.getValue()) {
                        Object message = validator.accept(operation) ? validator.validate(bean) : null;
                        if (message != null) {
                            // A prefix of "entity." reports "entity"; at the top level the
                            // property is null.
                            throw createException(prefix.isEmpty() ? null : prefix.substring(0, prefix.length() - 1), message);
                        }
                    }
                }
            }
        }
    }

    private void check(PropertyEntry entry, Object value, Object bean, String prefix) throws Exception {
        String path = prefix + entry.name;
        // Only a String equal to "" counts as empty besides null; an empty value skips all other
        // validators.
        if (value == null || "".equals(value)) {
            if (entry.required) {
                throw createException(path, new Message(REQUIRE_MESSAGE, getShowName(path, entry.name, bean)));
            }
            return;
        }
        // The first failure wins. Getter or parameter validators come first, then those of the
        // field.
        for (PropertyValidator validator : entry.validators) {
            if (!validator.validate(value, bean)) {
                throw createException(path, validator.getMessage(value, bean, path, prefix, this));
            }
        }
    }

    private static ValidateException createException(String property, Object message) {
        // Anything other than a Message is turned into text and used as the message key.
        return new ValidateException(property, message instanceof Message ? (Message) message : new Message(String.valueOf(message)));
    }

    private boolean hasValidation(Class<?> type) throws Exception {
        // Arrays and java.* types are never treated as validated beans.
        if (type.isArray() || type.getName().startsWith("java.")) {
            return false;
        }
        for (PropertyEntry entry : getProperties(type)) {
            if (entry.required || !entry.validators.isEmpty()) {
                return true;
            }
        }
        for (Class<?> c : beanValidators.keySet()) {
            // Bean validators registered for a supertype count too.
            if (c.isAssignableFrom(type)) {
                return true;
            }
        }
        return false;
    }

    private PropertyEntry getProperty(Class<?> type, String name) throws Exception {
        for (PropertyEntry entry : getProperties(type)) {
            if (entry.name.equals(name)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The read-write properties of the class, with the validators of their getters and fields.
     */
    private List<PropertyEntry> getProperties(Class<?> type) throws Exception {
        List<PropertyEntry> entries = properties.get(type);
        if (entries == null) {
            entries = new ArrayList<>();
            for (PropertyDescriptor descriptor : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
                // Read-write only, which also leaves out the "class" property that getClass
                // produces.
                if (descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null) {
                    Method getter = descriptor.getReadMethod();
                    // The getter is both the value source and the annotated element; annotations
                    // on the setter are not read.
                    entries.add(new PropertyEntry(descriptor.getName(), getter, getter, findField(type, descriptor.getName())));
                }
            }
            properties.put(type, entries);
        }
        return entries;
    }

    private static Field findField(Class<?> type, String name) {
        // The nearest declaring class wins, so a subclass field hides a superclass field of the
        // same name; the field name must equal the property name.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        return null;
    }

    /**
     * A property (or parameter) with its getter, @Require and validators.
     */
    private class PropertyEntry {

        final String name;

        final Method getter;

        final boolean required;

        final List<PropertyValidator> validators = new ArrayList<>();

        PropertyEntry(String name, Method getter, AnnotatedElement element, Field field) throws Exception {
            this.name = name;
            this.getter = getter;
            // @Require counts on either the getter or parameter, or the field.
            this.required = element.isAnnotationPresent(Require.class) || field != null && field.isAnnotationPresent(Require.class);
            validators.addAll(parser.getValidators(element));
            if (field != null) {
                validators.addAll(parser.getValidators(field));
            }
        }

        Object getValue(Object bean) throws Exception {
            try {
                return getter.invoke(bean);
            } catch (InvocationTargetException ex) {
                ExceptionUtils.handleInvocationTargetException(ex);
                // Reached only when handleInvocationTargetException returns instead of throwing.
                return null;
            }
        }
    }
}
