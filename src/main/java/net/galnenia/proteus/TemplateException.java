package net.galnenia.proteus;

/**
 * Error while parsing, compiling or running a template.
 */
public class TemplateException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Errors tied to a source line use the LineTemplateException subclass.
     */
    public TemplateException(String message) {
        super(message);
    }

    public TemplateException(String message, Throwable cause) {
        super(message, cause);
    }
}
