/*
 * Wraps a source of input data behind one interface so callers can read it as a stream, copy it to
 * an output stream, save it to a path, load it as a byte array or ask its size. StreamInput wraps
 * a single stream that its methods consume. FileInput and ByteInput hold a file or an array that
 * can be read again, and they are marked RepeatableRead. AbstractInput derives the remaining
 * operations from whichever of getInputStream or writeTo a subclass supplies.
 */
package net.galnenia.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.galnenia.commons.util.io.CacheData;

/**
 * 输入数据封装,可以从流，字节码，文件输出数据
 */
public interface Inputable {

    InputStream getInputStream() throws IOException;

    void writeTo(OutputStream out) throws IOException;

    void saveAs(String filepath) throws IOException;

    byte[] getBytes() throws IOException;

    long size() throws IOException;

    /**
     * Marker with no methods, implemented by FileInput and ByteInput, whose data stays in place
     * between reads.
     */
    interface RepeatableRead extends Inputable {
    }

    /**
     * Every method reads from the one wrapped stream, so once a call has read it to the end, later
     * calls see no data; it is not marked RepeatableRead.
     */
    class StreamInput implements Inputable {
        private InputStream in;

        public StreamInput(InputStream in) {
            this.in = in;
        }

        public InputStream getInputStream() throws IOException {
            return in;
        }

        public void writeTo(OutputStream out) throws IOException {
            IOUtils.copyStream(in, out);
        }

        public void saveAs(String filepath) throws IOException {
            IOUtils.streamToFile(in, IOUtils.getFileWithMkdirs(filepath));
        }

        public byte[] getBytes() throws IOException {
            return IOUtils.streamToBytes(in);
        }

        public long size() throws IOException {
            // A FileNameInputStream exposes its file, so the full file length is returned; any
            // other stream gives only what available() reports, the bytes readable without
            // blocking.
            if (in instanceof IOUtils.FileNameInputStream)
                return ((IOUtils.FileNameInputStream) in).getFile().length();
            return in.available();
        }
    }

    class FileInput implements RepeatableRead {
        private File file;
        /**
         * False unless a constructor sets it; it decides whether saveAs copies the file or moves
         * it.
         */
        private boolean readOnly;

        public FileInput(File file) {
            this.file = file;
        }

        public FileInput(File file, boolean readOnly) {
            this.file = file;
            this.readOnly = readOnly;
        }

        public FileInput(String file) {
            this.file = new File(file);
        }

        public FileInput(String file, boolean readOnly) {
            this.file = new File(file);
            this.readOnly = readOnly;
        }

        public InputStream getInputStream() throws IOException {
            return new IOUtils.FileNameInputStream(file);
        }

        public void saveAs(String filepath) throws IOException {
            File f = IOUtils.getFileWithMkdirs(filepath);
            // Saving onto the same file, compared by canonical path, only rebinds the field; going
            // on would delete the source before moving it.
            if (f.getCanonicalFile().equals(file.getCanonicalFile())) {
                file = f;
                return;
            }
            // Any file already at the target is deleted first, and a failed delete stops the save
            // with an IOException.
            if (f.exists()) {
                if (!f.delete()) {
                    throw new IOException("delete file fail! path:" + filepath);
                }
            }
            // A read-only input keeps its file and copies it; otherwise the file is renamed, so
            // the old path no longer holds the data.
            if (readOnly) {
                IOUtils.copyFile(file, f);
            } else {
                if (!file.renameTo(f)) {
                    throw new IOException("save file fail! path:" + filepath);
                }
            }
            // Later reads and saves use the new location.
            file = f;
        }

        public byte[] getBytes() throws IOException {
            return IOUtils.fileToBytes(file);
        }

        public long size() {
            return file.length();
        }

        public void writeTo(OutputStream out) throws IOException {
            IOUtils.fileToStream(file, out);
        }

        public File getFile() {
            return file;
        }
    }

    class ByteInput implements RepeatableRead {
        public static final ByteInput EMPTY = new ByteInput(new byte[0]);

        private byte[] bytes;

        public ByteInput(byte[] bytes) {
            this.bytes = bytes;
        }

        public InputStream getInputStream() throws IOException {
            return IOUtils.byteArrayInputStream(bytes);
        }

        public void writeTo(OutputStream out) throws IOException {
            IOUtils.bytesToStream(bytes, out);
        }

        public void saveAs(String filepath) throws IOException {
            IOUtils.bytesToFile(bytes, IOUtils.getFileWithMkdirs(filepath));
        }

        public byte[] getBytes() throws IOException {
            // Returns the held array itself, not a copy, so changes the caller makes show in later
            // reads.
            return bytes;
        }

        public long size() {
            return bytes.length;
        }
    }

    /**
     * getInputStream and writeTo are each built on the other, so a subclass must override at least
     * one; with neither, the two calls recurse without end.
     */
    abstract class AbstractInput implements Inputable {
        public InputStream getInputStream() throws IOException {
            // The whole content is written into a CacheData buffer and flushed before its stream
            // is handed out.
            CacheData cacheData = new CacheData();
            writeTo(cacheData);
            cacheData.flushData();
            return cacheData.getInputStream();
        }

        public void writeTo(OutputStream out) throws IOException {
            IOUtils.copyStream(getInputStream(), out);
        }

        public void saveAs(String filepath) throws IOException {
            // Closed in finally so the file handle is released even when writeTo throws.
            OutputStream out = new FileOutputStream(IOUtils.getFileWithMkdirs(filepath));
            try {
                writeTo(out);
            } finally {
                IOUtils.close(out);
            }
        }

        public byte[] getBytes() throws IOException {
            // size() is cast to int to presize the buffer; the base size() returns 0, so without
            // an override the buffer grows as writeTo fills it.
            int size = (int) size();
            ByteArrayOutputStream out;
            if (size > 0) {
                out = new ByteArrayOutputStream(size);
            } else {
                out = new ByteArrayOutputStream(size);
            }
            writeTo(out);
            return out.toByteArray();
        }

        public long size() throws IOException {
            return 0;
        }
    }


}
