/*
 * Checked error for AMQP failures, optionally carrying a reply code and reply text from the
 * broker.
 */
package net.galnenia.nest.mq.amqp;

public class AMQPException extends Exception {
    private static final long serialVersionUID = 1789139901374303548L;

    private int code;
    private String text;

    public AMQPException() {
    }

    public AMQPException(String message) {
        super(message);
    }

    public AMQPException(int code, String text, String message) {
        super(message);
        this.code = code;
        this.text = text;
    }

    /**
     * Takes code and text from a close method's reply fields and the message from its
     * getMessage().
     */
    public AMQPException(CloseBase close) {
        super(close.getMessage());
        this.code = close.getReplyCode();
        this.text = close.getReplyText();
    }

    public AMQPException(String message, Throwable cause) {
        super(message, cause);
    }

    public AMQPException(Throwable cause) {
        super(cause);
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
