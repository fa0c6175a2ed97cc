/*
 * Response whose whole body is the encoded metadata produced by Metadatas.toBytes, with cmd 100.
 * The bytes are kept as they were received and decoded into a fresh Metadatas on each getMetadatas
 * call.
 */
package net.galnenia.commons.file.fastdfs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GetMetadataResp extends Pkg {
    private byte[] metadataBytes;

    public GetMetadataResp(){
        this.cmd = 100;
    }

    public void setMetadatas(Metadatas metadatas){
        this.metadataBytes = metadatas.toBytes();
    }

    /**
     * Null means no body was set or received: Pkg.parse skips parseBody when the length is 0, so
     * an empty reply leaves metadataBytes null.
     */
    public Metadatas getMetadatas() throws IOException {
        if(this.metadataBytes==null){
            return  null;
        }
        return new Metadatas(this.metadataBytes);
    }

    @Override
    protected long getPkgLen() throws IOException {
        return metadataBytes==null? 0:metadataBytes.length;
    }

    @Override
    protected void writeBody(OutputStream out, FastDfsLet let) throws IOException {
        if(metadataBytes!=null) {
            out.write(metadataBytes);
        }
    }

    @Override
    protected void parseBody(InputStream in, long pkgLen, FastDfsLet let) throws IOException {
        this.metadataBytes = readBytes(in, pkgLen);
    }

    /**
     * Reads exactly len bytes in chunks of at most 8192. A negative or over-int length throws
     * FastDfsException, and an early end of stream throws EOFException.
     */
    private static byte[] readBytes(InputStream in, long len) throws IOException {
        if(len<0||len>Integer.MAX_VALUE){
            throw new FastDfsException("illegal data length");
        }
        byte[] buf = new byte[(int) Math.min(len, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        long remaining = len;
        while(remaining>0){
            int n = in.read(buf, 0, (int) Math.min(remaining, buf.length));
            if(n<0){
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
