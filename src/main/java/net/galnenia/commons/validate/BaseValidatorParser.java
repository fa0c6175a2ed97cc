package net.galnenia.commons.validate;

import java.beans.Introspector;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.galnenia.commons.util.StringUtils;

/**
 * A validator parser driven by a table from annotation types to validator classes. For each
 * registered annotation on an element a new validator is created, and every attribute of the
 * annotation is passed to the validator's setter of the same name and type (value() to
 * setValue(...)); attributes without such a setter are ignored.
 */
public class BaseValidatorParser implements ValidatorParser {

    /**
     * A ConcurrentHashMap so validators can be registered while elements are being parsed.
     */
    private final Map<Class<? extends Annotation>, Class<? extends PropertyValidator>> validators = new ConcurrentHashMap<>();

    /**
     * Registers (or replaces) the validator class created for an annotation type.
     */
    public void addValidator(Class<? extends Annotation> annotationClass, Class<? extends PropertyValidator> validatorClass) {
        validators.put(annotationClass, validatorClass);
    }

    @Override
    public List<PropertyValidator> getValidators(AnnotatedElement element) throws Exception {
        List<PropertyValidator> list = new ArrayList<>();
        // Repeated annotations come back wrapped in their container type, so only a registered
        // container type matches them.
        for (Annotation annotation : element.getAnnotations()) {
            Class<? extends PropertyValidator> validatorClass = validators.get(annotation.annotationType());
            if (validatorClass != null) {
                list.add(createValidator(validatorClass, annotation, element));
            }
        }
        return list;
    }

    private PropertyValidator createValidator(Class<? extends PropertyValidator> validatorClass, Annotation annotation, AnnotatedElement element) throws Exception {
        // Every validator class needs an accessible no-argument constructor, and each annotation
        // gets its own instance.
        PropertyValidator validator = validatorClass.getDeclaredConstructor().newInstance();
        // The property name is set before the attributes and is null for elements other than
        // fields, parameters and methods.
        validator.property = getPropertyName(element);
        // The declared methods of an annotation type are its attributes.
        for (Method attribute : annotation.annotationType().getDeclaredMethods()) {
            Method setter;
            try {
                // Only a public setter whose parameter is exactly the attribute's type matches: an
                // int max() needs setMax(int), not setMax(Integer).
                setter = validatorClass.getMethod("set" + StringUtils.firstLetterUpper(attribute.getName()), attribute.getReturnType());
            } catch (NoSuchMethodException ex) {
                continue;
            }
            // The value read includes defaults for attributes not written on the annotation.
            setter.invoke(validator, attribute.invoke(annotation));
        }
        return validator;
    }

    /**
     * The field or parameter name; for a getter or setter, the property name (getName gives
     * "name"); null for other elements.
     */
    private static String getPropertyName(AnnotatedElement element) {
        if (element instanceof Field) {
            return ((Field) element).getName();
        } else if (element instanceof Parameter) {
            // Parameter names are arg0, arg1... unless the class was compiled with -parameters.
            return ((Parameter) element).getName();
        } else if (element instanceof Method) {
            String name = ((Method) element).getName();
            for (String prefix : new String[]{"get", "set", "is"}) {
                // The name must be longer than the prefix, so a method called "get" keeps its
                // name. decapitalize turns getName into "name" but leaves getURL as "URL".
                if (name.length() > prefix.length() && name.startsWith(prefix)) {
                    return Introspector.decapitalize(name.substring(prefix.length()));
                }
            }
            return name;
        }
        return null;
    }
}
