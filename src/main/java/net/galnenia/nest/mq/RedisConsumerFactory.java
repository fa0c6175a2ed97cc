/*
 * Builds a RedisConsumer on the inherited pool's subscription for the configured channels and
 * attaches the handlers. It starts the consumer if autoStart is set and keeps it in a field.
 * newInstance returns that kept consumer, so create must run first.
 */
package net.galnenia.nest.mq;

import java.lang.reflect.Type;
import java.util.List;

import net.galnenia.commons.mq.MsgHandler;
import net.galnenia.commons.util.ObjectFactory;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.cache.RedisBaseFactory;

public class RedisConsumerFactory extends RedisBaseFactory implements ObjectFactory<RedisConsumerFactory> {

	private List<String> channels;
	private boolean autoStart;

	private List<MsgHandler> handlers;

	private RedisConsumer consumer;

	public RedisConsumerFactory(){
	}
	
	
	public boolean isAutoStart(){
		return autoStart;
	}
	public void setAutoStart(boolean autoStart){
		this.autoStart = autoStart;
	}

	public List<String> getChannels(){
		return channels;
	}
	public void setChannels(List<String> channels){
		this.channels = channels;
	}
	
	public List<MsgHandler> getHandlers(){
		return handlers;
	}
	public void setHandlers(List<MsgHandler> handlers){
		this.handlers = handlers;
	}

	public RedisConsumerFactory create() throws Exception{
		// Each call builds a new consumer and replaces the stored one.
		consumer = new RedisConsumer(getPool().getSubscribe(),channels);

		if(handlers != null){
			for(MsgHandler handler : handlers){
				consumer.addHanlder(handler);
			}
		}
		// Without autoStart, subscribing waits for a later start call on the consumer.
		if(autoStart){
			consumer.start();
		}

		return this;
	}

	public Object newInstance(Type type,BeanContainer container,String name) throws Exception{
		return consumer;
	}

}
