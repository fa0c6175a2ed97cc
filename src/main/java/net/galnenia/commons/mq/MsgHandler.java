/*
 * Callback that receives one message together with its key.
 */
package net.galnenia.commons.mq;

public interface MsgHandler {

    public void handle(Object message, String key) throws Exception;
}
