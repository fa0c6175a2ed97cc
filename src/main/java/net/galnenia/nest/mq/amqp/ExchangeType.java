/*
 * Names the four exchange kinds: direct, fanout, topic and headers.
 */
package net.galnenia.nest.mq.amqp;

public enum ExchangeType {

	DIRECT,
	
	FANOUT,
	
	TOPIC,
	
	HEADERS;
	
}
