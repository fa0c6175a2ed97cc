/*
 * Builds ServiceCall-backed objects for a bean container: newInstance creates a ServiceCall for
 * the implementation class and parser, copies server, proxy, parameters, positive timeouts and
 * listeners into it, calls create, then sets simple-typed properties from propertyValues on the
 * result. Settings come from setters or from config, which reads attributes of an XML element,
 * walks its children through parseElement, and finally appends a CallLog listener when log asks
 * for one. Listeners are resolved on each creation: BeanCallListener placeholders are swapped for
 * container beans, and named or container-wide listeners are appended. getScope reports prototype,
 * and every call to newInstance builds a new ServiceCall.
 */
package net.galnenia.nest.restful;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;

import org.w3c.dom.Element;

public class RestfulFactory implements BeanFactory, XmlLoader.XmlConfiguable {
    /**
     * Generic List of CallListener type, used to ask the container for all its listeners when no
     * listener names are configured.
     */
    private final static Type LISTENER_LIST_TYPE = BeanUtils.getListType(CallListener.class);

    private CallParser parser;
    private String server;
    private String proxy;
    private List<ParameterValue> parameters;
    private Map<String, String> propertyValues;
    private int connectTimeout;
    private int readTimeout;

    private  List<CallListener> listeners;
    private  String log;
    /**
     * -1 means no limit was set; with log "true" a value of zero or less reuses CallLog.INSTANCE,
     * otherwise a new CallLog gets this limit.
     */
    private long maxLogSize = -1;

    /**
     * Implementation class handed to ServiceCall; when null, newInstance falls back to the class
     * of the requested type.
     */
    private  Class imp;
    /**
     * Filled from the comma-separated listeners attribute; when set, getListeners looks up these
     * names instead of asking for every container listener.
     */
    private String[] listenerNames;
    /**
     * Set once any BeanCallListener is added, telling getListeners it must build a resolved copy
     * rather than use the stored list as it is.
     */
    private boolean hasBeanListener;

    public CallParser getParser() {
        return parser;
    }

