/*
 * Supplies DAO proxy beans for any class the DAO parser recognizes. The container first calls
 * getFactory to see whether this factory handles a class. For a DAO class, getFactory also removes
 * that class from the first transaction aspect's pointcut. newInstance then builds one shared
 * proxy from the parser and resolves a persistence manager name before asking the proxy for the
 * DAO. The parser and proxy are cached in fields and reused by every later call.
 */
package net.galnenia.nest.integration;

import java.lang.reflect.Type;

import net.galnenia.commons.aop.aspect.Aspect;
import net.galnenia.commons.aop.transaction.TransactionAdvice;
import net.galnenia.commons.aop.transaction.TransactionPointcut;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanDecorator;
import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.BeanFactoryProvider;
import net.galnenia.nest.aop.AspectDecorator;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.PersistenceManagerFactory;
import net.galnenia.thunwind.dao.DaoParser;
import net.galnenia.thunwind.dao.DaoProxy;
import net.galnenia.thunwind.dao.DefaultDaoParser;

public class ThunwindDaoFactory implements BeanFactory,BeanFactoryProvider {

	private DaoParser parser;
	private DaoProxy proxy;

	/**
	 * The first call looks for a DaoParser in the container, and lookup failures are logged and
	 * swallowed. If the container gives none, the DefaultDaoParser singleton is used. Once set,
	 * the parser is never looked up again.
	 */
	private synchronized DaoParser getParser(BeanContainer container){
		if(parser == null){
			try{
				parser = (DaoParser)container.get(DaoParser.class);
			}catch(Exception ex){
				ExceptionUtils.logException(ex);
			}
		}

		if(parser == null){
			parser = DefaultDaoParser.getInstance();
		}

		return parser;
	}

	public BeanFactory getFactory(Class clazz,String name,BeanContainer container){
		// Parser types are never claimed, so this factory does not answer for the DaoParser type
		// that getParser looks up in the same container.
		if(DaoParser.class.isAssignableFrom(clazz) ) return null;

		boolean isDao = getParser(container).isDao(clazz);

		if(isDao){

			// Only the first AspectDecorator whose advice is a TransactionAdvice is changed; after
			// that pointcut excludes the DAO class, the loop stops.
			for(BeanDecorator decorator : container.getDecorators()){
				if(decorator instanceof AspectDecorator){
					Aspect aspect = ((AspectDecorator)decorator).getAspect();

					if(aspect.getAdvice() instanceof TransactionAdvice){
						((TransactionPointcut)aspect.getPoincut()).exclude(clazz);
						break;
					}
				}

			}
		}

		return isDao ? this : null;

	}

	public Object newInstance(Type type,BeanContainer container,String name) throws Exception{

		synchronized(this){

			// The proxy is built once, under the monitor, from the parser available on the first
			// call.
			if(proxy == null){
				proxy = DaoProxy.getProxy(getParser(container));
			}
		}

		Class<?> clazz = BeanUtils.toClass(type);

		// A "." or empty name is resolved through the manager factory, keyed by the DAO class. If
		// that gives no name, an empty request becomes "". For example, name "" with no mapping
		// for the class resolves to "".
		if(".".equals(name) || StringUtils.isEmpty(name)){
			PersistenceManagerFactory factory = PersistenceManager.getFactory();

			String requestedName = name;
			name = factory.getManagerName(clazz);

			if(name == null){
				// "." means: use the manager of the owning bean's type
				if(".".equals(requestedName)){
					Class ownerType = container.getOwnerType();
					if(ownerType != null){
						name = factory.getManagerName(ownerType);
					}
				}else {
					name = "";
				}

			}
		}


		return proxy.createDao(clazz,name);
	}

	public Class<?> getInstanceType(Class<?> clazz) throws Exception{
		return clazz;
	}

	public String getScope(){
		return "thread";
	}

}
