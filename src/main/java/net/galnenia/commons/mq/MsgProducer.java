package net.galnenia.commons.mq;

/**
 * 发布器
 * 
 *
 */
public interface MsgProducer {
    /**
     * 发布消息
     * 
     * @param message 消息体
     * @throws Exception
     */
    public void publish(Object message) throws Exception;

    /**
     * 指定一个自定义的消息key
     * 
     * @param message 　消息体
     * @param key 　自定义key
     * @throws Exception
     */
    public void publish(Object message, String key) throws Exception;
}
