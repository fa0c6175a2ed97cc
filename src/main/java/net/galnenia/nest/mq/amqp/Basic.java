/*
 * Each nested class is one basic-class method. It holds that method's arguments as fields and
 * serializes them through AMQPUtils in protocol field order, with writeArguments and readArguments
 * mirroring each other exactly. METHODID pairs with CLASSID to identify the method. Consecutive
 * booleans are packed into one octet, the first flag in bit 0. Reserved shorts are written as zero
 * and discarded on read. ConsumeOk, Deliver and GetOk expose only getters, so their fields are
 * filled solely by readArguments.
 */
package net.galnenia.nest.mq.amqp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Methods of the AMQP basic class (class id 60): qos, consumers, publishing, get, acknowledgment
 * and recovery. Publish, Deliver and GetOk are followed by a header frame and body frames.
 */
public interface Basic extends AMQPClass {

    /**
     * Class id shared by every method declared in this interface; each nested METHODID is unique
     * only within it.
     */
    int CLASSID = 60;

    /**
     * Limits unacknowledged deliveries by size and count, for the channel or, with global, the
     * connection.
     */
    final class Qos extends AMQPMethod {
        public static final int METHODID = 10;
        /**
         * prefetchSize is written as 32 bits and prefetchCount as 16. A count above 65535 keeps
         * only its low 16 bits, so 65536 goes out as 0.
         */
        private int prefetchSize, prefetchCount;
        private boolean global;
        public void setPrefetchSize(int prefetchSize) {
            this.prefetchSize = prefetchSize;
        }
        public void setPrefetchCount(int prefetchCount) {
            this.prefetchCount = prefetchCount;
        }
        public void setGlobal(boolean global) {
            this.global = global;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            AMQPUtils.writeInt(prefetchSize, out);
            AMQPUtils.writeShort(prefetchCount, out);
            // global is the only flag, so it takes bit 0 of its own octet.
            AMQPUtils.writeOctet(global ? 1 : 0, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            // readInt is signed, so a size above Integer.MAX_VALUE on the wire reads as negative.
            prefetchSize = AMQPUtils.readInt(in);
            prefetchCount = AMQPUtils.readShort(in);
            global = AMQPUtils.readOctet(in) != 0;
        }
    }

    /**
     * Has no arguments: the reply only confirms that the qos settings took effect.
     */
    final class QosOk extends AMQPMethod {
        public static final int METHODID = 11;
    }

