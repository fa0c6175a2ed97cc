/*
 * Creates a Log4j logger for each injection point, named after the class that owns it.
 */
package net.galnenia.nest.integration;

import java.lang.reflect.Type;

import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;

import org.apache.log4j.Logger;

public class Log4JFactory implements BeanFactory {
    @Override
    public Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        Class<?> ownerType = container.getOwnerType();

        // With no owner type known, the logger named by the empty string is returned.
        return ownerType == null? Logger.getLogger("") : Logger.getLogger(ownerType);
    }

    @Override
    public Class<?> getInstanceType(Class<?> c) throws Exception {
        return Object.class;
    }

    @Override
    public String getScope() {
        // Prototype scope means the owner type is looked up anew on each injection.
        return "prototype";
    }
}
