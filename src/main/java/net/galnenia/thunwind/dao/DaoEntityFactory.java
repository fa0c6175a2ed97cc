package net.galnenia.thunwind.dao;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

import net.galnenia.commons.aop.proxy.ClassProxy;
import net.galnenia.thunwind.BeanProxy;
import net.galnenia.thunwind.EntityFactory;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.map.EntityMap;

/**
 * Entity factory whose entities may have DAO methods: an entity is the BeanProxy subclass of its
 * class, and its abstract methods run what the parser read from them in the entity's manager.
 * Abstract result types are made by DaoProxy; other objects by their
 * constructor.
 */
public class DaoEntityFactory implements EntityFactory {

    private final DaoParser parser;
    private final ClassProxy proxy = new ClassProxy() {
        @Override
        protected <T> Constructor<? extends T> createConstructor(Class<T> type) throws Exception {
            // Entity classes need a public constructor that takes the Session.
            return type.getConstructor(Session.class);
        }
    };

    public DaoEntityFactory(DaoParser parser) {
        this.parser = parser;
        BeanProxy.initProxy(proxy);
        proxy.setMethodProxys(BeanProxy.getInstance(),
                new DaoMethodProxy(parser, "new " + DaoContext.class.getName() + "(session$.getManager())"));
        // 0 selects BeanProxy and 1 the DAO method proxy, in the order given above; -1 leaves the
        // method alone.
        proxy.setFilter((method, type) -> BeanProxy.accept(method) == 1 ? 0 : Modifier.isAbstract(method.getModifiers()) ? 1 : -1);
    }

    @Override
    public <T> T createEntity(EntityMap<T> entityMap, Session session) throws Exception {
        try {
            // The proxy reads the entity map from this thread local while the entity is built.
            // Removing it in finally keeps it from reaching a later creation on the same thread.
            BeanProxy.entityMapLocal.set(entityMap);
            return proxy.createObject(entityMap.getType(), session);
        } finally {
            BeanProxy.entityMapLocal.remove();
        }
    }

    @Override
    public <T> T createObject(Class<T> type, Session session) throws Exception {
        if (Modifier.isAbstract(type.getModifiers())) {
            return DaoProxy.getProxy(parser).create(type, new DaoContext(session.getManager()));
        }
        // Other types need a no-argument constructor.
        return type.getDeclaredConstructor().newInstance();
    }
}
