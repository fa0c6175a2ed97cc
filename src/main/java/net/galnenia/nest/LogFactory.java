/*
 * Returns a log named after the class that currently owns the injection, so each bean gets a log
 * for its own class. The prototype scope asks for a fresh lookup on each injection. A single
 * shared instance is used.
 */
package net.galnenia.nest;

import java.lang.reflect.Type;

import net.galnenia.commons.log.LogManager;

public class LogFactory implements BeanFactory {

	private static final LogFactory INSTANCE = new LogFactory() ;
	
	public static LogFactory getInstance() {
		
		return INSTANCE ;
	}
	
	private LogFactory() {
		
	}
	
	@Override
	public Object newInstance(Type type,BeanContainer container,String name) throws Exception {

		Class<?> ownerType = container.getOwnerType() ;
		// With no owner type set in the container, the log with the empty name is returned.
		return ownerType == null ? LogManager.getLog("") : LogManager.getLog(ownerType) ;
	}

	@Override
	public Class<?> getInstanceType(Class<?> c) throws Exception {

		return Object.class ;
	}

	@Override
	public String getScope() {

		return "prototype" ;
	}
}
