package net.galnenia.commons.util.io;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One media range of an HTTP Accept header: the MIME type, the charset and the other
 * parameters (a parameter may have no value, e.g. ";Base64").
 */
public class Accept {
    private String mimeType;
    private String charset;
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private float quality = 1f;

    public Accept(String mimeType, String charset) {
        this.mimeType = mimeType;
        this.charset = charset;
    }

    /**
     * Splits an Accept header into its media ranges, highest quality ("q") first; ranges of
     * equal quality keep their order. MIME types are lower-cased.
     */
    public static Accept[] parseAccepts(String s) {
        List<Accept> accepts = new ArrayList<Accept>();
        for (String range : s.split(",")) {
            String[] parts = range.split(";");
            String mimeType = parts[0].trim().toLowerCase();
            if (mimeType.isEmpty()) {
                continue;
            }
            Accept accept = new Accept(mimeType, null);
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i].trim();
                if (part.isEmpty()) {
                    continue;
                }
                int index = part.indexOf('=');
                String name = index < 0 ? part : part.substring(0, index).trim();
                String value = index < 0 ? null : ContentType.unquote(part.substring(index + 1).trim());
                if ("charset".equalsIgnoreCase(name)) {
                    accept.charset = value;
                } else if ("q".equalsIgnoreCase(name) && value != null) {
                    try {
                        accept.quality = Float.parseFloat(value);
                    } catch (NumberFormatException e) {
                        // a malformed quality counts as 1
                    }
                } else {
                    accept.properties.put(name, value);
                }
            }
            accepts.add(accept);
        }
        // a stable sort, so the header order decides between equal qualities
        accepts.sort((a1, a2) -> Float.compare(a2.quality, a1.quality));
        return accepts.toArray(new Accept[0]);
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * Whether the range carries the parameter, compared without case.
     */
    public boolean hasProperty(String name) {
        for (String key : properties.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean isHtml() {
        return Mime.HTML.equals(mimeType);
    }

    /**
     * The Content-Type value of a response in this format.
     */
    public String getContentType() {
        return ContentType.getContentType(mimeType, charset);
    }
}