    /**
     * An empty consumer tag lets the server generate one, returned in ConsumeOk.
     */
    final class Consume extends AMQPMethod {
        public static final int METHODID = 20;
        /**
         * A null queue or consumer tag is written as an empty short string, which is how an empty
         * tag reaches the server.
         */
        private String queue, consumerTag;
        private boolean noLocal, noAck, exclusive, noWait;
        private Map<String, Object> arguments;
        public void setQueue(String queue) {
            this.queue = queue;
        }
        public String getConsumerTag() {
            return consumerTag;
        }
        public void setConsumerTag(String consumerTag) {
            this.consumerTag = consumerTag;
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
        public void setExclusive(boolean exclusive) {
            this.exclusive = exclusive;
        }
        public boolean isNoWait() {
            return noWait;
        }
        public void setNoWait(boolean noWait) {
            this.noWait = noWait;
        }
        public void setArguments(Map<String, Object> arguments) {
            this.arguments = arguments;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            // The reserved short is always zero, ahead of the queue name.
            AMQPUtils.writeShort(0, out); //reserved-1
            AMQPUtils.writeShortString(queue, out);
            AMQPUtils.writeShortString(consumerTag, out);
            // Four flags share one octet, bit 0 upward: noLocal=1, noAck=2, exclusive=4, noWait=8.
            // noAck together with exclusive gives 6.
            AMQPUtils.writeOctet((noLocal ? 1 : 0) | (noAck ? 2 : 0) | (exclusive ? 4 : 0) | (noWait ? 8 : 0), out);
            // Null arguments go out as an empty table, four zero bytes.
            AMQPUtils.writeFieldTables(arguments, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            // The reserved short is consumed only to keep the stream aligned; its value is
            // dropped.
            AMQPUtils.readShort(in); //reserved-1
            queue = AMQPUtils.readShortString(in);
            consumerTag = AMQPUtils.readShortString(in);
            int bits = AMQPUtils.readOctet(in);
            noLocal = (bits & 1) != 0;
            noAck = (bits & 2) != 0;
            exclusive = (bits & 4) != 0;
            noWait = (bits & 8) != 0;
            // This always yields a map, empty rather than null when the table has no entries.
            arguments = AMQPUtils.readFieldTables(in, Object.class);
        }
    }

    final class ConsumeOk extends AMQPMethod {
        public static final int METHODID = 21;
        /**
         * Set only by readArguments; this is the tag the server assigned or echoed.
         */
        private String consumerTag;
        public String getConsumerTag() {
            return consumerTag;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            AMQPUtils.writeShortString(consumerTag, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            consumerTag = AMQPUtils.readShortString(in);
        }
    }

    final class Cancel extends AMQPMethod {
        public static final int METHODID = 30;
        private String consumerTag;
        private boolean noWait;
        public void setConsumerTag(String consumerTag) {
            this.consumerTag = consumerTag;
        }
        public void setNoWait(boolean noWait) {
            this.noWait = noWait;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            AMQPUtils.writeShortString(consumerTag, out);
            // noWait alone occupies bit 0 of its octet.
            AMQPUtils.writeOctet(noWait ? 1 : 0, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            consumerTag = AMQPUtils.readShortString(in);
            noWait = AMQPUtils.readOctet(in) != 0;
        }
    }

    /**
     * Echoes the cancelled consumer tag.
     */
    final class CancelOk extends AMQPMethod {
        public static final int METHODID = 31;
        private String consumerTag;
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            AMQPUtils.writeShortString(consumerTag, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            // Reading the tag is still needed to consume the whole argument list.
            consumerTag = AMQPUtils.readShortString(in);
        }
    }

    final class Publish extends AMQPMethod {
        public static final int METHODID = 40;
        private String exchange, routingKey;
        private boolean mandatory, immediate;
        public void setExchange(String exchange) {
            this.exchange = exchange;
        }
        public void setRoutingKey(String routingKey) {
            this.routingKey = routingKey;
        }
        public void setMandatory(boolean mandatory) {
            this.mandatory = mandatory;
        }
        public void setImmediate(boolean immediate) {
            this.immediate = immediate;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            // Same reserved-short prefix as Consume and Get. A null exchange is written as an
            // empty short string.
            AMQPUtils.writeShort(0, out); //reserved-1
            AMQPUtils.writeShortString(exchange, out);
            AMQPUtils.writeShortString(routingKey, out);
            // mandatory is 1 and immediate is 2, so both set gives 3.
            AMQPUtils.writeOctet((mandatory ? 1 : 0) | (immediate ? 2 : 0), out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            AMQPUtils.readShort(in); //reserved-1
            exchange = AMQPUtils.readShortString(in);
            routingKey = AMQPUtils.readShortString(in);
            int bits = AMQPUtils.readOctet(in);
            mandatory = (bits & 1) != 0;
            immediate = (bits & 2) != 0;
        }
    }

    /**
     * Pushed by the server to a consumer.
     */
    final class Deliver extends AMQPMethod {
        public static final int METHODID = 60;
        private String consumerTag;
        /**
         * The full 64-bit tag, read signed. It is the number Ack and Reject take through
         * setDeliveryTag to name this message.
         */
        private long deliveryTag;
        private boolean redelivered;
        private String exchange, routingKey;
        public String getConsumerTag() {
            return consumerTag;
        }
        public long getDeliveryTag() {
            return deliveryTag;
        }
        public boolean isRedelivered() {
            return redelivered;
        }
        public String getExchange() {
            return exchange;
        }
        public String getRoutingKey() {
            return routingKey;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            // Field order: consumer tag, delivery tag, redelivered octet, exchange, routing key.
            // GetOk uses the same layout without the consumer tag and with a message count
            // appended.
            AMQPUtils.writeShortString(consumerTag, out);
            AMQPUtils.writeLong(deliveryTag, out);
            AMQPUtils.writeOctet(redelivered ? 1 : 0, out);
            AMQPUtils.writeShortString(exchange, out);
            AMQPUtils.writeShortString(routingKey, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            consumerTag = AMQPUtils.readShortString(in);
            deliveryTag = AMQPUtils.readLong(in);
            // Any non-zero octet means the message was delivered before.
            redelivered = AMQPUtils.readOctet(in) != 0;
            exchange = AMQPUtils.readShortString(in);
            routingKey = AMQPUtils.readShortString(in);
        }
    }

    final class Get extends AMQPMethod {
        public static final int METHODID = 70;
        private String queue;
        private boolean noAck;
        public void setQueue(String queue) {
            this.queue = queue;
        }
        public void setNoAck(boolean noAck) {
            this.noAck = noAck;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            AMQPUtils.writeShort(0, out); //reserved-1
            AMQPUtils.writeShortString(queue, out);
            // noAck is the only flag, in bit 0.
            AMQPUtils.writeOctet(noAck ? 1 : 0, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            AMQPUtils.readShort(in); //reserved-1
            queue = AMQPUtils.readShortString(in);
            noAck = AMQPUtils.readOctet(in) != 0;
        }
    }

    /**
     * The message count is what is left in the queue after this message.
     */
    final class GetOk extends AMQPMethod {
        public static final int METHODID = 71;
        private long deliveryTag;
        private boolean redelivered;
        private String exchange, routingKey;
        /**
         * readInt is signed, so a count above Integer.MAX_VALUE would read as negative.
         */
        private int messageCount;
        public long getDeliveryTag() {
            return deliveryTag;
        }
        public boolean isRedelivered() {
            return redelivered;
        }
        public String getExchange() {
            return exchange;
        }
        public String getRoutingKey() {
            return routingKey;
        }
        public int getMessageCount() {
            return messageCount;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            AMQPUtils.writeLong(deliveryTag, out);
            AMQPUtils.writeOctet(redelivered ? 1 : 0, out);
            AMQPUtils.writeShortString(exchange, out);
            AMQPUtils.writeShortString(routingKey, out);
            AMQPUtils.writeInt(messageCount, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            deliveryTag = AMQPUtils.readLong(in);
            redelivered = AMQPUtils.readOctet(in) != 0;
            exchange = AMQPUtils.readShortString(in);
            routingKey = AMQPUtils.readShortString(in);
            messageCount = AMQPUtils.readInt(in);
        }
    }

    /**
     * Carries only the reserved cluster-id short string.
     */
    final class GetEmpty extends AMQPMethod {
        public static final int METHODID = 72;
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            // Null becomes a single zero length octet, that is, an empty short string.
            AMQPUtils.writeShortString(null, out); //reserved-1
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            // The value is read and discarded so that the stream stays positioned after the
            // arguments.
            AMQPUtils.readShortString(in); //reserved-1
        }
    }

    final class Ack extends AMQPMethod {
        public static final int METHODID = 80;
        private long deliveryTag;
        /**
         * With multiple set, every unacknowledged tag up to and including deliveryTag is settled;
         * for example, tag 5 settles 1 through 5.
         */
        private boolean multiple;
        public void setDeliveryTag(long deliveryTag) {
            this.deliveryTag = deliveryTag;
        }
        public void setMultiple(boolean multiple) {
            this.multiple = multiple;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            AMQPUtils.writeLong(deliveryTag, out);
            // multiple takes bit 0 of the final octet, after the 64-bit tag.
            AMQPUtils.writeOctet(multiple ? 1 : 0, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            deliveryTag = AMQPUtils.readLong(in);
            multiple = AMQPUtils.readOctet(in) != 0;
        }
    }

    final class Reject extends AMQPMethod {
        public static final int METHODID = 90;
        private long deliveryTag;
        /**
         * false asks the server not to put the message back on its queue; true returns it for
         * another delivery.
         */
        private boolean requeue;
        public void setDeliveryTag(long deliveryTag) {
            this.deliveryTag = deliveryTag;
        }
        public void setRequeue(boolean requeue) {
            this.requeue = requeue;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            AMQPUtils.writeLong(deliveryTag, out);
            // The layout matches Ack: the 64-bit tag, then one flag octet.
            AMQPUtils.writeOctet(requeue ? 1 : 0, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            deliveryTag = AMQPUtils.readLong(in);
            requeue = AMQPUtils.readOctet(in) != 0;
        }
    }

    /**
     * Asks for redelivery of unacknowledged messages with no reply.
     */
    final class RecoverAsync extends AMQPMethod {
        /**
         * The layout is identical to Recover; only the method id differs, and no RecoverOk
         * follows.
         */
        public static final int METHODID = 100;
        private boolean requeue;
        public void setRequeue(boolean requeue) {
            this.requeue = requeue;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            AMQPUtils.writeOctet(requeue ? 1 : 0, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            requeue = AMQPUtils.readOctet(in) != 0;
        }
    }

    /**
     * The reply is RecoverOk, method 111.
     */
    final class Recover extends AMQPMethod {
        public static final int METHODID = 110;
        private boolean requeue;
        public void setRequeue(boolean requeue) {
            this.requeue = requeue;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            // requeue is the sole argument, bit 0 of one octet.
            AMQPUtils.writeOctet(requeue ? 1 : 0, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            requeue = AMQPUtils.readOctet(in) != 0;
        }
    }

    final class RecoverOk extends AMQPMethod {
        public static final int METHODID = 111;
    }
}
