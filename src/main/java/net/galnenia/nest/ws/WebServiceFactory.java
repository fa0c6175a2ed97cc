/*
 * A bean factory that builds web service client proxies from XML configuration. config reads
 * attributes and then child elements into the fields: WSDL location, names, address, timeouts,
 * listeners and extra property values. newInstance later passes them to
 * WebServiceCall.getServiceCall, copies positive timeouts and the resolved listeners onto the
 * call, creates the proxy and sets simple-typed properties on it. Listeners named only by bean
 * name are held as BeanWebServiceListener placeholders and looked up in the container each time an
 * instance is made. Without an explicit scope, interfaces are singletons and other types are
 * prototypes.
 */
package net.galnenia.nest.ws;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.ConstantContainer;

import org.w3c.dom.Element;

public class WebServiceFactory implements BeanFactory, XmlLoader.XmlConfiguable {

    private static final Type LISTENER_LIST_TYPE = BeanUtils.getListType(WebServiceListener.class);

    private String wsdlLocation;
    private String targetNamespace;
    private String serviceName;
    private String portName;
    private String address;
    /**
     * Values of child elements that newInstance applies as bean properties on each new proxy,
     * keyed by element name.
     */
    private Map<String, String> propertyValues;

    private int connectTimeout;
    private int readTimeout;
    private List<WebServiceListener> listeners;
    private String log;

    /**
     * Names from the comma-separated listeners attribute; when set, listeners are looked up by
     * these names and the container's listener list is not consulted.
     */
    private String[] listenerNames;
    /**
     * Raised when a configured listener is a name placeholder that must be replaced from the
     * container; nothing in this class clears it.
     */
    private boolean hasBeanListener;
    private String scope;

    public String getWsdlLocation() {
        return wsdlLocation;
    }

