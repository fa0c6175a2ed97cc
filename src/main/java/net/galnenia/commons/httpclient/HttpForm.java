/*
 * Collects form fields in order and writes them as one body in either of two encodings.
 * getContentType and write each ask isMultipart again, so the parameters must not change between
 * the two calls that HttpRequest.connect makes. Otherwise the header could name one encoding while
 * the body uses the other.
 */
package net.galnenia.commons.httpclient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.InputFile;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.io.Mime;

/**
 * An HTML form body, in UTF-8. It is sent url-encoded, or as multipart/form-data when multipart
 * is set or when any value is an InputFile (files can only travel that way).
 */
public class HttpForm implements HttpContent {
    /**
     * Each entry is a two-element array of name and value, kept in the order added, with
     * duplicates kept.
     */
    private final List<Object[]> parameters = new ArrayList<>();
    /**
     * Fixed once per form, so the header and the body use the same boundary. The UUID without
     * dashes is 32 hex characters, which makes 52 characters in all, within the 70 that multipart
     * allows.
     */
    private final String boundary = "----HttpFormBoundary" + UUID.randomUUID().toString().replace("-", "");
    private boolean multipart;

    /**
     * Adds a field; an InputFile value is uploaded as a file, any other value is sent as its
     * string form. The same name may be added more than once.
     */
    public void addParameter(String name, Object value) {
        parameters.add(new Object[] { name, value });
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    /**
     * With no flag and no parameters this returns false, so an empty form is url-encoded and
     * writes zero bytes.
     */
    private boolean isMultipart() {
        if (multipart) {
            return true;
        }
        for (Object[] parameter : parameters) {
            if (parameter[1] instanceof InputFile) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getContentType(HttpRequest request) {
        if (isMultipart()) {
            return "multipart/form-data; boundary=" + boundary;
        }
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    public void write(OutputStream out) throws IOException {
        if (isMultipart()) {
            writeMultipart(out);
        } else {
            StringBuilder buffer = new StringBuilder();
            for (Object[] parameter : parameters) {
                // An ampersand goes before every pair but the first. For example, a=1 and b="x y"
                // give "a=1&b=x+y".
                if (buffer.length() > 0) {
                    buffer.append('&');
                }
                buffer.append(URLEncoder.encode((String) parameter[0], "UTF-8")).append('=')
                        .append(URLEncoder.encode(toString(parameter[1]), "UTF-8"));
            }
            out.write(buffer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void writeMultipart(OutputStream out) throws IOException {
        // Each part is a boundary line, then its headers and a blank line, then its content, then
        // CRLF.
        for (Object[] parameter : parameters) {
            StringBuilder head = new StringBuilder();
            head.append("--").append(boundary).append("\r\n");
            head.append("Content-Disposition: form-data; name=\"").append(quote((String) parameter[0])).append('"');
            Object value = parameter[1];
            if (value instanceof InputFile) {
                InputFile file = (InputFile) value;
                // A null name still yields filename="", so the part is still treated as a file.
                String fileName = file.getName() == null ? "" : file.getName();
                String type = file.getType();
                // When the file gives no type, it is looked up from the file name's extension.
                if (StringUtils.isEmpty(type)) {
                    type = Mime.getContentTypeForExt(IOUtils.getExtName(fileName));
                }
                head.append("; filename=\"").append(quote(fileName)).append("\"\r\n");
                head.append("Content-Type: ").append(type).append("\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                file.writeTo(out);
            } else {
                // Plain fields get no Content-Type of their own.
                head.append("\r\n\r\n").append(toString(value));
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            }
            out.write(new byte[] { '\r', '\n' });
        }
        // The closing boundary carries a trailing "--", which ends the body.
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String toString(Object value) {
        // A null value, or a null string form, becomes an empty string.
        String s = value == null ? null : DataConvert.getValueString(value);
        return s == null ? "" : s;
    }

    /**
     * Escapes the characters that would end a quoted name in a part header.
     */
    private static String quote(String s) {
        // Replaces only these three characters. For example, a"b becomes a%22b, so the name stays
        // inside its quotes on a single header line.
        return s.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }
}
