/*
 * Base class for AMQP wire frames. It writes and reads the shared envelope: a type octet, a 16-bit
 * channel, a 32-bit payload size, the payload and the end octet 0xCE. Subclasses encode and decode
 * the payload. readFrame consumes the type octet to choose the subclass, so read() starts at the
 * channel field.
 */
package net.galnenia.nest.mq.amqp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AMQPFrame {
    private int channel;

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public abstract int getType();

    public abstract void writePayload(OutputStream os) throws IOException, AMQPException;

    public abstract void readPayload(InputStream is, int size) throws IOException, AMQPException;

    public void write(OutputStream os) throws IOException, AMQPException {
        // The payload is buffered first because its size is written before it. Holding the
        // stream's monitor keeps one frame's envelope from interleaving with another writer's.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writePayload(bos);
        synchronized (os) {
            AMQPUtils.writeOctet(getType(), os);
            AMQPUtils.writeShort(channel, os);
            AMQPUtils.writeInt(bos.size(), os);
            bos.writeTo(os);
            os.write(0xCE);
            os.flush();
        }
    }

    public void read(InputStream is) throws IOException, AMQPException {
        channel = AMQPUtils.readShort(is);
        int size = AMQPUtils.readInt(is);
        if (size < 0) {
            throw new IOException("invalid frame size " + size);
        }
        // Reads in chunks of at most 8192 bytes, so a large claimed size allocates no big buffer
        // up front; a stream that ends early raises EOFException.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] buf = new byte[Math.min(size, 8192)];
        int read = 0;
        while (read < size) {
            int count = is.read(buf, 0, Math.min(buf.length, size - read));
            if (count < 0) {
                throw new EOFException();
            }
            bos.write(buf, 0, count);
            read += count;
        }
        byte[] bs = bos.toByteArray();
        if (AMQPUtils.readOctet(is) != 0xCE) {
            throw new IOException("end of the frame require 206!");
        }
        // The subclass parses an in-memory copy, so it cannot read past this frame.
        readPayload(new ByteArrayInputStream(bs), size);
    }

    public static AMQPFrame readFrame(InputStream is) throws IOException, AMQPException {
        int type = AMQPUtils.readOctet(is);
        // Type 8 is a heartbeat: channel, size and end octet are read and discarded, and the
        // shared instance is returned. Types 1, 2 and 3 map to method, header and body frames; any
        // other type is an error.
        if (type == 8) {
            AMQPUtils.readShort(is);
            AMQPUtils.readInt(is);
            AMQPUtils.readOctet(is);
            return HeartbeatFrame.INSTANCE;
        } else {
            AMQPFrame frame;
            if (type == 1) {
                frame = new MethodFrame();
            } else if (type == 2) {
                frame = new HeaderFrame();
            } else if (type == 3) {
                frame = new BodyFrame();
            } else {
                throw new AMQPException("error frame type " + type);
            }
            frame.read(is);
            return frame;
        }
    }
}
