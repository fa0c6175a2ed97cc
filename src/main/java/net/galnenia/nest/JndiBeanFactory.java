package net.galnenia.nest;

import java.lang.reflect.Type;

import javax.naming.InitialContext;

import net.galnenia.commons.util.StringUtils;

/**
 * Gives the object bound in JNDI under jndiName, or under the bean name when no jndiName is set
 * (factory="jndi" in nest.xml). The lookup is a singleton and the object is neither decorated nor
 * injected.
 */
public class JndiBeanFactory implements BeanFactory {

    private String jndiName;

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    @Override
    public Object newInstance(Type type, BeanContainer beanContainer, String name) throws Exception {
        // A new context is opened for each lookup and closed in finally, even when the lookup
        // throws.
        InitialContext context = new InitialContext();
        try {
            // A null or empty jndiName falls back to the bean name.
            return context.lookup(StringUtils.isEmpty(jndiName) ? name : jndiName);
        } finally {
            context.close();
        }
    }

    @Override
    public Class<?> getInstanceType(Class<?> c) throws Exception {
        // The bound object's type is known only after the lookup, so Object is reported.
        return Object.class;
    }

    @Override
    public String getScope() {
        return SINGLETON;
    }
}
