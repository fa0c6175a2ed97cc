package net.galnenia.nest.mq.amqp;

/**
 * Unchecked AMQP failure, for faults in the client's own method registry.
 */
public class AMQPRuntimeException extends RuntimeException {
    /**
     * This value is fixed so that serialized instances stay readable after the class is
     * recompiled.
     */
    private static final long serialVersionUID = -4871265038147293714L;

    public AMQPRuntimeException(String message) {
        super(message);
    }
}
