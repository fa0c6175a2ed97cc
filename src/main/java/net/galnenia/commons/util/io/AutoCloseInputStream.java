package net.galnenia.commons.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Closes the wrapped stream as soon as a read reaches its end, for streams handed to code that
 * reads them fully but never closes them (a JDBC driver, for example). Closing twice is harmless.
 */
public class AutoCloseInputStream extends InputStreamProxy {
    private boolean closed;

    public AutoCloseInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        if (closed) {
            return -1;
        }
        int b = super.read();
        if (b < 0) {
            close();
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (closed) {
            return -1;
        }
        int n = super.read(b, off, len);
        if (n < 0) {
            close();
        }
        return n;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int available() throws IOException {
        return closed ? 0 : super.available();
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            super.close();
        }
    }
}
