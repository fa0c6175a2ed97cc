/*
 * Base for packets whose body names a stored file: a 16-byte group name field followed directly by
 * the UTF-8 file name bytes. The body length is 16 plus the byte length of the name. Parsing takes
 * the name as everything after the group field, up to the given length. The encoded name is cached
 * and reused by getPkgLen and writeBody.
 */
package net.galnenia.commons.file.fastdfs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import net.galnenia.commons.util.IOUtils;

public abstract class FileNamePkg extends Pkg {
    private String fileName;
    private String groupName;
    private byte[] fileNameBytes;

    public FileNamePkg(){}

    public FileNamePkg(String fileName, String groupName) {
        this.fileName = fileName;
        this.groupName = groupName;
    }

    /**
     * Splits at the first '/', so "group1/M00/00/00/a.jpg" gives group "group1" and file
     * "M00/00/00/a.jpg". A path with no '/' makes substring(0,-1) throw.
     */
    public FileNamePkg(String path){
        int index = path.indexOf('/');
        this.groupName = path.substring(0,index);
        this.fileName = path.substring(index+1);
    }

    /**
     * Copies only the two names; cmd and status come from the new object's own constructor.
     */
    public FileNamePkg(FileNamePkg pkg){
        this.groupName = pkg.groupName;
        this.fileName = pkg.fileName;
    }


    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        // Clearing the cached encoding makes getPkgLen and writeBody use the new name.
        this.fileNameBytes = null;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    protected byte[] getFileNameBytes() throws UnsupportedEncodingException {
        if(fileNameBytes==null){
            fileNameBytes = fileName.getBytes("UTF-8");
        }
        return fileNameBytes;
    }

    @Override
    protected long getPkgLen() throws IOException {
        // For example, group "g1" with file "a.jpg" gives 16 + 5 = 21.
        return 16+getFileNameBytes().length;
    }

    @Override
    protected void writeBody(OutputStream out,FastDfsLet let) throws IOException {
        IOUtils.writeString(out,groupName,16);
        out.write(getFileNameBytes());
    }

    @Override
    protected void parseBody(InputStream in,long pkgLen, FastDfsLet let) throws IOException {
        groupName = IOUtils.readString(in,16);

        // A pkgLen below 16 gives a negative length, which readBytes rejects.
        fileNameBytes = readBytes(in, pkgLen-16);

        fileName = new String(fileNameBytes,"UTF-8");
    }

    /**
     * Reads exactly len bytes in chunks of at most 8192, so a short read is followed by further
     * reads. A stream that ends first throws EOFException.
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
