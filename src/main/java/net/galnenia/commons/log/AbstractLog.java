package net.galnenia.commons.log;

/**
 * Base of the Log implementations: writes a message with a stack as one error line.
 */
public abstract class AbstractLog implements Log {

    @Override
    public void error(String s, StackTraceElement[] es) {
        StringBuilder buffer = new StringBuilder(s);
        // Frames follow in printStackTrace form, one "\tat frame" per line. An empty stack leaves
        // just the message.
        for (StackTraceElement e : es) {
            buffer.append(System.lineSeparator()).append("\tat ").append(e);
        }
        error(buffer.toString());
    }
}
