/*
 * Plain holder for the details of a stored file: its size, creation time, CRC32 and source
 * address. QueryFileResp.toFile fills it and stores the creation time already multiplied by 1000.
 */
package net.galnenia.commons.file.fastdfs;

/**
 * 远程文件信息
 */
public class FastDfsFileInfo {
    private long fileSize;
    private long createTimestamp;
    private long crc32;
    private String sourceIdAddr;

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
}
