/*
 * Implements the CommonFile contract over HTTP, but every method, from queries and directory
 * operations to the stream openers and the three upload overloads, throws
 * UnsupportedOperationException without doing any work. The class keeps no state, so instances are
 * interchangeable and no call order matters. The exception is unchecked, so it passes straight
 * through callers that only catch the IOException these signatures declare.
 */
package net.galnenia.commons.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.Inputable;

/**
 * Http协议文件实现，所有操作均未实现
 */
public class HttpCommonFile implements CommonFile {

    /**
     * getParent fails before any navigation, so code that walks up a tree of CommonFile objects
     * stops at the first HTTP file it reaches.
     */
    @Override
    public CommonFile getParent() throws IOException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public String getName() {
        // getName declares no IOException yet throws the same unchecked exception, so even callers
        // that only want a label for logging get an exception.
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public boolean exists() throws IOException {
        // exists cannot serve as a guard before other calls, since the probe itself throws rather
        // than returning false.
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public boolean isDirectory() throws IOException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public boolean isFile() throws IOException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public long lastModified() throws IOException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public long length() throws IOException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public void createNewFile() throws IOException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public void delete() throws IOException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public void deleteWithEmptyParent() throws IOException {
        // Throws before touching anything, so neither the file nor any empty parent directory is
        // removed.
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public CommonFile[] list() throws IOException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public CommonFile getSubFile(String name) throws IOException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public void mkdir() throws IOException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public void mkdirs() throws IOException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public InputStream openInputStream() throws IOException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public Inputable getInputable() throws IOException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public InputFile getInputFile() throws IOException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public void upload(Inputable input) throws IOException {
        // All three upload overloads throw before reading their argument, so the Inputable, array
        // or stream passed in is left as it was and is not closed here.
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public void upload(byte[] bs) throws IOException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

    @Override
    public void upload(InputStream in) throws IOException {
        throw new UnsupportedOperationException("Method not implemented.");
    }

}
