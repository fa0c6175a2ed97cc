/*
 * Holds the settings used to declare one queue: its name, the durable, exclusive and auto-delete
 * flags, and an optional argument map. Each value is stored and returned exactly as set.
 */
package net.galnenia.nest.mq.amqp;

import java.util.Map;

/**
 * A queue to declare, as configured for a consumer. An empty name lets the server generate one.
 */
public class AMQPQueue {
    private String name;
    /**
     * All three flags default to false. An unconfigured queue is therefore non-durable, open to
     * other connections, and kept after its last consumer leaves.
     */
    private boolean durable;
    private boolean exclusive;
    private boolean autoDelete;
    /**
     * Stays null unless set. The map is kept by reference, so later changes to the caller's map
     * are seen here.
     */
    private Map<String, Object> arguments;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDurable() {
        return durable;
    }

    public void setDurable(boolean durable) {
        this.durable = durable;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public boolean isAutoDelete() {
        return autoDelete;
    }

    public void setAutoDelete(boolean autoDelete) {
        this.autoDelete = autoDelete;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public void setArguments(Map<String, Object> arguments) {
        this.arguments = arguments;
    }
}
