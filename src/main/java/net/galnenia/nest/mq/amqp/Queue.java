/*
 * Defines the queue-class methods as AMQPMethod types, each with a METHODID and a writeArguments
 * and readArguments pair that encode and decode the same fields in the same order. The requests
 * Declare, Bind, Purge, Delete and Unbind start with a reserved short; all but Unbind then pack
 * their booleans into one octet, and Declare, Bind and Unbind end with a field table. The replies
 * DeclareOk, PurgeOk and DeleteOk hold only what the server sends, exposed through getters, while
 * BindOk and UnbindOk define no arguments.
 */
package net.galnenia.nest.mq.amqp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Methods of the AMQP queue class (class id 50): declare, bind, unbind, purge and delete.
 */
public interface Queue extends AMQPClass {

    /**
     * ClassInfo reads this constant by reflection as the class id given to every nested method.
     */
    int CLASSID = 50;

    /**
     * An empty name asks the server to generate one, returned in DeclareOk. A passive declare only
     * checks that the queue exists.
     */
    final class Declare extends AMQPMethod {
        /**
         * Method ids here are all distinct; ClassInfo keys its method map by them, so a repeated
         * id would hide one of the methods.
         */
        public static final int METHODID = 10;
        private String name;
        /**
         * Each flag is one bit of the octet, in declaration order: passive 1, durable 2, exclusive
         * 4, auto-delete 8, no-wait 16.
         */
        private boolean passive, durable, exclusive, autoDelete, noWait;
        private Map<String, Object> arguments;
        public void setName(String name) {
            this.name = name;
        }
        public void setPassive(boolean passive) {
            this.passive = passive;
        }
        public void setDurable(boolean durable) {
            this.durable = durable;
        }
        public void setExclusive(boolean exclusive) {
            this.exclusive = exclusive;
        }
        public void setAutoDelete(boolean autoDelete) {
            this.autoDelete = autoDelete;
        }
        public void setNoWait(boolean noWait) {
            this.noWait = noWait;
        }
        public void setArguments(Map<String, Object> arguments) {
            this.arguments = arguments;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            // Written as 0 and discarded on read, but it must stay to keep the name at its offset.
            AMQPUtils.writeShort(0, out); //reserved-1
            AMQPUtils.writeShortString(name, out);
            // For example a durable, auto-deleting declare writes 2 | 8 = 10; with all five flags
            // set the octet is 31.
            AMQPUtils.writeOctet((passive ? 1 : 0) | (durable ? 2 : 0) | (exclusive ? 4 : 0)
                    | (autoDelete ? 8 : 0) | (noWait ? 16 : 0), out);
            // The arguments map goes out as a field table after the flags; readArguments reads it
            // back with Object values.
            AMQPUtils.writeFieldTables(arguments, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            // The read mirrors writeArguments step for step; changing the order in one without the
            // other shifts every later field.
            AMQPUtils.readShort(in); //reserved-1
            name = AMQPUtils.readShortString(in);
            int bits = AMQPUtils.readOctet(in);
            passive = (bits & 1) != 0;
            durable = (bits & 2) != 0;
            exclusive = (bits & 4) != 0;
            autoDelete = (bits & 8) != 0;
            noWait = (bits & 16) != 0;
            arguments = AMQPUtils.readFieldTables(in, Object.class);
        }
    }

    final class DeclareOk extends AMQPMethod {
        public static final int METHODID = 11;
        /**
         * There are no setters, so these fields are filled only by readArguments; a DeclareOk
         * built here writes a null name and both counts as 0.
         */
        private String name;
        private int messageCount, consumerCount;
        public String getName() {
            return name;
        }
        public int getMessageCount() {
            return messageCount;
        }
        public int getConsumerCount() {
            return consumerCount;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            // The layout is the queue name followed by two int counts, message count first.
            AMQPUtils.writeShortString(name, out);
            AMQPUtils.writeInt(messageCount, out);
            AMQPUtils.writeInt(consumerCount, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            name = AMQPUtils.readShortString(in);
            messageCount = AMQPUtils.readInt(in);
            consumerCount = AMQPUtils.readInt(in);
        }
    }

    final class Bind extends AMQPMethod {
        public static final int METHODID = 20;
        private String queue, exchange, routingKey;
        private boolean noWait;
        private Map<String, Object> arguments;
        public void setQueue(String queue) {
            this.queue = queue;
        }
        public void setExchange(String exchange) {
            this.exchange = exchange;
        }
        public void setRoutingKey(String routingKey) {
            this.routingKey = routingKey;
        }
        public void setNoWait(boolean noWait) {
            this.noWait = noWait;
        }
        public void setArguments(Map<String, Object> arguments) {
            this.arguments = arguments;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            AMQPUtils.writeShort(0, out); //reserved-1
            // Queue, exchange and routing key go out in this order; all three are short strings,
            // so a swap here or in readArguments would still parse but carry the wrong names.
            AMQPUtils.writeShortString(queue, out);
            AMQPUtils.writeShortString(exchange, out);
            AMQPUtils.writeShortString(routingKey, out);
            // Bind has only the no-wait flag, so the octet is 1 or 0, and readArguments counts any
            // nonzero octet as no-wait.
            AMQPUtils.writeOctet(noWait ? 1 : 0, out);
            AMQPUtils.writeFieldTables(arguments, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            AMQPUtils.readShort(in); //reserved-1
            queue = AMQPUtils.readShortString(in);
            exchange = AMQPUtils.readShortString(in);
            routingKey = AMQPUtils.readShortString(in);
            noWait = AMQPUtils.readOctet(in) != 0;
            arguments = AMQPUtils.readFieldTables(in, Object.class);
        }
    }

