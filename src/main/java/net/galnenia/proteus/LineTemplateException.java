package net.galnenia.proteus;

/**
 * Template error that knows the source line it comes from; the line is also put in the message.
 */
public class LineTemplateException extends TemplateException {
    private static final long serialVersionUID = 1L;

    private final int line;

    public LineTemplateException(String message, int line) {
        // getMessage() already ends with " (line N)", so callers must not add the line again.
        super(message + " (line " + line + ")");
        this.line = line;
    }

    public LineTemplateException(String message, int line, Throwable cause) {
        super(message + " (line " + line + ")", cause);
        this.line = line;
    }

    public int getLine() {
        return line;
    }
}
