/*
 * Wraps the delivery metadata of one received message together with the channel it arrived on, so
 * the receiver can settle it by sending Basic.Ack or Basic.Reject with the stored delivery tag. It
 * is built either from a pushed Basic.Deliver or from a Basic.GetOk, and acked records whether one
 * of the settle calls has completed.
 */
package net.galnenia.nest.mq.amqp;

import java.io.IOException;

public class Deliver {

    private AMQPChannel channel;
    private String consumerTag;
    private long deliveryTag;
    private boolean redelivered;
    private String exchange;
    private String routingKey;
    /**
     * Set only after sendMethod returns, by ack and reject alike; if sending throws, it stays
     * false.
     */
    private boolean acked;


    Deliver(AMQPChannel channel, Basic.Deliver deliver) {
        this.channel = channel;
        this.consumerTag = deliver.getConsumerTag();
        this.deliveryTag = deliver.getDeliveryTag();
        this.redelivered = deliver.isRedelivered();
        this.exchange = deliver.getExchange();
        this.routingKey = deliver.getRoutingKey();
    }

    /**
     * No consumer tag is copied here, so consumerTag stays null for objects built from a GetOk.
     */
    Deliver(AMQPChannel channel, Basic.GetOk getOk) {
        this.channel = channel;
        this.deliveryTag = getOk.getDeliveryTag();
        this.redelivered = getOk.isRedelivered();
        this.exchange = getOk.getExchange();
        this.routingKey = getOk.getRoutingKey();
    }

    public AMQPChannel getChannel() {
        return channel;
    }

    public void setChannel(AMQPChannel channel) {
        this.channel = channel;
    }

    public String getConsumerTag() {
        return consumerTag;
    }

    public void setConsumerTag(String consumerTag) {
        this.consumerTag = consumerTag;
    }

    public boolean isRedelivered() {
        return redelivered;
    }

    public void setRedelivered(boolean redelivered) {
        this.redelivered = redelivered;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

    boolean isAcked() {
        return acked;
    }


    /**
     * multiple is passed straight to Basic.Ack; the delivery tag is the one captured at
     * construction, and no setter can change it.
     */
    public void ack(boolean multiple) throws IOException, AMQPException {
        Basic.Ack r = new Basic.Ack();
        r.setDeliveryTag(this.deliveryTag);
        r.setMultiple(multiple);
        channel.sendMethod(r);
        acked = true;
    }

    public void ack() throws IOException, AMQPException {
        ack(false);
    }

    /**
     * requeue is passed straight to Basic.Reject; the no-argument form passes false.
     */
    public void reject(boolean requeue) throws IOException, AMQPException {
        Basic.Reject r = new Basic.Reject();
        r.setDeliveryTag(this.deliveryTag);
        r.setRequeue(requeue);
        channel.sendMethod(r);
        acked = true;
    }

    public void reject() throws IOException, AMQPException {
        reject(false);
    }
}
