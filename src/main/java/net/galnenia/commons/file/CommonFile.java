package net.galnenia.commons.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.Inputable;

/**
 * A file or directory in some file store (REST server, S3, a union of stores...), used the same way
 * whatever the store behind it.
 */
public interface CommonFile {

    /**
     * The parent directory, null for the root.
     */
    CommonFile getParent() throws IOException;

    String getName();

    boolean exists() throws IOException;

    boolean isDirectory() throws IOException;

    boolean isFile() throws IOException;

    long lastModified() throws IOException;

    long length() throws IOException;

    void createNewFile() throws IOException;

    /**
     * Unlike deleteWithEmptyParent, leaves the parent directory in place.
     */
    void delete() throws IOException;

    /**
     * Deletes the file and then its parent directory when that is left empty.
     */
    void deleteWithEmptyParent() throws IOException;

    /**
     * The files of this directory, null when it is missing or not a directory.
     */
    CommonFile[] list() throws IOException;

    /**
     * The named file of this directory.
     */
    CommonFile getSubFile(String name) throws IOException;

    void mkdir() throws IOException;

    void mkdirs() throws IOException;

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    Inputable getInputable() throws IOException;

    InputFile getInputFile() throws IOException;

    void upload(Inputable input) throws IOException;

    void upload(byte[] bs) throws IOException;

    void upload(InputStream in) throws IOException;
}
