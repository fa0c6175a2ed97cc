package net.galnenia.commons.mq;

/**
 * Keeps the registered handlers and, being a handler itself, passes each message to all of them in
 * the order they were added.
 */
public abstract class AbstractMsgConsumer implements MsgConsumer, MsgHandler {

    protected MsgHandler[] handlers;

    @Override
    public synchronized void addHanlder(MsgHandler handler) {
        if (handlers == null) {
            handlers = new MsgHandler[] { handler };
        } else {
            // Copy-on-write: a new array replaces the old one, so a handle call already running
            // keeps looping over the array it read. Duplicates are kept and run twice.
            MsgHandler[] hs = new MsgHandler[handlers.length + 1];
            System.arraycopy(handlers, 0, hs, 0, handlers.length);
            hs[handlers.length] = handler;
            handlers = hs;
        }
    }

    @Override
    public void handle(Object message, String key) throws Exception {
        // Read once into a local so the loop sees one array. An exception from a handler stops the
        // handlers after it from running.
        MsgHandler[] processers = handlers;
        if (processers != null) {
            for (MsgHandler processer : processers) {
                processer.handle(message, key);
            }
        }
    }

}
