package net.galnenia.commons.util.xml;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.StringUtils;

import org.w3c.dom.Element;

/**
 * Hands an element to the loader's public method named after it, by reflection: the element
 * "foo" goes to loadFoo(Element), and "factory-provider" to loadFactoryProvider(Element).
 */
public class XmlLoadHelper {

    private final Object loader;

    /**
     * The method of each element name, null when the loader has none.
     */
    private final Map<String, Method> methods = new HashMap<>();

    public XmlLoadHelper(Object loader) {
        this.loader = loader;
    }

    /**
     * Calls the loader's method for the element.
     *
     * @return false when the loader has no method for the element
     */
    public boolean loadElement(Element element) throws Exception {
        Method method = getMethod(element.getNodeName());
        if (method == null) {
            return false;
        }
        try {
            method.invoke(loader, element);
        } catch (InvocationTargetException ex) {
            ExceptionUtils.handleInvocationTargetException(ex);
        }
        return true;
    }

    /**
     * Synchronized because the HashMap is also written here, so one helper may be shared between
     * threads.
     */
    private synchronized Method getMethod(String nodeName) {
        // containsKey rather than a null check on get: element names with no method are cached as
        // null, so each is searched for only once.
        if (methods.containsKey(nodeName)) {
            return methods.get(nodeName);
        }
        StringBuilder name = new StringBuilder("load");
        // Each dash-separated part gets its first letter raised, e.g. "factory-provider" gives
        // "loadFactoryProvider".
        for (String part : nodeName.split("-")) {
            name.append(StringUtils.firstLetterUpper(part));
        }
        Method found = null;
        for (Method method : loader.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // Exactly one parameter of type Element; a method taking Node or Object does not
            // match.
            if (method.getName().contentEquals(name) && types.length == 1 && types[0] == Element.class) {
                // Methods of anonymous or package private loader classes need this to be called.
                method.setAccessible(true);
                found = method;
                break;
            }
        }
        methods.put(nodeName, found);
        return found;
    }
}
