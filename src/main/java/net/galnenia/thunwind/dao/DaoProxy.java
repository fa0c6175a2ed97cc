package net.galnenia.thunwind.dao;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.aop.proxy.ClassProxy;

/**
 * Makes DAO objects: generated implementations of DAO interfaces or abstract classes whose
 * abstract methods run what the parser read from them (see DaoMethod). One proxy per parser; the
 * classes it generates are kept.
 */
public class DaoProxy {

    /**
     * Guarded by the synchronized getProxy; parsers are told apart by their equals and hashCode.
     */
    private static final Map<DaoParser, DaoProxy> proxys = new HashMap<>();

    private final ClassProxy proxy = new ClassProxy() {
        @Override
        protected <T> Constructor<? extends T> createConstructor(Class<T> type) throws Exception {
            // Objects are made through the public constructor taking one DaoContext;
            // getConstructor throws when there is none.
            return type.getConstructor(DaoContext.class);
        }
    };

    private DaoProxy(DaoParser parser) {
        // The field name has to match the expression passed to DaoMethodProxy on the next line.
        proxy.addVariable("context$", DaoContext.class, true);
        proxy.setMethodProxys(new DaoMethodProxy(parser, "context$"));
        // Only abstract methods pass the filter; concrete methods of an abstract DAO class keep
        // their own code.
        proxy.setFilter((method, type) -> Modifier.isAbstract(method.getModifiers()) ? 0 : -1);
    }

    public static synchronized DaoProxy getProxy(DaoParser parser) {
        DaoProxy daoProxy = proxys.get(parser);
        if (daoProxy == null) {
            proxys.put(parser, daoProxy = new DaoProxy(parser));
        }
        return daoProxy;
    }

    /**
     * A DAO of the type working on the manager of the name (null or empty: the default manager).
     */
    public <T> T createDao(Class<T> type, String managerName) throws Exception {
        return create(type, new DaoContext(managerName));
    }

    <T> T create(Class<T> type, DaoContext context) throws Exception {
        return proxy.createObject(type, context);
    }
}
