/*
 * Reads the persistence XML config (thunwind.xml by default) if the file exists, then hooks the
 * registered manager factory into the shared utilities. The anonymous XmlLoader sets the global
 * manager factory, dialects and query container. Load errors are logged, not thrown, so the second
 * phase always runs with whatever factory PersistenceManager holds, whether it came from the
 * config or was set elsewhere. That phase registers a class resolver, a value provider, an enum
 * values provider factory and a null-setting rule. Each of them asks the factory for a manager and
 * an entity map for a class.
 */
package net.galnenia.thunwind;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.ValueProvider;
import net.galnenia.commons.util.bean.EnumValuesProvider;
import net.galnenia.commons.util.bean.EnumValuesProviderFactory;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.map.EntityMap;

import org.w3c.dom.Element;

public class PersistenceInit implements Runnable {

    private String config = "thunwind.xml";

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    @Override
    public void run() {
        if(new File(SystemConfig.getInstance().getRealPath(config)).exists()) {
            try {
                new XmlLoader(config) {

                    private PersistenceManagerFactory managerFactory;

                    @Override
                    protected boolean loadElement(Element element) throws Exception {
                        String name = element.getNodeName();
                        if ("managerFactory".equals(name)) {
                            // Builds the factory with the loader's loadObject, passing
                            // BasePersistenceManagerFactory as the class argument to getClass. It
                            // is published at once, so the rest of this load and the second phase
                            // see it.
                            managerFactory = loadObject(element, getClass(element, BasePersistenceManagerFactory.class));
                            PersistenceManager.setFactory(managerFactory);
                        } else {
                            // Before a managerFactory element has been read, or when the factory
                            // is not XmlConfiguable, elements go to the base loader. After that
                            // point every other element, including dialect and queryContainer, is
                            // handed to the factory's config.
                            if (!(managerFactory instanceof XmlConfiguable)) return super.loadElement(element);
                            ((XmlConfiguable) managerFactory).config(element, this);
                        }
                        return true;
                    }

                    public void loadDialect(Element element) throws Exception {
                        // A dialect element without a type attribute is skipped. The name
                        // attribute is taken off the element and used as the key the dialect is
                        // registered under.
                        if (element.hasAttribute("type"))
                            PersistenceManager.addDialect(removeAttribute(element, "name"), this.<Dialect>loadObject(element));
                    }

                    public void loadQueryContainer(Element element) throws Exception {
                        QueryContainer container = loadObject(element, getClass(element, QueryContainer.class));
                        // QueryContainer.setInstance only takes effect if no instance exists yet.
                        QueryContainer.setInstance(container);
                    }
                }.load();

            } catch (Exception ex) {
                // Swallowing the failure lets the hook registration below still run.
                ExceptionUtils.logException("load persistence config fialed", ex);
            }
        }

        PersistenceManagerFactory managerFactory = PersistenceManager.getFactory();
        // With no factory, none of the hooks are installed.
        if (managerFactory != null) {

            SystemConfig.getInstance().addClassResolver(c->
            {
                // Every class the resolver sees that BeanUtils.isRealClass accepts has its entity
                // map fetched eagerly.
                if (BeanUtils.isRealClass(c)) {
                    PersistenceManager manager = managerFactory.getManager(c);
                    if (manager != null) manager.fetchEntityMap(c);
                }
            });

            DataConvert.addValueProvider(new ValueProvider() {
                // Caches per runtime class whether that class maps to an entity. A null value
                // records a known non-entity, so failed lookups are not repeated. Access is
                // guarded by synchronizing on the map.
                private final Map<Class, EntityMap> map = new HashMap();

                @Override
                public boolean accpet(Object obj) {
                    Class c = obj.getClass();
                    synchronized (map) {
                        // containsKey tells a cached null (not an entity) apart from a class never
                        // seen before.
                        if (map.containsKey(c)) return map.get(c) != null;
                        EntityMap entityMap = null;
                        try {
                            // The manager and mapping are looked up by the type from
                            // PersistenceManager.getType, but the result is cached under the
                            // object's runtime class.
                            Class<?> c2 = PersistenceManager.getType(obj);
                            PersistenceManager manager = managerFactory.getManager(c2);
                            // Any Throwable from the lookup leaves entityMap null, so the class is
                            // cached as not accepted.
                            if (manager != null) entityMap = manager.fetchEntityMap(c2);
                        } catch (Throwable ex) {
                        }
                        map.put(c, entityMap);
                        return entityMap != null;
                    }
                }

                @Override
                public Object getValue(Object obj) throws Exception {
                    EntityMap entityMap;
                    synchronized (map) {
                        // Expects accpet to have returned true for this object's class first, so
                        // the cached entity map is present.
                        entityMap = map.get(obj.getClass());
                    }

                    // An entity is converted to its key value.
                    return entityMap.fetchKey(obj);
                }
            });

            DataConvert.addEnumValuesProviderFactory(new EnumValuesProviderFactory() {

                @Override
                public <E extends AdvancedEnum> EnumValuesProvider<E> create(Class<E> enumType) {
                    // Returns null, declining the enum type, when it has no manager or no entity
                    // map, or when either lookup throws.
                    try {
                        PersistenceManager manager = managerFactory.getManager(enumType);
                        if (manager == null) return null;

                        EntityMap entityMap = manager.fetchEntityMap(enumType);
                        if (entityMap == null) return null;

                        return new EntityEnumValuesProvider<>(enumType, manager);
                    } catch (Throwable ex) {
                        return null;
                    }

                }
            });

            // A property qualifies only when its owner class has a manager and an entity map. A
            // null owner or any exception gives false.
            BeanUtils.addShouldSetNullValue((PropertyInfo propertyInfo) ->
            {
                try {
                    Class owner = propertyInfo.getOwner();
                    if (owner == null) return false;

                    PersistenceManager manager = managerFactory.getManager(owner);
                    if (manager == null) return false;

                    EntityMap entityMap = manager.fetchEntityMap(owner);
                    if (entityMap == null) return false;

                    return true;
                } catch (Throwable ex) {
                    return false;
                }
            });
        }
    }
}
