/*
 * Publishes serialized objects to an AMQP exchange through pooled channels. init sets the default
 * serializer if none is given and syncs the exchange name with the exchange object. It also
 * declares that exchange on a borrowed channel and turns a missing name into "". publish borrows a
 * channel for each message and closes it afterwards. init must run before publish, which uses the
 * serializer and exchange name that init settles.
 */
package net.galnenia.nest.mq;

import net.galnenia.commons.mq.AbstractMsgProducer;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.serializer.ObjectSerializer;
import net.galnenia.commons.util.serializer.ObjectSerializers;
import net.galnenia.nest.mq.amqp.AMQPChannel;
import net.galnenia.nest.mq.amqp.AMQPChannelPool;
import net.galnenia.nest.mq.amqp.AMQPExchange;
import net.galnenia.nest.mq.amqp.BasicProperties;

public class AMQPProducer extends AbstractMsgProducer {
 

    private AMQPChannelPool pool;
	private ObjectSerializer serializer;

	private AMQPExchange exchange;
	private String exchangeName;
	private boolean mandatory;
	private boolean immediate;
	private BasicProperties properties;

    /**
     * The package-private constructor and setters limit creation and the mandatory, immediate and
     * properties settings to this package.
     */
    AMQPProducer(){}
	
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
	

	public AMQPExchange getExchange(){
		return exchange;
	}
	public void setExchange(AMQPExchange exchange){
		this.exchange = exchange;
	}
	public String getExchangeName(){
		return exchangeName;
	}
	public void setExchangeName(String exchangeName){
		this.exchangeName = exchangeName;
	}
	
	public void setKey(String key){
		this.key = key;
	}

	public boolean isMandatory(){
		return mandatory;
	}
	void setMandatory(boolean mandatory){
		this.mandatory = mandatory;
	}
	public boolean isImmediate(){
		return immediate;
	}
	void setImmediate(boolean immediate){
		this.immediate = immediate;
	}
	
	public BasicProperties getProperties(){
		return properties;
	}
	void setProperties(BasicProperties properties){
		this.properties = properties;
	}

	public void init() throws Exception{

		if(serializer == null) serializer = ObjectSerializers.getDefaultObjectSerializer();

		if(exchange != null){
			// As in the consumer, a name on the exchange object wins; otherwise exchangeName is
			// copied onto it.
			if(StringUtils.isEmpty(exchange.getName())){
				exchange.setName(exchangeName);;
			}else {
				exchangeName = exchange.getName();
			}

			AMQPChannel channel = pool.get();
			try{
				channel.declareExchange(exchange);
			}finally{
				// The channel is closed even when declaring the exchange fails.
				channel.close();
			}
		}

		// With neither an exchange nor exchangeName configured, messages are published with
		// exchange name "".
		if(exchangeName == null){
			exchangeName = "";
		}

	}

	public void publish(Object message) throws Exception{
		// Uses the inherited key, which setKey assigns.
		publish(message,this.key);
	}

	@Override
	public void publish(Object message,String key) throws Exception{

		AMQPChannel channel = pool.get();
		try{
			// Each message gets a clone of the configured properties, or a new BasicProperties, so
			// the shared object is never handed to the channel itself.
			channel.publish(serializer.serialize(message),exchangeName,key,mandatory,immediate,(properties == null ? new BasicProperties() : properties.clone()) );
		}finally{
			channel.close();
		}
	}

}
