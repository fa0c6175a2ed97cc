/*
 * Consumes Redis pub/sub messages. start launches the shared subscription and subscribes each
 * configured channel, by pattern or by name. It then adds a listener that converts each payload
 * with the subscription's toObject and hands it, with the channel name, to the inherited handle.
 */
package net.galnenia.nest.mq;

import java.util.Arrays;
import java.util.List;

import net.galnenia.commons.mq.AbstractMsgConsumer;
import net.galnenia.nest.cache.redis.RedisSubscribe;
import net.galnenia.nest.cache.redis.RedisSubscribeListener;

public class RedisConsumer extends AbstractMsgConsumer {
	
	private RedisSubscribe subscribe;
	private List<String> channels;

	public RedisConsumer(RedisSubscribe subscribe,List<String> channels){
		this.subscribe = subscribe;
		this.channels = channels;
	}

	public RedisConsumer(RedisSubscribe subscribe,String ... channels){
		this.subscribe = subscribe;
		this.channels = Arrays.asList(channels);
	}

	@Override
	public synchronized void start() throws Exception{
		// A subscription that has already started makes start a no-op, so the channels and
		// listener are registered only once per subscription.
		if(subscribe.isStarted()) return;
		
		subscribe.start();

		for(String channel : channels){
			// Channel names containing '*' go to psubscribe, while all other names are
			// subscribed.
			if(channel.indexOf('*') >= 0){
				subscribe.psubscribe(channel);
			}else {
				subscribe.subscribe(channel);
			}
		}

		subscribe.addListener(new RedisSubscribeListener(){
			public void process(String channel,byte[] value,RedisSubscribe subscribe) throws Exception{
				RedisConsumer.this.handle(subscribe.toObject(value),channel);
			}
		});

	}

	@Override
	public void close() throws Exception{
		// Closing the consumer closes the whole subscription it was given.
		subscribe.close();
	}		

}
