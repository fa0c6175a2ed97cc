package net.galnenia.commons.file.fastdfs;

import java.io.IOException;

/**
 * A FastDFS failure: a malformed packet or an error status from the server.
 */
public class FastDfsException extends IOException {

    private static final long serialVersionUID = -2641380417457313521L;

    public FastDfsException() {
        super();
    }

    /**
     * As an IOException it is caught by FastDfs.send, which then closes the connection.
     */
    public FastDfsException(String message) {
        super(message);
    }

    public FastDfsException(String message, Throwable cause) {
        super(message, cause);
    }

    public FastDfsException(Throwable cause) {
        super(cause);
    }
}
