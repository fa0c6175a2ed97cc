/*
 * Wraps a request body stream and adds to the shared FileUploadProgress the number of bytes each
 * read actually returned, so progress tracks only data handed to the caller.
 */
package net.galnenia.arachne.fileupload;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * Request body stream that adds every byte read to the upload progress.
 */
public class ProgressInputStream extends ServletInputStream {
    private final ServletInputStream in;
    private final FileUploadProgress info;

    public ProgressInputStream(ServletInputStream in, FileUploadProgress info) {
        this.in = in;
        this.info = info;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // -1 marks the end of the stream and adds nothing.
        if (b >= 0)
            info.addUploaded(1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // Counts n rather than len, since a read may return fewer bytes than asked; 0 and -1 add
        // nothing.
        if (n > 0)
            info.addUploaded(n);
        return n;
    }

    @Override
    public int readLine(byte[] b, int off, int len) throws IOException {
        // Uses the wrapped stream's own readLine and counts its result once.
        int n = in.readLine(b, off, len);
        if (n > 0)
            info.addUploaded(n);
        return n;
    }

    @Override
    public void close() throws IOException {
        // Closing this stream also closes the request stream underneath.
        in.close();
    }
}
