/*
 * Implements the one-argument publish by passing the stored key to the two-argument form.
 */
package net.galnenia.commons.mq;

public abstract class AbstractMsgProducer implements MsgProducer {

    protected String key;

    public AbstractMsgProducer(String key) {
        this.key = key;
    }

    /**
     * Leaves key null, so publish(message) then passes a null key.
     */
    public AbstractMsgProducer() {
    }

    public String getKey() {
        return key;
    }

    @Override
    public void publish(Object message) throws Exception {
        publish(message, key);
    }

}
