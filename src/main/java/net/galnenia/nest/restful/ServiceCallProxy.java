/*
 * Lazily builds one shared ClassProxy under a lock; its filter selects only abstract methods,
 * which ServiceMethodProxy implements, and each generated class gets a serviceCall$ variable of
 * type ServiceCall.
 */
package net.galnenia.nest.restful;

import java.lang.reflect.Modifier;

import net.galnenia.commons.aop.proxy.ClassProxy;

public class ServiceCallProxy {
	private static ClassProxy classProxy;

	static synchronized ClassProxy getClassProxy() {
		if (classProxy == null) {
			classProxy = new ClassProxy();
			classProxy.setMethodProxys(new ServiceMethodProxy());
			classProxy.setFilter((method, c) -> {
				if (Modifier.isAbstract(method.getModifiers())) {
					return 0;
				} else {
					return -1;
				}
			});

			classProxy.addVariable("serviceCall$", ServiceCall.class, true);
		}
		return classProxy;
	}
}
