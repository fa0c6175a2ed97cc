package net.galnenia.commons.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that hands every call to the stream returned by {@link #getOutputStream()},
 * so subclasses only say where the data goes and override the calls they change.
 */
public abstract class AbstractOutputStreamProxy extends OutputStream {

    protected abstract OutputStream getOutputStream();

    @Override
    public void write(int b) throws IOException {
        getOutputStream().write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        getOutputStream().write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        getOutputStream().write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        getOutputStream().flush();
    }

    @Override
    public void close() throws IOException {
        getOutputStream().close();
    }
}
