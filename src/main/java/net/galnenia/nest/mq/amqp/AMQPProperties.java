package net.galnenia.nest.mq.amqp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content properties of a header frame; each content class defines its own property list.
 */
public abstract class AMQPProperties {

    /**
     * write and read must cover the same properties in the same order and widths.
     */
    public abstract void write(OutputStream out) throws IOException, AMQPException;

    public abstract void read(InputStream in) throws IOException, AMQPException;
}
