/*
 * StoreResp that carries one extra trailing byte, the storage index, so its length is the parent's
 * plus 1. writeBody and parseBody both handle the parent's body first and the index byte after it.
 */
package net.galnenia.commons.file.fastdfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.galnenia.commons.util.IOUtils;

public class QueryStoreResp extends StoreResp {
    private int storageIndex;

    public QueryStoreResp(){
        super();
    }

    public int getStorageIndex() {
        return storageIndex;
    }

    public void setStorageIndex(int storageIndex) {
        this.storageIndex = storageIndex;
    }

    @Override
    protected long getPkgLen() {
        return super.getPkgLen() + 1;
    }

    @Override
    protected void writeBody(OutputStream out, FastDfsLet let) throws IOException {
        super.writeBody(out, let);
        // Only the low 8 bits of storageIndex are sent.
        out.write(storageIndex);
    }

    @Override
    protected void parseBody(InputStream in,long pkgLen, FastDfsLet let) throws IOException {
        super.parseBody(in,pkgLen, let);
        this.storageIndex = IOUtils.readByte(in);
    }
}
