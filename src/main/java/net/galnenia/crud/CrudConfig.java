package net.galnenia.crud;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.crud.thunwind.ThunwindCrudDaoFactory;
import net.galnenia.crud.thunwind.ThunwindCrudPersistenceDialect;

/**
 * Static settings of the crud layer: the context, named config values (such as "pageSize", an
 * Integer) and the persistence the crud services use. The dao factory and the persistence dialect
 * are taken from the config values "daoFactory" and "persistenceDialect", else from a bean of that
 * type in the system config, else the thunwind ones are used.
 */
public final class CrudConfig {
    private static final String DAOFACTORY = "daoFactory";
    private static final String PERSISTENCEDIALECT = "persistenceDialect";

    /**
     * One context for all threads; volatile so a new one is seen by every thread.
     */
    private static volatile CrudContext context;
    /**
     * ConcurrentHashMap rejects null values, which is why setConfig turns null into a removal.
     */
    private static final Map<String, Object> configs = new ConcurrentHashMap<>();

    private CrudConfig() {
    }

    public static CrudContext getContext() {
        return context;
    }

    public static void setContext(CrudContext context) {
        CrudConfig.context = context;
    }

    public static Object getConfig(String name) {
        return configs.get(name);
    }

    /**
     * A null value removes the setting.
     */
    public static void setConfig(String name, Object value) {
        if (value == null) {
            configs.remove(name);
        } else {
            configs.put(name, value);
        }
    }

    public static CrudDaoFactory getDaoFactory() {
        CrudDaoFactory factory = (CrudDaoFactory) getConfig(DAOFACTORY);
        if (factory == null) {
            factory = getBean(CrudDaoFactory.class);
            if (factory == null) {
                factory = new ThunwindCrudDaoFactory();
            }
            // Stored once found or created, so later calls skip the bean lookup.
            setConfig(DAOFACTORY, factory);
        }
        return factory;
    }

    public static CrudPersistenceDialect getPersistenceDialect() {
        CrudPersistenceDialect dialect = (CrudPersistenceDialect) getConfig(PERSISTENCEDIALECT);
        if (dialect == null) {
            dialect = getBean(CrudPersistenceDialect.class);
            if (dialect == null) {
                dialect = new ThunwindCrudPersistenceDialect();
            }
            setConfig(PERSISTENCEDIALECT, dialect);
        }
        return dialect;
    }

    /**
     * A failed lookup is logged and counts as no bean, so the thunwind default is used.
     */
    private static <T> T getBean(Class<T> type) {
        try {
            return SystemConfig.getInstance().get(type);
        } catch (Exception ex) {
            ExceptionUtils.logException(ex);
            return null;
        }
    }
}
