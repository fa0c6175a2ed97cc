package net.galnenia.commons.util.io;

/**
 * Builds and reads the value of a Content-Type header.
 */
public final class ContentType {
    private ContentType() {
    }

    /**
     * Gives "mimeType;charset=cs", or the bare MIME type when the charset is empty.
     */
    public static String getContentType(String mimeType, String charset) {
        if (charset == null || charset.isEmpty()) {
            return mimeType;
        }
        return mimeType + ";charset=" + charset;
    }

    /**
     * Gives the charset parameter of a Content-Type value, without quotes, e.g. "UTF-8" for
     * "text/html; charset=\"UTF-8\"", or null when there is none.
     */
    public static String getCharsetFromContentType(String contentType) {
        if (contentType == null) {
            return null;
        }
        String[] parts = contentType.split(";");
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int index = part.indexOf('=');
            if (index > 0 && part.substring(0, index).trim().equalsIgnoreCase("charset")) {
                String charset = unquote(part.substring(index + 1).trim());
                return charset.isEmpty() ? null : charset;
            }
        }
        return null;
    }

    static String unquote(String s) {
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            return s.substring(1, s.length() - 1).trim();
        }
        return s;
    }
}
