package net.galnenia.commons.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A named piece of data, such as an uploaded or downloaded file: the data itself (an Inputable),
 * the file name, and the content type when one is known (null otherwise).
 */
public class InputFile {
    /**
     * Replaceable through setInputable; name and type stay fixed.
     */
    private Inputable inputable;
    private String name;
    private String type;

    /**
     * inputable is not checked here; with null, the data methods below throw NullPointerException.
     */
    public InputFile(Inputable inputable, String name, String type) {
        this.inputable = inputable;
        this.name = name;
        this.type = type;
    }

    public InputFile(Inputable inputable, String name) {
        this(inputable, name, null);
    }

    /**
     * Named after the file.
     */
    public InputFile(File file) {
        // Only the last part of the path is the name, without directories.
        this(new Inputable.FileInput(file), file.getName());
    }

    public InputFile(byte[] bytes, String name, String type) {
        this(new Inputable.ByteInput(bytes), name, type);
    }

    public InputFile(byte[] bytes, String name) {
        this(bytes, name, null);
    }

    /**
     * The stream can be read only once.
     */
    public InputFile(InputStream in, String name) {
        this(new Inputable.StreamInput(in), name);
    }

    public String getName() {
        return name;
    }

    /**
     * The content type, or null when it was not given.
     */
    public String getType() {
        return type;
    }

    public Inputable getInputable() {
        return inputable;
    }

    public void setInputable(Inputable inputable) {
        this.inputable = inputable;
    }

    /**
     * All data access goes through the current Inputable, so after setInputable the new data is
     * read.
     */
    public InputStream getInputStream() throws IOException {
        return inputable.getInputStream();
    }

    public byte[] getBytes() throws IOException {
        return inputable.getBytes();
    }

    public void writeTo(OutputStream out) throws IOException {
        inputable.writeTo(out);
    }

    public void saveAs(String filepath) throws IOException {
        inputable.saveAs(filepath);
    }
}
