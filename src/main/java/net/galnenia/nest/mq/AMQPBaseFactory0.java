/*
 * Base for AMQP bean factories that sets singleton scope and reports Object as the instance type.
 */
package net.galnenia.nest.mq;

import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.mq.amqp.AMQPChannelPoolFactory0;

public abstract class AMQPBaseFactory0 extends AMQPChannelPoolFactory0 implements BeanFactory {

	public Class<?> getInstanceType(Class<?> clazz) throws Exception{
		return Object.class;
	}

	public String getScope(){
		return "singleton";
	}

}
