package net.galnenia.commons.file.fastdfs;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.io.CacheData;

/**
 * A packet whose body is file content; as it is, the reply (command 100) to a download request.
 */
public class DataPkg extends Pkg {
    protected CacheData data;

    public DataPkg() {
        this.cmd = 100;
    }

    public CacheData getData() {
        return data;
    }

    /**
     * Sets the content to send, or the buffer a parsed body is written to (a new one when unset).
     */
    public void setData(CacheData data) {
        this.data = data;
    }

    @Override
    protected long getPkgLen() throws IOException {
        // The body length is the buffer's size, or 0 when no buffer is set.
        return data == null ? 0 : data.size();
    }

    @Override
    protected void writeBody(OutputStream out, FastDfsLet let) throws IOException {
        data.writeTo(out);
    }

    @Override
    protected void parseBody(InputStream in, long pkgLen, FastDfsLet let) throws IOException {
        if (data == null) {
            data = new CacheData();
        }
        // A zero-length body copies nothing; a copy shorter than pkgLen means the stream ended
        // before the body did.
        if (pkgLen > 0 && IOUtils.copyStream(in, data, pkgLen) != pkgLen) {
            throw new EOFException();
        }
        // Flushed even when nothing was copied, so an empty body still leaves a finished buffer.
        data.flushData();
    }
}
