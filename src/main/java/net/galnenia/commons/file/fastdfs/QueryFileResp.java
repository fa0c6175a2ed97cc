/*
 * Response with cmd 100 and a fixed 40-byte body: file size, creation time and CRC32 as three
 * longs, then a 16-byte source address field. parseBody rejects any other nonzero length. toFile
 * copies the values into a FastDfsFileInfo.
 */
package net.galnenia.commons.file.fastdfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.galnenia.commons.util.IOUtils;

public class QueryFileResp extends Pkg{
    private long fileSize;
    private long createTimestamp;
    private long crc32;
    private String sourceIdAddr;

    public QueryFileResp(){
        this.cmd = 100;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public long getCrc32() {
        return crc32;
    }

    public void setCrc32(long crc32) {
        this.crc32 = crc32;
    }

    public String getSourceIdAddr() {
        return sourceIdAddr;
    }

    public void setSourceIdAddr(String sourceIdAddr) {
        this.sourceIdAddr = sourceIdAddr;
    }

    @Override
    protected long getPkgLen() {
        // Three 8-byte longs plus the 16-byte field: 24 + 16 = 40.
        return 8*3+16;
    }

    @Override
    protected void writeBody(OutputStream out, FastDfsLet let) throws IOException {
        IOUtils.writeLong(fileSize,out);
        IOUtils.writeLong(createTimestamp,out);
        IOUtils.writeLong(crc32,out);
        IOUtils.writeString(out,sourceIdAddr,16);
    }

    @Override
    protected void parseBody(InputStream in, long pkgLen, FastDfsLet let) throws IOException {
        checkPkgLen(pkgLen);

        fileSize = IOUtils.readLong(in);
        createTimestamp = IOUtils.readLong(in);
        crc32 = IOUtils.readLong(in);
        sourceIdAddr = IOUtils.readString(in,16);
    }

    /**
     * Returns null for any nonzero status. The creation time is multiplied by 1000, so 1500
     * becomes 1500000. With status 0 and a zero-length body, parseBody never ran and every value
     * stays 0.
     */
    public FastDfsFileInfo toFile() {
        if(this.status!=0){
            return null;
        }
        FastDfsFileInfo file = new FastDfsFileInfo();
        file.setFileSize(this.fileSize);
        file.setCreateTimestamp(this.createTimestamp*1000);
        file.setCrc32(this.crc32);
        file.setSourceIdAddr(this.sourceIdAddr);
        return file;
    }
}
