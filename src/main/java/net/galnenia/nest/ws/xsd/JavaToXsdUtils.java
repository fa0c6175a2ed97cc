/*
 * Builds two kinds of XSD fragments for the type generator: a wrapper complex type for array and
 * collection items, and a restricted simple type derived from the validators found on an annotated
 * element. getRestrictionType asks a ValidatorParser for the element's validators and wraps the
 * given base type in a new SimpleType. setRestriction then copies each recognized validator's
 * value onto one facet of that type. The simple type is returned only when at least one facet was
 * set; otherwise the result is null, so the caller keeps its original type.
 */
package net.galnenia.nest.ws.xsd;

import java.lang.reflect.AnnotatedElement;
import java.util.List;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.validate.DefaultValidatorParser;
import net.galnenia.commons.validate.PropertyValidator;
import net.galnenia.commons.validate.ValidatorParser;
import net.galnenia.commons.validate.validator.LargerEqualValidator;
import net.galnenia.commons.validate.validator.LargerThanValidator;
import net.galnenia.commons.validate.validator.LenValidator;
import net.galnenia.commons.validate.validator.LessEqualValidator;
import net.galnenia.commons.validate.validator.LessThanValidator;
import net.galnenia.commons.validate.validator.MaxLenValidator;
import net.galnenia.commons.validate.validator.MinLenValidator;
import net.galnenia.commons.validate.validator.PatternValidator;

public class JavaToXsdUtils {

    private JavaToXsdUtils() {
    }

    /**
     * Builds a new complex type whose only content is a sequence of one child element named
     * itemName. That child is optional, nillable and has maxOccurs -1, the value used elsewhere
     * for repeating members. For example, itemName "item" gives a sequence of zero or more
     * nillable item elements of the given type.
     */
    public static AbstractXsdType getArrayType(XsdType xsdType, String itemName) {
        ComplexType complexType = new ComplexType();

        XsdElement element = new XsdElement();
        element.setMinOccurs(0);
        element.setMaxOccurs(-1);
        element.setNillable(true);
        element.setName(itemName);
        element.setType(xsdType);

        XsdElementList elementList = new XsdElementList();
        elementList.setOrder(XsdOrder.sequence);
        elementList.addElement(element);
        complexType.setElements(elementList);
        return complexType;
    }

    public static XsdType getRestrictionType(XsdType xsdType, AnnotatedElement annotatedElement) {
        // Uses the shared DefaultValidatorParser instance as the source of validators.
        return getRestrictionType(xsdType, annotatedElement, DefaultValidatorParser.INSTANCE);
    }

    public static XsdType getRestrictionType(XsdType xsdType, AnnotatedElement annotatedElement, ValidatorParser validatorParser) {
        List<PropertyValidator> validators = null;
        try {
            // A lookup failure is handed to ExceptionUtils.wrapException; if that call returns,
            // validators stays null and the method returns null.
            validators = validatorParser.getValidators(annotatedElement);
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        }
        // A null or empty validator list returns null without creating a simple type.
        if (validators != null && !validators.isEmpty()) {
            SimpleType simpleType = new SimpleType();
            simpleType.setBase(xsdType);

            // Set to true once any validator maps to a facet; validators with no facet, such as a
            // required check, leave it false.
            boolean restricted = false;

            for (PropertyValidator validator : validators) {
                // setRestriction is called for every validator, so all matching facets are
                // applied.
                restricted = setRestriction(simpleType, validator) || restricted;
            }
            // If the validators are, for example, only ones with no facet, the unused simple type
            // is discarded and null is returned.
            if (restricted) {
                return simpleType;
            }
        }
        return null;
    }

    /**
     * Tests the validator kinds in a fixed order and applies only the first match. Each kind sets
     * exactly one facet, so a later validator of the same kind overwrites the earlier value. For
     * example, MinLen 2 and MaxLen 10 give minLength 2 and maxLength 10.
     */
    public static boolean setRestriction(SimpleType simpleType, PropertyValidator validator) {
        if (validator instanceof LenValidator) {
            simpleType.setLength(((LenValidator) validator).getValue());
            return true;
        } else if (validator instanceof MaxLenValidator) {
            simpleType.setMaxLength(((MaxLenValidator) validator).getValue());
            return true;
        } else if (validator instanceof MinLenValidator) {
            simpleType.setMinLength(((MinLenValidator) validator).getValue());
            return true;
        } else if (validator instanceof PatternValidator) {
            simpleType.setPattern(((PatternValidator) validator).getValue());
            return true;
        } else if (validator instanceof LargerThanValidator) {
            simpleType.setMinExclusive(((LargerThanValidator) validator).getValue());
            return true;
        } else if (validator instanceof LargerEqualValidator) {
            simpleType.setMinInclusive(((LargerEqualValidator) validator).getValue());
            return true;
        } else if (validator instanceof LessThanValidator) {
            simpleType.setMaxExclusive(((LessThanValidator) validator).getValue());
            return true;
        } else if (validator instanceof LessEqualValidator) {
            simpleType.setMaxInclusive(((LessEqualValidator) validator).getValue());
            return true;
        }
        // An unrecognized validator leaves the simple type unchanged.
        return false;
    }
}
