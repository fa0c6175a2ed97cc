package net.galnenia.arachne;

/**
 * Holds the marker for validators of form fields that can only be checked on the server, so the
 * client has to ask the server (PageUtils.validate) for them.
 */
public class FieldValidateDecorator {

    /**
     * Marks a validator that the client checks by an ajax call to the server.
     */
    public interface AjaxValidator {
    }
}
