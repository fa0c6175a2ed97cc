/*
 * Defines the exchange-class methods as AMQPMethod types whose writeArguments and readArguments
 * encode and decode their fields in one fixed order: a reserved short, short strings, a single
 * octet packing the boolean flags and, for Declare, a field table. DeclareOk and DeleteOk add only
 * their METHODID and define no arguments of their own.
 */
package net.galnenia.nest.mq.amqp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Methods of the AMQP exchange class (class id 40): declaring and deleting exchanges.
 */
public interface Exchange extends AMQPClass {

    /**
     * ClassInfo reads this constant by reflection and hands it to each nested method type.
     */
    int CLASSID = 40;

    /**
     * The bits after the type are passive, durable, auto-delete, internal and no-wait; only
     * durable and no-wait are ever set here.
     */
    final class Declare extends AMQPMethod {
        public static final int METHODID = 10;
        private String name;
        private String type;
        private boolean durable;
        private boolean noWait;
        private Map<String, Object> arguments;
        public void setName(String name) {
            this.name = name;
        }
        public void setType(String type) {
            this.type = type;
        }
        public void setDurable(boolean durable) {
            this.durable = durable;
        }
        public void setNoWait(boolean noWait) {
            this.noWait = noWait;
        }
        public void setArguments(Map<String, Object> arguments) {
            this.arguments = arguments;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            // The reserved short is always written as 0 and discarded on read, but it must stay so
            // the name begins where the reader expects it.
            AMQPUtils.writeShort(0, out); //reserved-1
            AMQPUtils.writeShortString(name, out);
            AMQPUtils.writeShortString(type, out);
            // Durable is value 2 and no-wait is value 16; a durable no-wait declare writes 18,
            // which readArguments splits back with 18 & 2 and 18 & 16.
            AMQPUtils.writeOctet((durable ? 2 : 0) | (noWait ? 16 : 0), out);
            AMQPUtils.writeFieldTables(arguments, out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            AMQPUtils.readShort(in); //reserved-1
            name = AMQPUtils.readShortString(in);
            type = AMQPUtils.readShortString(in);
            // Only bits 2 and 16 are tested, so any passive, auto-delete or internal bit in a read
            // octet is dropped.
            int bits = AMQPUtils.readOctet(in);
            durable = (bits & 2) != 0;
            noWait = (bits & 16) != 0;
            // Read with Object values, so the map holds whatever types the field table decodes to.
            arguments = AMQPUtils.readFieldTables(in, Object.class);
        }
    }

    final class DeclareOk extends AMQPMethod {
        public static final int METHODID = 11;
    }

    final class Delete extends AMQPMethod {
        public static final int METHODID = 20;
        private String name;
        private boolean ifUnused;
        private boolean noWait;
        public void setName(String name) {
            this.name = name;
        }
        public void setIfUnused(boolean ifUnused) {
            this.ifUnused = ifUnused;
        }
        public void setNoWait(boolean noWait) {
            this.noWait = noWait;
        }
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            AMQPUtils.writeShort(0, out); //reserved-1
            AMQPUtils.writeShortString(name, out);
            // Delete numbers its flags from value 1, unlike Declare: if-unused is 1 and no-wait is
            // 2, so both set writes 3.
            AMQPUtils.writeOctet((ifUnused ? 1 : 0) | (noWait ? 2 : 0), out);
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            AMQPUtils.readShort(in); //reserved-1
            name = AMQPUtils.readShortString(in);
            int bits = AMQPUtils.readOctet(in);
            ifUnused = (bits & 1) != 0;
            noWait = (bits & 2) != 0;
        }
    }

    final class DeleteOk extends AMQPMethod {
        public static final int METHODID = 21;
    }
}
