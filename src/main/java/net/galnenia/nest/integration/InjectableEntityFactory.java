/*
 * Creates entities and plain objects through a DaoEntityFactory, then has the bean container
 * inject its values into each one. The container obtains it as a bean: newInstance stores the
 * container and returns this same object. The DAO factory is built lazily on first use, from the
 * container's DaoParser or else the default parser. newInstance must run before createEntity or
 * createObject, since both read the stored container.
 */
package net.galnenia.nest.integration;

import java.lang.reflect.Type;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;
import net.galnenia.thunwind.EntityFactory;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.dao.DaoEntityFactory;
import net.galnenia.thunwind.dao.DaoParser;
import net.galnenia.thunwind.dao.DefaultDaoParser;
import net.galnenia.thunwind.map.EntityMap;

public class InjectableEntityFactory implements EntityFactory, BeanFactory {

    /**
     * Built once by getFactory and reused afterwards.
     */
    private DaoEntityFactory factory;
    /**
     * Set by newInstance; each later call reads it.
     */
    private BeanContainer container;

    /**
     * Synchronized so that concurrent first calls build only one DaoEntityFactory.
     */
    private synchronized DaoEntityFactory getFactory() {
        if(factory == null) {
            DaoParser parser = null;
            try {
                parser = (DaoParser) container.get(DaoParser.class);
            } catch (Exception e) {
                // A failed parser lookup is logged and handled like a missing parser.
                ExceptionUtils.logException(e);
            }

            if(parser == null) {
                parser = DefaultDaoParser.getInstance();
            }

            factory = new DaoEntityFactory(parser);
        }

        return factory;
    }

    @Override
    public <T> T createEntity(EntityMap<T> entityMap, Session session) throws Exception {
        T   obj = getFactory().createEntity(entityMap, session);
        // Injection runs after creation so the new entity receives container values; an empty bean
        // name is passed.
        container.inject(obj, "", entityMap.getType(), null);
        return obj;
    }

    @Override
    public <T> T createObject(Class<T> type, Session session) throws Exception {
        T   obj = getFactory().createObject(type, session);
        // Plain objects get the same post-creation injection, keyed by the requested class.
        container.inject(obj, "", type, null);
        return obj;
    }

    @Override
    public Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        this.container = container;
        // The same instance is returned on each call, so the container from the latest call is the
        // one used.
        return this;
    }

    @Override
    public Class<?> getInstanceType(Class<?> c) throws Exception {
        return Object.class;
    }

    @Override
    public String getScope() {
        return "prototype";
    }
}
