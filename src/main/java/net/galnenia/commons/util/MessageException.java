package net.galnenia.commons.util;

/**
 * An exception whose text is a language message key with its arguments, e.g.
 * new MessageException("cyan.fileupload.filetypeforbidden", extName).
 */
public class MessageException extends UtilException {

    private static final long serialVersionUID = 1L;

    public MessageException(String key, Object... args) {
        super(new Message(key, args).toString());
    }
}
