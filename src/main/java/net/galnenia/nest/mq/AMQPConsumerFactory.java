/*
 * Configures and builds one AMQPConsumer. create copies the queue, bindings, consume options,
 * serializer name and handlers into a new consumer tied to the lazily built pool. It starts the
 * consumer if autoStart is set and keeps it in a field. newInstance returns that kept consumer, so
 * create must run before newInstance or null comes back.
 */
package net.galnenia.nest.mq;

import java.lang.reflect.Type;
import java.util.List;

import net.galnenia.commons.mq.MsgHandler;
import net.galnenia.commons.util.ObjectFactory;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.mq.amqp.AMQPConsume;
import net.galnenia.nest.mq.amqp.AMQPQueue;

public class AMQPConsumerFactory extends AMQPBaseFactory implements ObjectFactory<AMQPConsumerFactory> {


	private AMQPQueue queue;
	private String queueName;
	private List<AMQPBind> binds;
	private AMQPConsume consume;
	private boolean autoStart;

	private List<MsgHandler> handlers;

	private AMQPConsumer consumer;


	public AMQPQueue getQueue(){
		return queue;
	}
	public void setQueue(AMQPQueue queue){
		this.queue = queue;
	}
	public String getQueueName(){
		return queueName;
	}
	public void setQueueName(String queueName){
		this.queueName = queueName;
	}
	public List<AMQPBind> getBinds(){
		return binds;
	}
	public void setBinds(List<AMQPBind> binds){
		this.binds = binds;
	}
	
	public AMQPConsume getConsume(){
		return consume;
	}
	public void setConsume(AMQPConsume consume){
		this.consume = consume;
	}


	public boolean isAutoStart(){
		return autoStart;
	}
	public void setAutoStart(boolean autoStart){
		this.autoStart = autoStart;
	}


	public List<MsgHandler> getHandlers(){
		return handlers;
	}
	public void setHandlers(List<MsgHandler> handlers){
		this.handlers = handlers;
	}

	/**
	 * Each call builds a fresh consumer and replaces the one stored before.
	 */
	public AMQPConsumerFactory create() throws Exception{
		consumer = new AMQPConsumer();
		consumer.setPool(getPool());

		consumer.setQueue(queue);
		consumer.setQueueName(queueName);
		consumer.setBinds(binds);
		consumer.setConsume(consume);

		// serializer holds a name, which the consumer's String setter resolves through
		// ObjectSerializers.
		consumer.setSerializer(serializer);

		if(handlers != null){
			for(MsgHandler handler : handlers){
				consumer.addHanlder(handler);
			}
		}
		// Without autoStart, the consumer stays idle until start is called on it.
		if(autoStart){
			consumer.start();
		}

		return this;
	}

	public Object newInstance(Type type,BeanContainer container,String name) throws Exception{

        return consumer;

	}


}
