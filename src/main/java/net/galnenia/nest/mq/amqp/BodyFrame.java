package net.galnenia.nest.mq.amqp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content body frame: one chunk of a message body. Only the first size bytes of data are the
 * payload, so one buffer can be reused for every chunk.
 */
public class BodyFrame extends AMQPFrame {

    private byte[] data;

    private int size;

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setSize(int size) {
        // size must not exceed data.length, or writeTo fails with IndexOutOfBoundsException.
        this.size = size;
    }

    /**
     * Writes the payload bytes to out.
     */
    public void writeTo(OutputStream out) throws IOException {
        out.write(data, 0, size);
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public void writePayload(OutputStream out) throws IOException, AMQPException {
        writeTo(out);
    }

    @Override
    public void readPayload(InputStream in, int size) throws IOException, AMQPException {
        // readNBytes stops early at end of stream, so size is the count actually read and may be
        // less than asked.
        this.data = in.readNBytes(size);
        this.size = data.length;
    }
}
