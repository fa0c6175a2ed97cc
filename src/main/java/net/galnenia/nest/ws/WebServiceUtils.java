/*
 * Assembles a WebServiceBeanFactory for a service class. The caller's WSDL location, namespace,
 * service name and port name are used when given; empty ones fall back to the class's @WebService
 * annotation, then to defaults derived from the class. It also converts between namespace URIs and
 * package names by reversing dot-separated segments.
 */
package net.galnenia.nest.ws;

import java.net.URL;

import javax.jws.WebService;
import javax.xml.namespace.QName;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.nest.BeanFactory;

public final class WebServiceUtils {

    private WebServiceUtils() {
    }

    public static BeanFactory getFactory(Class<?> c, String wsdlLocation, String targetNamespace, String serviceName, String portName) throws Exception {
        WebService webService = c.getAnnotation(WebService.class);
        if (StringUtils.isEmpty(wsdlLocation) && webService != null) {
            wsdlLocation = webService.wsdlLocation();
        }

        URL url = null;
        // A location without a colon is treated as relative. It is looked up first as a class
        // resource, then resolved through SystemConfig's real path into a file URL. A location
        // with a colon is parsed as a URL directly.
        int index = wsdlLocation.indexOf(':');
        if (index < 0) {
            url = c.getResource(wsdlLocation);
            if (url == null) {
                wsdlLocation = SystemConfig.getInstance().getRealPath(wsdlLocation);
                index = wsdlLocation.indexOf(':');
                if (index >= 0) {
                    wsdlLocation = wsdlLocation.substring(index + 1);
                }
                wsdlLocation = "file://" + wsdlLocation.replaceAll("\\\\", "/");
            }
        }
        if (url == null) {
            url = new URL(wsdlLocation);
        }

        // The namespace falls back to the annotation, then to one derived from the class's
        // package. The service name falls back to the annotation, then to the class's simple name.
        if (StringUtils.isEmpty(targetNamespace)) {
            if (webService != null) {
                targetNamespace = webService.targetNamespace();
            }
            if (StringUtils.isEmpty(targetNamespace)) {
                targetNamespace = getDefaultNamespace(c);
            }
        }
        if (StringUtils.isEmpty(serviceName)) {
            if (webService != null) {
                serviceName = webService.serviceName();
            }
            if (StringUtils.isEmpty(serviceName)) {
                serviceName = c.getSimpleName();
            }
        }
        if (StringUtils.isEmpty(portName) && webService != null) {
            portName = webService.portName();
        }
        QName port = null;
        // Without a port name the port stays null, so the factory takes the service's first port.
        if (!StringUtils.isEmpty(portName)) {
            port = new QName(targetNamespace, portName);
        }

        return new WebServiceBeanFactory(url, new QName(targetNamespace, serviceName), port);
    }

    public static String namespaceToDefaultPackage(String uri) {
        int index = uri.indexOf("://");
        if (index > 0) {
            uri = uri.substring(index + 3);
        } else if ((index = uri.indexOf(":")) > 0) {
            uri = uri.substring(index + 1);
        }

        StringBuilder buffer = new StringBuilder("");
        while ((index = uri.lastIndexOf('.')) > 0) {
            String s = uri.substring(index + 1);
            if (StringUtils.isIdentifier(s)) {
                buffer.append(s).append(".");
                uri = uri.substring(0, index);
            } else {
                return null;
            }
        }
        if (StringUtils.isIdentifier(uri)) {
            return buffer.append(uri).toString();
        } else {
            return null;
        }
    }

    public static String packageToDefaultNamespace(String packageName) {
        StringBuilder buffer = new StringBuilder("http://");
        int index;
        while ((index = packageName.lastIndexOf('.')) > 0) {
            buffer.append(packageName.substring(index + 1)).append(".");
            packageName = packageName.substring(0, index);
        }
        return buffer.append(packageName).toString();
    }

    public static String getDefaultNamespace(Class c) {
        return getDefaultNamespace(c.getPackage());
    }

    public static String getDefaultNamespace(Package pack) {
        // A class with no Package object gets an empty namespace.
        return pack == null ? "" : packageToDefaultNamespace(pack.getName());
    }
}
