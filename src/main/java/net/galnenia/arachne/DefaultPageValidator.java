package net.galnenia.arachne;

import java.lang.reflect.Method;

import net.galnenia.commons.util.Message;
import net.galnenia.commons.util.language.Language;
import net.galnenia.commons.validate.DefaultValidatorParser;
import net.galnenia.commons.validate.ValidateException;
import net.galnenia.commons.validate.Validation;

/**
 * The page validator used when none is configured: checks forms and method arguments with the
 * validation annotations read by DefaultValidatorParser. A whole form is checked on the server
 * unless the validate type is self (the client checks it itself); the bean validators that run
 * are those added for the name of the called page method (e.g. "save").
 */
public class DefaultPageValidator implements PageValidator {

    private final Validation validation = new Validation(new DefaultValidatorParser());

    public Validation getValidation() {
        return validation;
    }

    @Override
    public void validate(Object bean, String property, ValidateType type) throws Exception {
        // With self the client checks the form itself, so nothing is checked here.
        if (bean == null || type == ValidateType.self)
            return;
        String operation = null;
        RequestContext context = RequestContext.getContext();
        // The operation is the called method's name, e.g. "save". Outside a page method call it
        // stays null.
        if (context != null && context.getPageMethod() != null)
            operation = context.getMethod();
        validation.validate(bean, property, operation);
    }

    @Override
    public void validate(Object[] args, Method method) throws Exception {
        validation.validate(args, method);
    }

    /**
     * The message of a failed check in the current language; the message key itself when the
     * language has no word for it.
     */
    @Override
    public String getMessage(Throwable e) {
        if (e instanceof ValidateException) {
            Message message = ((ValidateException) e).getKeyMessage();
            // The key is also passed as the default, so a missing word yields the key instead of
            // null.
            return Language.getLanguage().getWord(message.getKey(), message.getKey(), message.getArgs());
        }
        // Other exceptions give their own message, which may be null.
        return e.getMessage();
    }

    @Override
    public String getProperty(Throwable e) {
        return e instanceof ValidateException ? ((ValidateException) e).getProperty() : null;
    }

    @Override
    public boolean isValidateException(Throwable e) {
        return e instanceof ValidateException;
    }
}
