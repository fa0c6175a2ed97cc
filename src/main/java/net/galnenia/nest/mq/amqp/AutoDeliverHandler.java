package net.galnenia.nest.mq.amqp;

import net.galnenia.commons.util.Inputable;

/**
 * Settles each delivery for a handler in acknowledge mode: a message the handler left unsettled
 * is acknowledged when the handler returns, and rejected (not requeued) when it throws.
 */
public class AutoDeliverHandler implements AMQPHandler {

    private AMQPHandler handler;

    public AutoDeliverHandler(AMQPHandler handler) {
        this.handler = handler;
    }

    @Override
    public void handle(Deliver deliver, BasicProperties properties, Inputable body) throws Exception {
        try {
            handler.handle(deliver, properties, body);
        } catch (Exception ex) {
            // This step is skipped when the handler already settled the message, so this wrapper
            // never settles it twice.
            if (!deliver.isAcked()) {
                deliver.reject();
            }
            // The exception is rethrown after the reject so the caller still sees the failure.
            throw ex;
        }
        if (!deliver.isAcked()) {
            deliver.ack();
        }
    }
}
