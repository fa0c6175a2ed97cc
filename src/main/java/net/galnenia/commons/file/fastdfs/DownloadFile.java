package net.galnenia.commons.file.fastdfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.galnenia.commons.util.IOUtils;

/**
 * Command 14, download a file: an 8-byte offset and an 8-byte byte count (0 and 0 for the whole
 * file, the only form sent), then the group and file name. The reply is a DataPkg.
 */
public class DownloadFile extends FileNamePkg {

    public DownloadFile(FileNamePkg pkg) {
        super(pkg);
        this.cmd = 14;
    }

    @Override
    protected long getPkgLen() throws IOException {
        // Two 8-byte fields, offset and count, come before the name.
        return 16 + super.getPkgLen();
    }

    @Override
    protected void writeBody(OutputStream out, FastDfsLet let) throws IOException {
        // Offset 0 and count 0 ask for the whole file.
        IOUtils.writeLong(0, out);
        IOUtils.writeLong(0, out);
        super.writeBody(out, let);
    }

    @Override
    protected void parseBody(InputStream in, long pkgLen, FastDfsLet let) throws IOException {
        // Offset and count are read and dropped; the name gets the remaining pkgLen - 16 bytes.
        IOUtils.readLong(in);
        IOUtils.readLong(in);
        super.parseBody(in, pkgLen - 16, let);
    }
}
