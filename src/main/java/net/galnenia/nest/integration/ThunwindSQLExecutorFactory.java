/*
 * Serves the QueryExecutor bean type as a PersistenceSQLExecutor built from the requested bean
 * name, with singleton scope.
 */
package net.galnenia.nest.integration;

import java.lang.reflect.Type;

import net.galnenia.commons.util.QueryExecutor;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.BeanFactoryProvider;
import net.galnenia.thunwind.PersistenceSQLExecutor;

public class ThunwindSQLExecutorFactory implements BeanFactory,BeanFactoryProvider {

	public BeanFactory getFactory(Class clazz,String name,BeanContainer container){
		// This is an identity check, so subclasses or implementations of QueryExecutor are not
		// claimed.
		if(clazz == QueryExecutor.class) return this;
		return null;
	}

	public Object newInstance(Type type,BeanContainer container,String name) throws Exception{
		return new PersistenceSQLExecutor(name);
	}

	public Class<?> getInstanceType(Class<?> clazz) throws Exception{
		return Object.class;
	}

	public String getScope(){
		return "singleton";
	}

}
