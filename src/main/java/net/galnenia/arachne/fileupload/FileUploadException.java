package net.galnenia.arachne.fileupload;

import java.io.IOException;

/**
 * A multipart request body that could not be read, for a reason other than the client going away.
 */
public class FileUploadException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Extends IOException so callers that read the body need no separate catch.
     */
    public FileUploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
