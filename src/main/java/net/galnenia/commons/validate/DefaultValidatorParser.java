/*
 * Subclass that fills the inherited annotation-to-validator table in its constructor with eight
 * pairs, so getValidators turns each of these annotations on a field, getter or parameter into a
 * new validator instance.
 */
package net.galnenia.commons.validate;

import net.galnenia.commons.validate.annotation.LargerEqual;
import net.galnenia.commons.validate.annotation.LargerThan;
import net.galnenia.commons.validate.annotation.Len;
import net.galnenia.commons.validate.annotation.LessEqual;
import net.galnenia.commons.validate.annotation.LessThan;
import net.galnenia.commons.validate.annotation.MaxLen;
import net.galnenia.commons.validate.annotation.MinLen;
import net.galnenia.commons.validate.annotation.Pattern;
import net.galnenia.commons.validate.validator.LargerEqualValidator;
import net.galnenia.commons.validate.validator.LargerThanValidator;
import net.galnenia.commons.validate.validator.LenValidator;
import net.galnenia.commons.validate.validator.LessEqualValidator;
import net.galnenia.commons.validate.validator.LessThanValidator;
import net.galnenia.commons.validate.validator.MaxLenValidator;
import net.galnenia.commons.validate.validator.MinLenValidator;
import net.galnenia.commons.validate.validator.PatternValidator;

/**
 * The validator parser with the annotations of validate.annotation registered. @Require is not a
 * validator: Validation reads it itself.
 */
public class DefaultValidatorParser extends BaseValidatorParser {

    /**
     * Shared parser; addValidator is public, so a mapping added or replaced on INSTANCE is seen by
     * every Validation using it.
     */
    public static final DefaultValidatorParser INSTANCE = new DefaultValidatorParser();

    /**
     * Each call goes to addValidator, which replaces any earlier entry, so a subclass constructor
     * can override one, e.g. addValidator(Len.class, X.class) swaps out LenValidator.
     */
    public DefaultValidatorParser() {
        // Each validator class needs an accessible no-argument constructor, since createValidator
        // instantiates it through getDeclaredConstructor().newInstance().
        addValidator(Len.class, LenValidator.class);
        addValidator(MaxLen.class, MaxLenValidator.class);
        addValidator(MinLen.class, MinLenValidator.class);
        // Pattern here is the imported validate.annotation type, not java.util.regex.Pattern.
        addValidator(Pattern.class, PatternValidator.class);
        addValidator(LargerThan.class, LargerThanValidator.class);
        addValidator(LargerEqual.class, LargerEqualValidator.class);
        addValidator(LessThan.class, LessThanValidator.class);
        addValidator(LessEqual.class, LessEqualValidator.class);
    }
}
