/*
 * Form encoder that switches multipart on in its constructor, so the forms it builds are multipart
 * by default.
 */
package net.galnenia.nest.restful;

/**
 * 多部分编码
 *
 */
public class MultipartBodyEncoder extends HttpFormBodyEncoder {
    public static final MultipartBodyEncoder INSTANCE = new MultipartBodyEncoder();

    public MultipartBodyEncoder() {
        setMultipart(true);
    }
}
