package net.galnenia.commons.file.fastdfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A packet without body; as it is, the reply (command 100) to delete and set-metadata requests.
 */
public class EmptyPkg extends Pkg {

    public EmptyPkg() {
        this.cmd = 100;
    }

    @Override
    protected long getPkgLen() {
        // A delete or set-metadata reply carries only its status, so the body is always empty.
        return 0;
    }

    @Override
    protected void writeBody(OutputStream out, FastDfsLet let) throws IOException {
    }

    @Override
    protected void parseBody(InputStream in, long pkgLen, FastDfsLet let) throws IOException {
        // only called for a non-empty body, which this packet does not have
        checkPkgLen(pkgLen);
    }
}
