package net.galnenia.commons.validate;

import java.lang.reflect.AnnotatedElement;
import java.util.List;

/**
 * Reads the validators declared on a field, getter or parameter.
 */
public interface ValidatorParser {

    /**
     * The validators of the element, in annotation order; an empty list when it has none.
     */
    List<PropertyValidator> getValidators(AnnotatedElement element) throws Exception;
}
