/*
 * Creates JAX-WS client proxies as beans, each newInstance asking one shared Service for a port of
 * the requested type under a fixed port name. getFactory fills in whatever the caller leaves
 * empty, first from the type's @WebService annotation, then from a package-derived namespace and
 * the class's simple name. The WSDL location is turned into a URL through IOUtils.getURL with the
 * class, and Service.create reads that WSDL when the factory is built rather than at first use.
 */
package net.galnenia.nest.ws;

import java.lang.reflect.Type;
import java.net.URL;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;

public class JwsBeanFactory implements BeanFactory {
    private Service service;
    private QName port;

    public JwsBeanFactory(URL wsdDocumentLocation, QName serviceName, QName port) {
        this(Service.create(wsdDocumentLocation, serviceName), port);
    }

    /**
     * A null port falls back to the first port the service lists; Iterator.next throws
     * NoSuchElementException if it lists none.
     */
    public JwsBeanFactory(Service service, QName port) {
        this.service = service;

        if (port == null) {
            port = service.getPorts().next();
        }

        this.port = port;
    }

    public Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        // BeanUtils.toClass turns the requested Type into the Class passed to getPort as the
        // endpoint interface, and every call goes through the same Service and port name.
        return service.getPort(port, BeanUtils.toClass(type));
    }

    /**
     * Always reports Object, whatever c is.
     */
    public Class<?> getInstanceType(Class<?> c) throws Exception {
        return Object.class;
    }

    public String getScope() {
        return "thread";
    }

    public static BeanFactory getFactory(Class<?> c, String wsdlLocation, String targetNamespace, String serviceName, String portName) throws Exception {
        WebService webService = c.getAnnotation(WebService.class);
        // The annotation's wsdlLocation is used only when the caller passed none.
        if (StringUtils.isEmpty(wsdlLocation) && webService != null) {
            wsdlLocation = webService.wsdlLocation();
        }

        URL url = IOUtils.getURL(wsdlLocation, c);

        if (StringUtils.isEmpty(targetNamespace)) {
            if (webService != null) {
                targetNamespace = webService.targetNamespace();
            }
            if (StringUtils.isEmpty(targetNamespace)) {
                targetNamespace = Namespaces.getDefaultNamespace(c);
            }
        }

        if (StringUtils.isEmpty(serviceName)) {
            if (webService != null) {
                serviceName = webService.serviceName();
            }
            if (StringUtils.isEmpty(serviceName)) {
                // A class named OrderService with no name given anywhere yields service local part
                // "OrderService".
                serviceName = c.getSimpleName();
            }
        }

        if (StringUtils.isEmpty(portName) && webService != null) {
            portName = webService.portName();
        }
        // Stays null when no port name is found, so the constructor picks the first port; service
        // and port QNames share the same namespace.
        QName port = null;
        if (!StringUtils.isEmpty(portName)) {
            port = new QName(targetNamespace, portName);
        }

        return new JwsBeanFactory(url, new QName(targetNamespace, serviceName), port);
    }
}
