package net.galnenia.nest.mq;

import java.util.Map;

import net.galnenia.nest.mq.amqp.AMQPExchange;

/**
 * Binds a consumer's queue to an exchange. The exchange, when given, is declared first and its
 * name wins over exchangeName; an empty key binds with the queue name.
 */
public class AMQPBind {
    /**
     * This is a plain mutable holder, and nothing here checks that exchange and exchangeName
     * agree.
     */
    private String exchangeName;
    private AMQPExchange exchange;
    private String key;
    /**
     * Argument values should be types AMQPUtils can write into a field table: String, numbers,
     * Date, byte[], Map, List or null.
     */
    private Map<String, Object> arguments;

    public String getExchangeName() {
        return exchangeName;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public AMQPExchange getExchange() {
        return exchange;
    }

    public void setExchange(AMQPExchange exchange) {
        this.exchange = exchange;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public void setArguments(Map<String, Object> arguments) {
        this.arguments = arguments;
    }
}
