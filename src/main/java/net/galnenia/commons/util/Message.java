package net.galnenia.commons.util;

import java.util.Arrays;

/**
 * A message key of the language resources plus the arguments to fill into it.
 */
public class Message {

    private final String key;
    private final Object[] args;

    public Message(String key, Object... args) {
        this.key = key;
        // The array is kept as given, not copied, so a caller's changes show in getArgs and
        // toString.
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    /**
     * The key, followed by the arguments in brackets when there are any.
     */
    @Override
    public String toString() {
        // E.g. key "a.b" with the args 1 and 2 gives "a.b[1, 2]".
        return args == null || args.length == 0 ? key : key + Arrays.toString(args);
    }
}
