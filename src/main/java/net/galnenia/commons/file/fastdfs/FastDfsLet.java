/*
 * Closeable handle passed to the Pkg write and parse calls, which also adds release().
 */
package net.galnenia.commons.file.fastdfs;

import java.io.Closeable;

/**
 * 借用对象
 */
public interface FastDfsLet extends Closeable {

    void release();
}