    public void setWsdlLocation(String wsdlLocation) {
        this.wsdlLocation = wsdlLocation;
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Map<String, String> getPropertyValues() {
        return propertyValues;
    }

    public void setPropertyValues(Map<String, String> propertyValues) {
        this.propertyValues = propertyValues;
    }

    public void setPropertyValue(String name, String value) {
        if (propertyValues == null) {
            propertyValues = new HashMap<>();
        }
        propertyValues.put(name, value);
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setTimeout(int timeout) {
        setConnectTimeout(timeout);
        setReadTimeout(timeout);
    }

    public List<WebServiceListener> getListeners() {
        return listeners;
    }

    /**
     * Keeps the given list object and scans it for name placeholders.
     */
    public void setListeners(List<WebServiceListener> listeners) {
        this.listeners = listeners;
        for (WebServiceListener listener : listeners) {
            if (listener instanceof BeanWebServiceListener) {
                hasBeanListener = true;
                break;
            }
        }
    }

    public void addListener(WebServiceListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (listener instanceof WebServiceListener) {
            hasBeanListener = true;
        }
        listeners.add(listener);
    }

    /**
     * Placeholders are replaced by the container beans of the same name. Then either the named
     * listeners (names with no bean are skipped) or, when no names are configured, the container's
     * List of WebServiceListener is appended. The configured list is copied before anything is
     * added, so the field is not modified. Example: configured [log], no names and a container
     * list [a, b] gives a new list [log, a, b]; if nothing is added, the configured list itself,
     * possibly null, is returned.
     */
    public List<WebServiceListener> getListeners(BeanContainer container) throws Exception {
        List<WebServiceListener> listeners = null;

        if (this.listeners != null && hasBeanListener) {
            listeners = new ArrayList<>();
            for (WebServiceListener listener : this.listeners) {
                if (listener instanceof BeanWebServiceListener) {
                    listeners.add(container.get(WebServiceListener.class, ((BeanWebServiceListener) listener).getName()));
                } else {
                    listeners.add(listener);
                }
            }
        }

        if (listenerNames != null) {
            for (String listenerName : listenerNames) {
                if (!StringUtils.isEmpty(listenerName)) {
                    WebServiceListener listener = (WebServiceListener) container.get(WebServiceListener.class, listenerName);
                    if (listener != null) {
                        if (listeners == null) {
                            if (this.listeners == null || this.listeners.isEmpty()) {
                                listeners = new ArrayList<>();
                            } else {
                                listeners = new ArrayList<>(this.listeners);
                            }
                        }
                        listeners.add(listener);
                    }
                }
            }
        } else {
            List<WebServiceListener> containerListeners = (List<WebServiceListener>) container.get(LISTENER_LIST_TYPE);
            if (containerListeners != null && !containerListeners.isEmpty()) {
                if (listeners == null) {
                    if (this.listeners == null || this.listeners.isEmpty()) {
                        // The container's list is returned without copying, so the WebServiceCall
                        // ends up holding that same list object.
                        return containerListeners;
                    } else {
                        listeners = new ArrayList<>(this.listeners);
                    }
                }
                listeners.addAll(containerListeners);
            }
        }

        if (listeners == null) {
            listeners = this.listeners;
        }

        return listeners;
    }


    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    @Override
    public Object newInstance(Type type, BeanContainer container, String id) throws Exception {
        Class<?> type0 = BeanUtils.toClass(type);

        String wsdlLocation = this.wsdlLocation;
        // With no configured location, the type's @WebService wsdlLocation is used; a value of the
        // form "${name}" is replaced by the String constant with that name, for example
        // "${ws.url}" looks up "ws.url".
        if (StringUtils.isEmpty(wsdlLocation)) {
            WebService pws = type0.getAnnotation(WebService.class);
            wsdlLocation = pws.wsdlLocation();
            // resolve a "${name}" placeholder from the constant container
            if (wsdlLocation.startsWith("${") && wsdlLocation.endsWith("}")) {
                ConstantContainer constantContainer = (ConstantContainer) container.get(ConstantContainer.class);
                // Without a constant container, no proxy is made and the factory returns null.
                if (constantContainer == null) {
                    return null;
                }
                wsdlLocation = (String) constantContainer.get(wsdlLocation.substring(2, wsdlLocation.length() - 1), String.class);
            }
        }
        WebServiceCall serviceCall = WebServiceCall.getServiceCall(type0, wsdlLocation, targetNamespace, serviceName, portName, address);

        // Only positive values are copied, so a timeout of zero leaves the call's own setting
        // unchanged.
        if (connectTimeout > 0) {
            serviceCall.setConnectTimeout(connectTimeout);
        }

        if (readTimeout > 0) {
            serviceCall.setReadTimeout(readTimeout);
        }

        List<WebServiceListener> listeners = getListeners(container);
        if (listeners != null) {
            serviceCall.setListeners(listeners);
        }

        Object obj = serviceCall.createObject(type0);

        if (propertyValues != null) {
            for (Map.Entry<String, String> entry : propertyValues.entrySet()) {
                String propertyName = entry.getKey();
                String propertyValue = entry.getValue();

                // Unknown properties and lookup errors are ignored, and only properties whose type
                // DataConvert treats as a base type are set, from the raw string.
                PropertyInfo property = null;
                try {
                    property = BeanUtils.getProperty(type0, propertyName);
                } catch (Exception ex) {
                    //ignore
                }
                if (property != null) {
                    Class<?> propertyType = property.getType();
                    if (DataConvert.isBaseType(propertyType)) {
                        property.setObject(obj, propertyValue);
                    }
                }
            }
        }
        return obj;
    }

    @Override
    public Class<?> getInstanceType(Class<?> baseType) throws Exception {
        return Object.class;
    }

    @Override
    public String getScope() {
        return StringUtils.isEmpty(scope) ? "prototype" : scope;
    }

    /**
     * An explicit scope wins; otherwise interface types are singletons and all other types are
     * prototypes.
     */
    @Override
    public String getScope(Class<?> type) {
        return StringUtils.isEmpty(scope) ? type.isInterface() ? "singleton" : "prototype" : scope;
    }

    @Override
    public void config(Element element, XmlLoader loader) throws Exception {
        // DOM getAttribute returns an empty string for a missing attribute, so unset values become
        // "" rather than null; child elements parsed below can overwrite them.
        wsdlLocation = element.getAttribute("wsdlLocation");
        targetNamespace = element.getAttribute("targetNamespace");
        serviceName = element.getAttribute("serviceName");
        portName = element.getAttribute("portName");
        address = element.getAttribute("address");
        log = element.getAttribute("log");
        scope = element.getAttribute("scope");

        // timeout sets both values first, so readTimeout and connectTimeout, read after it,
        // override it individually; values that fail to parse are ignored.
        String timeoutStr = element.getAttribute("timeout");
        if (!StringUtils.isEmpty(timeoutStr)) {
            try {
                setTimeout(DataConvert.parseInt(timeoutStr));
            } catch (Exception ex) {
                //ignore
            }
        }
        String readTimeoutStr = element.getAttribute("readTimeout");
        if (!StringUtils.isEmpty(readTimeoutStr)) {
            try {
                setReadTimeout(DataConvert.parseInt(readTimeoutStr));
            } catch (Exception ex) {
                //ignore
            }
        }
        String connectTimeoutStr = element.getAttribute("connectTimeout");
        if (!StringUtils.isEmpty(connectTimeoutStr)) {
            try {
                setConnectTimeout(DataConvert.parseInt(connectTimeoutStr));
            } catch (Exception ex) {
                //ignore
            }
        }

        String listenersName = loader.getAttribute(element, "listeners");
        if (!StringUtils.isEmpty(listenersName)) {
            // The split does not trim, so "a, b" gives the names "a" and " b".
            listenerNames = listenersName.split(",");
        }

        XmlUtils.eachChildElement(element, node -> parseElement(node, loader));

        // Handled after the child elements, so a log child element also counts: "true" adds the
        // shared WebServiceLog, "false" adds nothing, and any other value creates a WebServiceLog
        // from that value.
        if (!StringUtils.isEmpty(log)) {
            if ("true".equals(log)) {
                addListener(WebServiceLog.INSTANCE);
            } else if (!"false".equals(log)) {
                addListener(new WebServiceLog(log));
            }
        }
    }

    private void parseElement(Element element, XmlLoader loader) throws Exception {
        String name = element.getNodeName();

        if ("listener".equals(name)) {
            // A listener element with a class or type attribute is built directly; otherwise its
            // text is a container bean name, kept as a placeholder until getListeners(container).
            if (!StringUtils.isEmpty(element.getAttribute("class")) || !StringUtils.isEmpty(element.getAttribute("type"))) {
                WebServiceListener listener = (WebServiceListener) loader.loadObject(element);
                addListener(listener);
            } else {
                String listenerName = loader.getElementValue(element);
                if (!StringUtils.isEmpty(listenerName)) {
                    addListener(new BeanWebServiceListener(listenerName));
                }
            }
        } else {
            String value = loader.getElementValue(element);
            if ("wsdlLocation".equals(name)) {
                this.wsdlLocation = value;
            } else if ("targetNamespace".equals(name)) {
                this.targetNamespace = value;
            } else if ("serviceName".equals(name)) {
                this.serviceName = value;
            }

            if ("portName".equals(name)) {
                this.portName = value;
            } else if ("address".equals(name)) {
                this.address = value;
            } else if ("log".equals(name)) {
                this.log = value;
            } else if ("timeout".equals(name)) {
                try {
                    setTimeout(DataConvert.parseInt(value));
                } catch (Exception ex) {
                    //ignore
                }
            } else if ("readTimeout".equals(name)) {
                try {
                    setReadTimeout(DataConvert.parseInt(value));
                } catch (Exception ex) {
                    //ignore
                }
            } else if ("connectTimeout".equals(name)) {
                try {
                    setConnectTimeout(DataConvert.parseInt(value));
                } catch (Exception ex) {
                    //ignore
                }
            } else {
                // Names not matched by this chain are stored for newInstance to apply as bean
                // properties.
                setPropertyValue(name, value);
            }
        }
    }
}
