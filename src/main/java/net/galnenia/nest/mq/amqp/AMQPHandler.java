/*
 * Callback for one delivered message, receiving the delivery details, its properties and the body.
 */
package net.galnenia.nest.mq.amqp;

import net.galnenia.commons.util.Inputable;

public interface AMQPHandler {

    public void handle(Deliver deliver, BasicProperties properties,
                       Inputable body) throws Exception;
}
