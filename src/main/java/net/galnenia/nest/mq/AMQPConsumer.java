/*
 * Message consumer for an AMQP queue. start borrows one channel from the pool, declares the queue
 * and any exchanges, and binds them. It then registers a handler that deserializes each delivery
 * and passes it, with its routing key, to the inherited handle. The channel is held until close.
 * All setters must be called before start, since start reads their values once.
 */
package net.galnenia.nest.mq;

import java.io.InputStream;
import java.util.List;

import net.galnenia.commons.mq.AbstractMsgConsumer;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.serializer.ObjectSerializer;
import net.galnenia.commons.util.serializer.ObjectSerializers;
import net.galnenia.nest.mq.amqp.AMQPChannel;
import net.galnenia.nest.mq.amqp.AMQPChannelPool;
import net.galnenia.nest.mq.amqp.AMQPConsume;
import net.galnenia.nest.mq.amqp.AMQPExchange;
import net.galnenia.nest.mq.amqp.AMQPHandler;
import net.galnenia.nest.mq.amqp.AMQPQueue;
import net.galnenia.nest.mq.amqp.BasicProperties;
import net.galnenia.nest.mq.amqp.Deliver;
import net.galnenia.nest.mq.amqp.QueueInfo;

public class AMQPConsumer extends AbstractMsgConsumer {

	private AMQPChannelPool pool;

	private ObjectSerializer serializer;

	private AMQPQueue queue;
	private String queueName;
	private List<AMQPBind> binds;
	private AMQPConsume consume;

	/**
	 * A non-null channel means the consumer has started and makes start a no-op.
	 */
	private AMQPChannel channel;


	public AMQPChannelPool getPool(){
		return pool;
	}
	public void setPool(AMQPChannelPool pool){
		this.pool = pool;
	}
	
	public ObjectSerializer getSerializer(){
		return serializer;
	}
	public void setSerializer(ObjectSerializer serializer){
		this.serializer = serializer;
	}
	
	public void setSerializer(String serializer){
		setSerializer(ObjectSerializers.getSerializer(serializer));
	}
	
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
	
	public AMQPConsume getConsume(){
		return consume;
	}
	public void setConsume(AMQPConsume consume){
		this.consume = consume;
	}
	
	public List<AMQPBind> getBinds(){
		return binds;
	}
	public void setBinds(List<AMQPBind> binds){
		this.binds = binds;
	}

	public synchronized void start() throws Exception{
		if(channel != null) return;

		if(serializer == null) serializer = ObjectSerializers.getDefaultObjectSerializer();

		channel = pool.get();

		try{
			AMQPChannel chan = channel;

			if(queue != null){

				// The queue object and queueName are synced: a name set on the queue wins,
				// otherwise queueName is copied onto the queue.
				if(StringUtils.isEmpty(queue.getName())){
					queue.setName(this.queueName);
				}else {
					this.queueName = queue.getName();
				}

				QueueInfo queueInfo = chan.declareQueue(queue);

				// If neither the queue nor queueName gave a name, the name reported by
				// declareQueue is adopted for both.
				if(StringUtils.isEmpty(queueName)){
					queueName = queueInfo.getName();
					queue.setName(queueName);
				}
			}

			if(binds != null){
				for(AMQPBind bind : binds){
					String exchangeName = bind.getExchangeName();

					AMQPExchange exchange = bind.getExchange();
					if(exchange != null){
						// The exchange name is synced the same way as the queue: a name set on the
						// exchange wins over the binding's exchangeName.
						if(StringUtils.isEmpty(exchange.getName())){
							exchange.setName(exchangeName);;
						}else {
							exchangeName = exchange.getName();
						}

						chan.declareExchange(exchange);
					}

					String key = bind.getKey();
					// An empty key defaults to the queue name; for example, queue "orders" bound
					// with no key uses key "orders".
					if(StringUtils.isEmpty(key)){
						key = queueName;
					}

					chan.bind(queueName,exchangeName,key,bind.getArguments());
				}
			}

			AMQPHandler handler = new AMQPHandler(){
				public void handle(Deliver deliver,BasicProperties properties,Inputable data) throws Exception{

					InputStream in = data.getInputStream();
					Object messsage;
					try{
						// The serializer field is read at delivery time, and the stream is closed
						// even if deserializing throws.
						messsage = AMQPConsumer.this.serializer.deserialize(in);
					}finally{
						IOUtils.close(in);
					}

					AMQPConsumer.this.handle(messsage,deliver.getRoutingKey());
				}
			};

			if(consume == null){
				chan.consume(queueName,handler);
			}else{
				chan.consume(queueName,consume,handler);
			}
		
		}catch(Throwable ex){
			// On any failure the borrowed channel is closed and cleared, so a later start can try
			// again from scratch.
			channel.close();
			channel = null;
			
			// The original throwable is rethrown with its own type rather than wrapped.
			if(ex instanceof Error) throw (Error)ex;
			throw (Exception)ex;
		}

	}

	public void close() throws Exception{
		channel.close();
	}		

}
