/*
 * Holds the settings used to declare one exchange: a name, a type, a durable flag and an optional
 * argument map. Each value is stored by its setter and returned by its getter with no checks or
 * conversion.
 */
package net.galnenia.nest.mq.amqp;

import java.util.Map;

/**
 * An exchange to declare, as configured for producers and consumer bindings.
 */
public class AMQPExchange {
    private String name;
    /**
     * Starts as DIRECT, so a configuration that never sets a type gets a direct exchange;
     * setType(null) still replaces it.
     */
    private ExchangeType type = ExchangeType.DIRECT;
    private boolean durable;
    private Map<String, Object> arguments;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ExchangeType getType() {
        return type;
    }

    public void setType(ExchangeType type) {
        this.type = type;
    }

    public boolean isDurable() {
        return durable;
    }

    public void setDurable(boolean durable) {
        this.durable = durable;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public void setArguments(Map<String, Object> arguments) {
        this.arguments = arguments;
    }
}
