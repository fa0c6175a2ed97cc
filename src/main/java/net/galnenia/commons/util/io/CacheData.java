package net.galnenia.commons.util.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;

/**
 * A write-then-read buffer: bytes stay in memory up to the cache size, and once more arrive
 * everything moves to a temp file. It is an OutputStream for writing and a repeatable Inputable
 * for reading, which may start while writing goes on. clear() drops the data and the temp file.
 * Not thread-safe.
 */
public class CacheData extends OutputStream implements Inputable.RepeatableRead {
    private final int cacheSize;
    private final String cachePath;

    private byte[] buffer;
    private int count;
    private File file;
    private OutputStream fileOut;
    private long size;
    private boolean cleared;

    /**
     * Memory limit IOUtils.cacheSize, temp file in the system temp directory.
     */
    public CacheData() {
        this(IOUtils.cacheSize);
    }

    public CacheData(int cacheSize) {
        this(cacheSize, null);
    }

    /**
     * @param cacheSize bytes kept in memory before spilling to a file
     * @param cachePath directory of the temp file; null for the system temp directory
     */
    public CacheData(int cacheSize, String cachePath) {
        this.cacheSize = cacheSize;
        this.cachePath = cachePath;
    }

    /**
     * Reads the stream to its end, closes it and keeps its content.
     */
    public CacheData(InputStream in) throws IOException {
        this();
        IOUtils.copyStream(in, this);
        flushData();
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len <= 0) {
            return;
        }
        cleared = false;
        if (file == null && count + len <= cacheSize) {
            if (buffer == null || buffer.length < count + len) {
                int capacity = buffer == null ? Math.max(len, 1024) : Math.max(count + len, buffer.length * 2);
                buffer = Arrays.copyOf(buffer == null ? new byte[0] : buffer, Math.min(capacity, cacheSize));
            }
            System.arraycopy(b, off, buffer, count, len);
            count += len;
        } else {
            if (file == null) {
                spill();
            }
            getFileOut().write(b, off, len);
        }
        size += len;
    }

    private void spill() throws IOException {
        if (cachePath == null) {
            file = File.createTempFile("cache", ".tmp");
        } else {
            file = IOUtils.createTempFile(cachePath, "tmp");
        }
        if (count > 0) {
            getFileOut().write(buffer, 0, count);
        }
        buffer = null;
        count = 0;
    }

    private OutputStream getFileOut() throws IOException {
        if (fileOut == null) {
            fileOut = new BufferedOutputStream(new FileOutputStream(file, true));
        }
        return fileOut;
    }

    /**
     * Pushes bytes still held in the file writer to the temp file; reads call it themselves.
     */
    public void flushData() throws IOException {
        if (fileOut != null) {
            fileOut.flush();
        }
    }

    /**
     * Flushes and releases the file handle; writing later reopens the file and appends.
     */
    @Override
    public void close() throws IOException {
        if (fileOut != null) {
            try {
                fileOut.close();
            } finally {
                fileOut = null;
            }
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        flushData();
        if (file != null) {
            return new IOUtils.FileNameInputStream(file);
        }
        return new ByteArrayInputStream(buffer == null ? new byte[0] : buffer, 0, count);
    }

    /**
     * @param clearOnClose when true, closing the returned stream also clears this data, for a
     *                     stream handed to a caller who will not see the CacheData again
     */
    public InputStream getInputStream(boolean clearOnClose) throws IOException {
        InputStream in = getInputStream();
        if (!clearOnClose) {
            return in;
        }
        return new InputStreamProxy(in) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    clear();
                }
            }
        };
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        flushData();
        if (file != null) {
            IOUtils.fileToStream(file, out);
        } else if (count > 0) {
            out.write(buffer, 0, count);
        }
    }

    @Override
    public void saveAs(String filepath) throws IOException {
        flushData();
        if (file != null) {
            IOUtils.copyFile(file, IOUtils.getFileWithMkdirs(filepath));
        } else {
            IOUtils.bytesToFile(getBytes(), IOUtils.getFileWithMkdirs(filepath));
        }
    }

    /**
     * A copy of the content.
     */
    @Override
    public byte[] getBytes() throws IOException {
        flushData();
        if (file != null) {
            return IOUtils.fileToBytes(file);
        }
        return buffer == null ? new byte[0] : Arrays.copyOf(buffer, count);
    }

    @Override
    public long size() {
        return size;
    }

    /**
     * False once cleared, or when the temp file has gone.
     */
    public boolean exists() {
        return !cleared && (file == null || file.exists());
    }

    /**
     * Drops the content and deletes the temp file; the object can be written again afterwards.
     */
    public void clear() {
        try {
            close();
        } catch (IOException ex) {
            // the file is deleted anyway
        }
        if (file != null) {
            file.delete();
            file = null;
        }
        buffer = null;
        count = 0;
        size = 0;
        cleared = true;
    }
}
