/*
 * Builds JAX-WS client proxies from a Service. The Service is either created from a WSDL location
 * and service name, or passed in directly. Each newInstance call asks it for a proxy of the
 * requested type on the chosen port, and the factory reports its scope as "thread".
 */
package net.galnenia.nest.ws;

import java.lang.reflect.Type;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;

public class WebServiceBeanFactory implements BeanFactory {

    private Service service;
    private QName port;

    public WebServiceBeanFactory(URL wsdDocumentLocation, QName serviceName, QName port) {
        this(Service.create(wsdDocumentLocation, serviceName), port);
    }

    public WebServiceBeanFactory(Service service, QName port) {
        this.service = service;
        if (port == null) {
            // With no port given, the first port the service lists is used. If the service lists
            // no ports, the iterator's next() throws NoSuchElementException.
            port = service.getPorts().next();
        }
        this.port = port;
    }

    public Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        return service.getPort(port, BeanUtils.toClass(type));
    }

    public Class<?> getInstanceType(Class<?> c) throws Exception {
        return Object.class;
    }

    public String getScope() {
        return "thread";
    }
}
