package net.galnenia.arachne;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.Message;
import net.galnenia.commons.util.MessageException;
import net.galnenia.commons.util.language.Language;

/**
 * The default exception handler. Failed checks and message exceptions are expected answers to
 * the user; anything else is an error and is logged. A failed script or object request answers
 * with a PageError; a failed page request answers with an HTTP error status.
 */
public class BaseExceptionHandler implements PageExceptionHandler {

    /**
     * Sends 400 for an expected failure and 500 for an error, and returns null, so no page is
     * forwarded to.
     */
    @Override
    public String forward(Throwable e) {
        // Logged before the response is touched, so a failure in sending does not lose it.
        if (isError(e))
            log(e);
        RequestContext context = RequestContext.getContext();
        // Without a response nothing is sent, and null is still returned.
        if (context != null && context.getResponse() != null) {
            try {
                // A 500 carries no text. A 400 carries the message meant for the user.
                if (isError(e))
                    context.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                else
                    context.sendError(HttpServletResponse.SC_BAD_REQUEST, getMessage(e));
            } catch (IOException ex) {
                // A failure to send is only logged, and forward still returns null.
                ExceptionUtils.logException(ex);
            }
        }
        return null;
    }

    /**
     * A PageError naming the failed field for a failed check; for an error it also carries the
     * stack trace.
     */
    @Override
    public Object message(Throwable e) {
        PageValidator validator = PageConfig.getValidator();
        // A failed check is not logged and carries the name of the failed field.
        if (validator != null && validator.isValidateException(e))
            return new PageError(validator.getMessage(e), validator.getProperty(e));
        if (isError(e)) {
            log(e);
            // Only errors carry the throwable, and with it the stack trace.
            return new PageError(getMessage(e), e);
        }
        return new PageError(getMessage(e));
    }

    @Override
    public boolean isError(Throwable e) {
        // A MessageException is never an error, whatever the validator says of it.
        if (e instanceof MessageException)
            return false;
        PageValidator validator = PageConfig.getValidator();
        // Without a validator, every exception other than a MessageException is an error.
        return validator == null || !validator.isValidateException(e);
    }

    @Override
    public boolean accept(Class clazz, Object obj, Throwable e) {
        // This handler accepts every exception from every page.
        return true;
    }

    @Override
    public void log(Throwable e) {
        ExceptionUtils.logException(e);
    }

    /**
     * The text shown for the exception: the word for a message key in the current language with
     * its arguments filled in, else the exception's message, else its class name.
     */
    private String getMessage(Throwable e) {
        PageValidator validator = PageConfig.getValidator();
        if (validator != null && validator.isValidateException(e))
            return validator.getMessage(e);
        // A null message gives the class name, even for a MessageException.
        String message = e.getMessage();
        if (message == null)
            return e.getClass().getName();
        if (e instanceof MessageException) {
            Message keyMessage = ((MessageException) e).getKeyMessage();
            // The exception's message is the fallback when the key has no word in the current
            // language.
            return Language.getLanguage().getWord(keyMessage.getKey(), message, keyMessage.getArgs());
        }
        return message;
    }
}
