package net.galnenia.nest.mq.amqp;

import java.util.Map;

/**
 * Options of a basic.consume, as configured for a consumer. Without noAck every delivery is
 * acknowledged or rejected after its handler runs.
 */
public class AMQPConsume {
    private boolean noLocal;
    /**
     * With noAck the server counts a message as settled once it is sent, so a failing handler
     * cannot have it redelivered.
     */
    private boolean noAck;
    /**
     * This asks the server to let no other consumer read the queue.
     */
    private boolean exclusive;
    private Map<String, Object> arguments;

    public boolean isNoLocal() {
        return noLocal;
    }

    public void setNoLocal(boolean noLocal) {
        this.noLocal = noLocal;
    }

    public boolean isNoAck() {
        return noAck;
    }

    public void setNoAck(boolean noAck) {
        this.noAck = noAck;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public void setArguments(Map<String, Object> arguments) {
        this.arguments = arguments;
    }
}
