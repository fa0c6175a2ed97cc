package net.galnenia.nest.mq.amqp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Methods of the AMQP channel class (class id 20): opening and closing a channel.
 */
public interface Channel extends AMQPClass {

    int CLASSID = 20;

    /**
     * Carries only the reserved out-of-band short string, always empty.
     */
    final class Open extends AMQPMethod {
        public static final int METHODID = 10;
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            AMQPUtils.writeShortString(null, out); //reserved-1
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            AMQPUtils.readShortString(in); //reserved-1
        }
    }

    /**
     * Carries only a reserved long string (RabbitMQ fills in nothing useful).
     */
    final class OpenOk extends AMQPMethod {
        public static final int METHODID = 11;
        @Override
        protected void writeArguments(OutputStream out) throws IOException, AMQPException {
            // A zero 32-bit length is an empty long string, the only thing OpenOk carries.
            AMQPUtils.writeInt(0, out); //reserved-1
        }
        @Override
        protected void readArguments(InputStream in) throws IOException, AMQPException {
            // The string is read and dropped whatever its length, so later reads start at the
            // right place.
            AMQPUtils.readBytes(in); //reserved-1
        }
    }

    final class Close extends CloseBase {
        public static final int METHODID = 40;
        @Override
        protected String getOwnerName() {
            return "channel";
        }
    }

    /**
     * Has no arguments; it only confirms the close.
     */
    final class CloseOk extends AMQPMethod {
        public static final int METHODID = 41;
    }
}
