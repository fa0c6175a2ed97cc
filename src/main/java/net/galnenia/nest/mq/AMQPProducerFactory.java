package net.galnenia.nest.mq;

import java.lang.reflect.Type;

import net.galnenia.commons.util.ObjectFactory;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.mq.amqp.AMQPExchange;

/**
 * Builds one initialised AMQPProducer per create call and returns that same producer from every
 * newInstance; the producer counterpart of AMQPConsumerFactory.
 */
public class AMQPProducerFactory extends AMQPBaseFactory implements ObjectFactory<AMQPProducerFactory> {

    private AMQPExchange exchange;
    private String exchangeName;
    private String key;

    /**
     * Only create sets this, and newInstance returns this one producer, so every bean made from
     * the factory shares it.
     */
    private AMQPProducer producer;

    public AMQPExchange getExchange() {
        return exchange;
    }

    public void setExchange(AMQPExchange exchange) {
        this.exchange = exchange;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Configuration must be complete before this runs; the exchange, when given, is declared here.
     */
    public AMQPProducerFactory create() throws Exception {
        AMQPProducer producer = new AMQPProducer();
        producer.setPool(getPool());
        producer.setExchange(exchange);
        producer.setExchangeName(exchangeName);
        producer.setKey(key);
        // The String overload resolves this serializer name; none leaves the default to init.
        producer.setSerializer(serializer);
        // init runs after every setter so that it sees the pool, exchange, key and serializer
        // chosen above.
        producer.init();
        // This is stored only once init has returned. If init throws, the previous producer, or
        // null, stays in place.
        this.producer = producer;
        return this;
    }

    /**
     * Returns null until create has run.
     */
    public Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        return producer;
    }

}
