/*
 * Supplies a bean factory for a requested type only when it is abstract or an interface and
 * carries @WebService with a non-empty wsdlLocation; every other type gets null.
 */
package net.galnenia.nest.ws;

import java.lang.reflect.Modifier;

import javax.jws.WebService;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.BeanFactoryProvider;

public class WebServiceBeanFactoryProvider implements BeanFactoryProvider {

    static {
        // touch WebService so the class is loaded together with this provider
        WebService.class.getSuperclass();
    }

    public BeanFactory getFactory(Class type, String name, BeanContainer container) throws Exception {
        if (Modifier.isAbstract(type.getModifiers()) || Modifier.isInterface(type.getModifiers())) {
            WebService webService = (WebService) type.getAnnotation(WebService.class);
            // An annotation whose wsdlLocation is left at its empty default does not qualify.
            if (webService != null && !StringUtils.isEmpty(webService.wsdlLocation())) {
                return new WebServiceFactory();
            }
        }

        return null;
    }
}
