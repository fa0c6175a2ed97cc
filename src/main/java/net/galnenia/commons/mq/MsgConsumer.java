/*
 * Contract for a message source that accepts handlers and is started and closed.
 */
package net.galnenia.commons.mq;

public interface MsgConsumer {
    public void start() throws Exception;

    public void close() throws Exception;

    public void addHanlder(MsgHandler handler);
}
