/*
 * Configures a bean produced by a static method. config resolves the declaring class, builds a
 * MethodLoader that also serves as the parameter loader and a PropertiesLoader, then lets the
 * superclass read the rest of the element. create builds a StaticMethodBeanFactory from the
 * resolved method, scope and parameters, and applies the loaded properties.
 */
package net.galnenia.nest.xml;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.StaticMethodBeanFactory;

import org.w3c.dom.Element;

public class StaticMethodFactoryLoader extends ParameterFactoryLoader {

    private MethodLoader methodLoader;


    @Override
    public void config(Element element, XmlLoader loader) throws Exception {
        String method = element.getAttribute("method");
        int index;
        String className;
        // A dotted value such as "a.b.Util.build" is split at the last dot into class "a.b.Util"
        // and method "build", and the attribute is rewritten to the bare name; without a dot the
        // class comes from declaringClass, falling back to class.
        if (method != null && (index = method.lastIndexOf('.')) >= 0) {
            className = method.substring(0, index);
            element.setAttribute("method", method.substring(index + 1));
        } else {
            className = element.getAttribute("declaringClass");
            if (StringUtils.isEmpty(className)) {
                className = element.getAttribute("class");
            }
        }
        Class clazz = BeanUtils.getClassForName(className);
        methodLoader = new MethodLoader(clazz, true);
        // These loaders are assigned before super.config runs, so the superclass call works with
        // them in place.
        parameterLoader = methodLoader;
        propertiesLoader = new PropertiesLoader(clazz);
        super.config(element, loader);
    }

    @Override
    public BeanFactory create() throws Exception {
        StaticMethodBeanFactory factory = new StaticMethodBeanFactory(methodLoader.getMethod(), scope, methodLoader.getParameters());
        factory.setProperties(propertiesLoader.getProperties());
        return factory;

    }

}
