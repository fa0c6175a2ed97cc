package net.galnenia.commons.file.fastdfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.galnenia.commons.util.IOUtils;

/**
 * Tracker reply naming a storage server: a 16-byte group, a 15-byte ip and an 8-byte port (39
 * bytes). It answers fetch and update queries.
 */
public class StoreResp extends Pkg {
    private String groupName;
    private String ip;
    /**
     * Sent as 8 bytes, though it is narrowed to int when connecting.
     */
    private long port;

    public StoreResp() {
        this.cmd = 100;
    }

    public String getIp() {
        return ip;
    }

    public long getPort() {
        return port;
    }

    @Override
    protected long getPkgLen() {
        // Fixed at 39; a reply of any other length fails checkPkgLen in parseBody.
        return 16 + 15 + 8;
    }

    @Override
    protected void writeBody(OutputStream out, FastDfsLet let) throws IOException {
        // The fields are written in the same order and widths that parseBody reads.
        IOUtils.writeString(out, groupName, 16);
        IOUtils.writeString(out, ip, 15);
        IOUtils.writeLong(port, out);
    }

    @Override
    protected void parseBody(InputStream in, long pkgLen, FastDfsLet let) throws IOException {
        // getPkgLen is the subclass's own length, so QueryStoreResp checks its 40 bytes here
        checkPkgLen(pkgLen);
        groupName = IOUtils.readString(in, 16);
        ip = IOUtils.readString(in, 15);
        port = IOUtils.readLong(in);
    }
}
