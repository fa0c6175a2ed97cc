/*
 * Bean factory that answers each newInstance call with the inherited createPool result, ignoring
 * type, container and name.
 */
package net.galnenia.nest.mq;

import java.lang.reflect.Type;

import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;

public class AMQPChannelPoolFactory extends AMQPBaseFactory0 implements BeanFactory{

	public Object newInstance(Type type,BeanContainer container,String name) throws Exception{
		return createPool();
	}
}
