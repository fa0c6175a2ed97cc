/*
 * Request with cmd 13 that stores metadata for a file. The body holds the file name length and
 * metadata length as two longs, then an op flag byte, then the 16-byte group and file name from
 * FileNamePkg, then the bytes from Metadatas.toBytes. parseBody checks the two lengths against the
 * packet length and reads each part in that order.
 */
package net.galnenia.commons.file.fastdfs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.galnenia.commons.util.IOUtils;

public class SetMetadata extends FileNamePkg {
    private byte[] metadataBytes;
    private boolean overwrite;

    public SetMetadata(){
        this.cmd = 13;
    }

    public SetMetadata(String fileName, String groupName) {
        super(fileName, groupName);
        this.cmd = 13;
    }

    public SetMetadata(String path){
        super(path);
        this.cmd = 13;
    }

    public SetMetadata(FileNamePkg pkg){
        super(pkg);
        this.cmd = 13;
    }

    public void setMetadatas(Metadatas metadatas){
        this.metadataBytes = metadatas.toBytes();
    }

    /**
     * Decodes the stored bytes on each call. After parsing a packet with no metadata, the bytes
     * are an empty array, so this returns an empty Metadatas rather than null.
     */
    public Metadatas getMetadatas() throws IOException {
        if(this.metadataBytes==null){
            return  null;
        }
        return new Metadatas(this.metadataBytes);
    }

    public void setOverwrite(boolean overwrite){
        this.overwrite = overwrite;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    @Override
    protected long getPkgLen() throws IOException{
        // The 17 is the two length longs plus the op flag byte. For example, group "g1", file
        // "a.jpg" and metadata bytes k,0x02,v give (16 + 5) + 17 + 3 = 41.
        long l = super.getPkgLen()+17;
        if(metadataBytes!=null){
            l += metadataBytes.length;
        }
        return l;
    }

    @Override
    protected void writeBody(OutputStream out, FastDfsLet let) throws IOException{
        IOUtils.writeLong(getFileNameBytes().length,out);//长度1
        IOUtils.writeLong(metadataBytes==null?0:metadataBytes.length,out);//长度2
        // op flag: 'O' overwrite, 'M' merge
        if(this.overwrite){
            out.write(79);
        }else{
            out.write(77);
        }
        // The group and file name come after the lengths and the flag, unlike a plain FileNamePkg,
        // whose body starts with them.
        super.writeBody(out, let);
        if(metadataBytes!=null) {
            out.write(metadataBytes);
        }
    }

    @Override
    protected void parseBody(InputStream in, long pkgLen, FastDfsLet let) throws IOException{
        long fileNameLength = IOUtils.readLong(in);
        long metadataLength = IOUtils.readLong(in);
        if(fileNameLength+metadataLength+16+8+8+1!=pkgLen){
            throw new FastDfsException("illegal data length");
        }

        byte b = IOUtils.readByte(in);
        if(b==79){
            this.overwrite = true;
        }else if(b==77){
            this.overwrite = false;
        }else{
            throw new FastDfsException("illegal opflag");
        }

        // Passing exactly the group field plus the name length makes FileNamePkg stop before the
        // metadata bytes, which are read next.
        super.parseBody(in, fileNameLength+16, let);

        this.metadataBytes = readBytes(in, metadataLength);
    }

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