    public void setParser(CallParser parser) {
        this.parser = parser;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public List<CallListener> getListeners() {
        return listeners;
    }

    /**
     * The list must not be null, since it is scanned at once; the flag only ever moves from false
     * to true, so it stays set after a later list without placeholders.
     */
    public void setListeners(List<CallListener> listeners) {
        this.listeners = listeners;
        for(CallListener listener : listeners) {
            if(listener instanceof  BeanCallListener) {
                hasBeanListener = true;
                break;
            }
        }
    }


    /**
     * Creates the list lazily and keeps insertion order, which is the order listeners are handed
     * to ServiceCall.
     */
    public void addListener(CallListener listener) {
        if(listeners == null) {
            listeners = new ArrayList<>();
        }
        if(listener instanceof  BeanCallListener) {
            hasBeanListener = true;
        }
        listeners.add(listener);
    }

    /**
     * Returns only the first listener, or null when none are set.
     */
    public CallListener getListener() {
        if(listeners != null && !listeners.isEmpty()) {
            return listeners.get(0);
        }
        return null;
    }

    /**
     * Appends rather than replaces, so two calls keep both listeners.
     */
    public void setListener(CallListener listener) {
        addListener(listener);
    }

    /**
     * Builds the effective listener list without changing the stored one. With placeholders
     * present, the stored list is copied with each BeanCallListener replaced by the container's
     * CallListener bean of that name. Then, with listenerNames, each named bean the container
     * returns is appended; without them, every container listener is appended. Example: stored
     * [log, placeholder a] and listeners="b,c" where only b exists gives [log, A, B].
     */
    public List<CallListener> getListeners(BeanContainer container) throws Exception {
        List<CallListener> listeners = null;
        if(this.listeners != null && hasBeanListener) {
            listeners = new ArrayList<>();
            for(CallListener listener : this.listeners) {
                if(listener instanceof BeanCallListener) {
                    listeners.add(container.get(CallListener.class, ((BeanCallListener)listener).getName()));
                } else {
                    listeners.add(listener);
                }
            }
        }
        if (listenerNames != null) {
            for (String listenerName : listenerNames) {
                // Names are split without trimming, so "a, b" looks up " b"; empty pieces such as
                // the middle of "a,,b" are skipped here.
                if (!StringUtils.isEmpty(listenerName)) {
                    CallListener listener = container.get(CallListener.class, listenerName);
                    if (listener != null) {
                        if (listeners == null) {
                            // Copies the stored listeners first so named ones come after them and
                            // the field itself is not modified.
                            if (this.listeners != null && !this.listeners.isEmpty()) {
                                listeners = new ArrayList<>(this.listeners);
                            } else {
                                listeners = new ArrayList<>();
                            }
                        }
                        listeners.add(listener);
                    }
                }
            }
        } else {
            List<CallListener> listeners1 = container.get(LISTENER_LIST_TYPE);
            if (listeners1 != null && !listeners1.isEmpty()) {
                if (listeners == null) {
                    // With nothing configured locally, the container's own list is returned
                    // directly instead of a copy.
                    if (this.listeners == null || this.listeners.isEmpty()) {
                        return listeners1;
                    }
                    listeners = new ArrayList<>(this.listeners);
                }
                listeners.addAll(listeners1);
            }
        }

        // Falls back to the stored list, which may be null, when neither step produced a new list.
        if(listeners == null) {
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

    public long getMaxLogSize() {
        return maxLogSize;
    }

    public void setMaxLogSize(long maxLogSize) {
        this.maxLogSize = maxLogSize;
    }

    public List<ParameterValue> getParameters() {
        return parameters;
    }

    public void setParameters(List<ParameterValue> parameters) {
        this.parameters = parameters;
    }

    /**
     * Creates the list lazily; parameters reach ServiceCall in the order they were added.
     */
    public void addParameter(ParameterValue parameter) {
        if(parameters == null) {
            parameters = new ArrayList<>();
        }
        parameters.add(parameter);
    }

    public void addParameter(ParameterType type, String name, Object value) {
        addParameter(new ParameterValue(type, name, value));
    }

    public Map<String, String> getPropertyValues() {
        return propertyValues;
    }

    public void setPropertyValues(Map<String, String> propertyValues) {
        this.propertyValues = propertyValues;
    }

    /**
     * Backed by a HashMap, so a repeated name replaces the earlier value and newInstance visits
     * entries in no defined order.
     */
    public void setPropertyValue(String name, String value) {
        if(propertyValues == null) {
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

    /**
     * Sets both timeouts to one value; a later readTimeout or connectTimeout setting overrides its
     * half.
     */
    public void setTimeout(int timeout) {
        setConnectTimeout(timeout);
        setReadTimeout(timeout);
    }

    public Class getImp() {
        return imp;
    }

    public void setImp(Class imp) {
        this.imp = imp;
    }

    /**
     * A configured imp takes precedence over the requested type, and that same class is used later
     * to look up properties for propertyValues.
     */
    @Override
    public Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        Class c = imp;
        if(c == null) {
            c = BeanUtils.toClass(type);
        }
        ServiceCall serviceCall = new ServiceCall<>(c, parser);
        if(!StringUtils.isEmpty(server)) {
            serviceCall.setServer(server);
        }
        if(!StringUtils.isEmpty(proxy)) {
            serviceCall.setProxy(proxy);
        }
        if(parameters != null) {
            for(ParameterValue parameter : parameters) {
                serviceCall.addParameter(parameter);
            }
        }
        // Zero or negative timeouts are not passed on; 0 is the field's default, so unset timeouts
        // leave ServiceCall's own setting.
        if(connectTimeout > 0) {
            serviceCall.setConnectTimeout(connectTimeout);
        }
        if(readTimeout > 0) {
            serviceCall.setReadTimeout(readTimeout);
        }
        // Resolved on every call, so container listener beans are looked up again for each new
        // instance.
        List<CallListener> listeners = getListeners(container);
        if(listeners != null) {
            serviceCall.setListeners(listeners);
        }
        // Property values are applied only after create, on the object it returned.
        Object obj = serviceCall.create();
        if(propertyValues != null) {
            for(Map.Entry<String, String> entry : propertyValues.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                PropertyInfo property = null;
                // A name with no matching property, or a failing lookup, leaves property null and
                // the entry is skipped.
                try {
                    property = BeanUtils.getProperty(c, key);
                } catch (Exception ex) { }
                if(property != null) {
                    Class propertyType = property.getType();
                    // Only types DataConvert treats as base types are set from the string value;
                    // other property types are left unchanged.
                    if(DataConvert.isBaseType(propertyType)) {
                        property.setObject(obj, value);
                    }
                }
            }
        }
        return obj;
    }

    @Override
    public Class<?> getInstanceType(Class<?> c) throws Exception {
        return c;
    }

    @Override
    public String getScope() {
        return "prototype";
    }

    /**
     * Attributes are read before child elements, so a child such as server replaces the server
     * attribute. Among attributes, timeout is applied before readTimeout and connectTimeout so the
     * specific ones win: timeout="5000" readTimeout="9000" gives connect 5000 and read 9000.
     */
    @Override
    public void config(Element element, XmlLoader loader) throws Exception {
        String imp = loader.getAttribute(element, "imp");
        if(!StringUtils.isEmpty(imp)) {
            // A class name that cannot be loaded makes Class.forName throw, and the exception
            // leaves config.
            this.imp = Class.forName(imp);
        }

        String server = loader.getAttribute(element, "server");
        if(!StringUtils.isEmpty(server)) {
            this.server = server;
        }

        String log = loader.getAttribute(element, "log");
        if(!StringUtils.isEmpty(log)) {
            this.log = log;
        }

        String timeout = loader.getAttribute(element, "timeout");
        if(!StringUtils.isEmpty(timeout)) {
            // Any exception from parsing is swallowed, keeping the previous value; the same holds
            // for the other numeric attributes.
            try {
                setTimeout(DataConvert.parseInt(timeout));
            } catch (Exception ex) {

            }
        }

        String readTimeout = loader.getAttribute(element, "readTimeout");
        if(!StringUtils.isEmpty(readTimeout)) {
            try {
                setReadTimeout(DataConvert.parseInt(readTimeout));
            } catch (Exception ex) {

            }
        }

        String connectTimeout = loader.getAttribute(element, "connectTimeout");
        if(!StringUtils.isEmpty(connectTimeout)) {
            try {
                setConnectTimeout(DataConvert.parseInt(connectTimeout));
            } catch (Exception ex) {

            }
        }

        String maxLogSize = loader.getAttribute(element, "maxLogSize");
        if(!StringUtils.isEmpty(maxLogSize)) {
            try {
                setMaxLogSize(DataConvert.parseLong(maxLogSize));
            } catch (Exception ex) {
            }
        }

        String listenersName = loader.getAttribute(element, "listeners");
        if(!StringUtils.isEmpty(listenersName)) {
            listenerNames  = listenersName.split(",");
        }

        // Children may add listeners, parameters and property values, and may overwrite log or
        // maxLogSize, which is why the log listener is chosen only after this.
        XmlUtils.eachChildElement(element, element1 -> parseElement(element1, loader));

        // log "true" adds a CallLog, the shared INSTANCE when maxLogSize is not positive, else a
        // new one with that limit; "false" adds none; any other text goes to the CallLog
        // constructor with the limit, even -1.
        if(!StringUtils.isEmpty(this.log)) {
            if("true".equals(this.log)) {
                if(this.maxLogSize <= 0) {
                    addListener(CallLog.INSTANCE);
                } else {
                    CallLog callLog = new CallLog();
                    callLog.setMaxLogSize(this.maxLogSize);
                    addListener(callLog);
                }
            } else if(!"false".equals(this.log)) {
                CallLog callLog = new CallLog(this.log);
                callLog.setMaxLogSize(this.maxLogSize);
                addListener(callLog);
            }
        }
    }

    /**
     * Handles one child of the configuration element: listener children become listeners, known
     * names set fields, parameter and header children add parameters, and any other element
     * becomes a parameter, header or property value depending on its type attribute.
     */
    private void parseElement(Element element, XmlLoader loader) throws Exception {
        String nodeName = element.getNodeName();
        if("listener".equals(nodeName)) {
            // With neither class nor type, the element text is a bean name stored as a
            // BeanCallListener placeholder, which getListeners later swaps for the container bean;
            // empty text adds nothing.
            if(StringUtils.isEmpty(element.getAttribute("class")) && StringUtils.isEmpty(element.getAttribute("type"))) {
                String name = loader.getElementValue(element);
                if(!StringUtils.isEmpty(name)) {
                    addListener(new BeanCallListener(name));
                }
            } else {
                // The loader builds the object; a result that is not a CallListener makes this
                // cast throw ClassCastException.
                CallListener listener = (CallListener)loader.loadObject(element);
                addListener(listener);
            }
        } else {
            String value = loader.getElementValue(element);
            if("server".equals(nodeName)) {
                // Unlike attributes, child values are stored without an emptiness check;
                // newInstance still skips an empty server and config skips an empty log.
                this.server = value;
            } else if ("log".equals(nodeName)) {
                this.log = value;
            } else if ("timeout".equals(nodeName)) {
                try {
                    setTimeout(DataConvert.parseInt(value));
                } catch (Exception ex) {

                }
            } else if ("readTimeout".equals(nodeName)) {
                try {
                    setReadTimeout(DataConvert.parseInt(value));
                } catch (Exception ex) {

                }
            } else if ("connectTimeout".equals(nodeName)) {
                try {
                    setConnectTimeout(DataConvert.parseInt(value));
                } catch (Exception ex) {

                }
            } else if ("maxLogSize".equals(nodeName)) {
                try {
                    setMaxLogSize(DataConvert.parseLong(value));
                } catch (Exception ex) {

                }
            } else if ("parameter".equals(nodeName)) {
                // The name attribute gives the parameter name and the element text its value;
                // header below works the same way.
                String name = element.getAttribute("name");
                addParameter(ParameterType.PARAMETER, name, value);
            } else if ("header".equals(nodeName)) {
                String name = element.getAttribute("name");
                addParameter(ParameterType.HEADER, name, value);
            } else {
                // Any other element name becomes the name itself: type "parameter" or "header"
                // adds a parameter, otherwise it is kept as a property value, so a retries element
                // with text 3 stores retries=3 for newInstance.
                String type = element.getAttribute("type");
                if ("parameter".equals(type)) {
                    addParameter(ParameterType.PARAMETER, nodeName, value);
                } else if ("header".equals(type)) {
                    addParameter(ParameterType.HEADER, nodeName, value);
                } else {
                    setPropertyValue(nodeName, value);
                }
            }
        }
    }
}