    final class BindOk extends AMQPMethod {
        public static final int METHODID = 21;
    }

    /**
     * Removes all messages not awaiting acknowledgment; PurgeOk tells how many.
     */
    final class Purge extends AMQPMethod {
        public static final int METHODID = 30;
        private String queue;
        private boolean noWait;
        public void setQueue(String queue) {
            this.queue = queue;
        }
        public void setNoWait(boolean noWait) {
            this.noWait = noWait;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            AMQPUtils.writeShort(0, out); //reserved-1
            AMQPUtils.writeShortString(queue, out);
            // As in Bind, the single flag is written as 1 or 0 and any nonzero value reads as
            // no-wait.
            AMQPUtils.writeOctet(noWait ? 1 : 0, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            AMQPUtils.readShort(in); //reserved-1
            queue = AMQPUtils.readShortString(in);
            noWait = AMQPUtils.readOctet(in) != 0;
        }
    }

    final class PurgeOk extends AMQPMethod {
        public static final int METHODID = 31;
        /**
         * Filled only by readArguments; a PurgeOk created locally writes 0.
         */
        private int messageCount;
        public int getMessageCount() {
            return messageCount;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            AMQPUtils.writeInt(messageCount, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            messageCount = AMQPUtils.readInt(in);
        }
    }

    final class Delete extends AMQPMethod {
        public static final int METHODID = 40;
        private String name;
        private boolean ifUnused, ifEmpty, noWait;
        public void setName(String name) {
            this.name = name;
        }
        public void setIfUnused(boolean ifUnused) {
            this.ifUnused = ifUnused;
        }
        public void setIfEmpty(boolean ifEmpty) {
            this.ifEmpty = ifEmpty;
        }
        public void setNoWait(boolean noWait) {
            this.noWait = noWait;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            AMQPUtils.writeShort(0, out); //reserved-1
            AMQPUtils.writeShortString(name, out);
            // Delete numbers its flags in its own order: if-unused 1, if-empty 2, no-wait 4;
            // deleting only when unused and empty writes 3.
            AMQPUtils.writeOctet((ifUnused ? 1 : 0) | (ifEmpty ? 2 : 0) | (noWait ? 4 : 0), out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            AMQPUtils.readShort(in); //reserved-1
            name = AMQPUtils.readShortString(in);
            // The same values are tested on read, so an octet of 5 gives if-unused and no-wait but
            // not if-empty.
            int bits = AMQPUtils.readOctet(in);
            ifUnused = (bits & 1) != 0;
            ifEmpty = (bits & 2) != 0;
            noWait = (bits & 4) != 0;
        }
    }

    /**
     * Tells how many messages were deleted with the queue.
     */
    final class DeleteOk extends AMQPMethod {
        public static final int METHODID = 41;
        /**
         * As in PurgeOk, only readArguments sets this count, and a locally created instance writes
         * 0.
         */
        private int messageCount;
        public int getMessageCount() {
            return messageCount;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            AMQPUtils.writeInt(messageCount, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            messageCount = AMQPUtils.readInt(in);
        }
    }

    /**
     * Unlike Bind, carries no no-wait bit.
     */
    final class Unbind extends AMQPMethod {
        public static final int METHODID = 50;
        private String queue, exchange, routingKey;
        private Map<String, Object> arguments;
        public void setQueue(String queue) {
            this.queue = queue;
        }
        public void setExchange(String exchange) {
            this.exchange = exchange;
        }
        public void setRoutingKey(String routingKey) {
            this.routingKey = routingKey;
        }
        public void setArguments(Map<String, Object> arguments) {
            this.arguments = arguments;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            // With no flag octet the routing key is followed directly by the field table, so
            // Unbind cannot share Bind's argument code.
            AMQPUtils.writeShort(0, out); //reserved-1
            AMQPUtils.writeShortString(queue, out);
            AMQPUtils.writeShortString(exchange, out);
            AMQPUtils.writeShortString(routingKey, out);
            AMQPUtils.writeFieldTables(arguments, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            AMQPUtils.readShort(in); //reserved-1
            queue = AMQPUtils.readShortString(in);
            exchange = AMQPUtils.readShortString(in);
            routingKey = AMQPUtils.readShortString(in);
            arguments = AMQPUtils.readFieldTables(in, Object.class);
        }
    }

    /**
     * Like BindOk, adds only its METHODID to AMQPMethod.
     */
    final class UnbindOk extends AMQPMethod {
        public static final int METHODID = 51;
    }
}
