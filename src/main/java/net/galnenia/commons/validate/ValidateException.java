package net.galnenia.commons.validate;

import net.galnenia.commons.util.Message;
import net.galnenia.commons.util.MessageException;

/**
 * Thrown by Validation when a value fails a check: the path of the failing property (null for a
 * bean check) and the message, whose key and arguments also make the exception text.
 */
public class ValidateException extends MessageException {

    private static final long serialVersionUID = 1L;

    /**
     * Null for a failing check on the top-level bean. A check on a nested bean gives its path,
     * e.g. "entity".
     */
    private final String property;

    public ValidateException(String property, Message message) {
        super(message);
        this.property = property;
    }

    public String getProperty() {
        return property;
    }
}
