package net.galnenia.nest.mq.amqp;

/**
 * 用于标识一个类是AMQP Class了
 */
public interface AMQPClass {

}
