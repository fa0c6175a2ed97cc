/*
 * Creates an SLF4J logger named after the class that owns the injection point, or the logger with
 * the empty name when no owner is known.
 */
package net.galnenia.nest.integration;

import java.lang.reflect.Type;

import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Slf4JFactory implements BeanFactory {
    @Override
    public Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        Class<?> ownerType = container.getOwnerType();

        return ownerType == null? LoggerFactory.getLogger("") : LoggerFactory.getLogger(ownerType);
    }

    @Override
    public Class<?> getInstanceType(Class<?> c) throws Exception {
        // Unlike the other logger factories here, this one reports the SLF4J Logger interface as
        // the instance type.
        return Logger.class;
    }

    @Override
    public String getScope() {
        return "prototype";
    }
}
