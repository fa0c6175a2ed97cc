/*
 * Base of all protocol packets. The header holds the body length as a long, one cmd byte and one
 * status byte, followed by a body that each subclass sizes, writes and parses. write and parse
 * touch the body only when the length is above 0.
 */
package net.galnenia.commons.file.fastdfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.galnenia.commons.util.IOUtils;

public abstract class Pkg {
    protected int cmd;
    protected byte status;

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public void write(OutputStream out, FastDfsLet let) throws IOException {
        final long pkgLen = getPkgLen();
        IOUtils.writeLong(pkgLen,out);
        // Only the low 8 bits of cmd are written.
        out.write(cmd);
        out.write(status);

        if(pkgLen>0){
            writeBody(out, let);
        }
    }

    public void parse(InputStream in, FastDfsLet let) throws IOException {
        final long pkgLen = IOUtils.readLong(in);
        // The received cmd replaces the one the constructor set.
        this.cmd = IOUtils.readByte(in);
        this.status = IOUtils.readByte(in);

        if(pkgLen>0){
            parseBody(in,pkgLen, let);
        }
    }

    /**
     * Fixed-size bodies use this to reject any length other than their own.
     */
    protected void checkPkgLen(long pkgLen) throws IOException{
        long pkgLen1 = getPkgLen();
        if(pkgLen!=pkgLen1){
            throw new FastDfsException("pkglen error,require "+pkgLen1+"but "+pkgLen);
        }
    }

    protected abstract long getPkgLen() throws IOException;

    protected abstract void writeBody(OutputStream out, FastDfsLet let) throws IOException;

    protected abstract void parseBody(InputStream in,long pkgLen, FastDfsLet let) throws IOException;
}
