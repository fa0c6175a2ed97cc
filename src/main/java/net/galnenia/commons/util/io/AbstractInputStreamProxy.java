package net.galnenia.commons.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that hands every call to the stream returned by {@link #getInputStream()}, so
 * subclasses only say where the data comes from and override the calls they change.
 */
public abstract class AbstractInputStreamProxy extends InputStream {

    protected abstract InputStream getInputStream();

    @Override
    public int read() throws IOException {
        return getInputStream().read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return getInputStream().read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return getInputStream().read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return getInputStream().skip(n);
    }

    @Override
    public int available() throws IOException {
        return getInputStream().available();
    }

    @Override
    public void close() throws IOException {
        getInputStream().close();
    }

    @Override
    public void mark(int readlimit) {
        getInputStream().mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
        getInputStream().reset();
    }

    @Override
    public boolean markSupported() {
        return getInputStream().markSupported();
    }
}
