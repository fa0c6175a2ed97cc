package net.galnenia.commons.util;

/**
 * An exception that carries a language message key with its arguments, e.g.
 * new MessageException("cyan.fileupload.filetypeforbidden", extName); its text is the key followed
 * by the arguments.
 */
public class MessageException extends UtilException {

    private static final long serialVersionUID = 1L;

    private final Message keyMessage;

    public MessageException(String key, Object... args) {
        this(new Message(key, args));
    }

    protected MessageException(Message keyMessage) {
        // The text is fixed here as key and args, e.g. "cyan.fileupload.filetypeforbidden[exe]".
        // It is not looked up in the language resources.
        super(keyMessage.toString());
        this.keyMessage = keyMessage;
    }

    /**
     * The message key and its arguments.
     */
    public Message getKeyMessage() {
        return keyMessage;
    }
}
