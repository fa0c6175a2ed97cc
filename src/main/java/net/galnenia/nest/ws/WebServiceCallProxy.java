/*
 * Lazily builds the single ClassProxy that WebServiceCall.createObject uses, routing proxied
 * methods to WebServiceMethodProxy and declaring a serviceCall$ variable of type WebServiceCall.
 */
package net.galnenia.nest.ws;

import java.lang.reflect.Modifier;

import net.galnenia.commons.aop.proxy.ClassProxy;

public class WebServiceCallProxy {
    private static ClassProxy classProxy;

    /**
     * Synchronized, so concurrent first calls still build only one proxy.
     */
    static synchronized ClassProxy getClassProxy() {
        if (classProxy == null) {
            classProxy = new ClassProxy();
            classProxy.setMethodProxys(new WebServiceMethodProxy());
            // The filter returns 0 for abstract methods and -1 for every other method.
            classProxy.setFilter((m, c) -> Modifier.isAbstract(m.getModifiers()) ? 0 : -1);
            classProxy.addVariable("serviceCall$", WebServiceCall.class, true);
        }
        return classProxy;
    }
}
