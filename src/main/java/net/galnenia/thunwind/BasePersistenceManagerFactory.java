package net.galnenia.thunwind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlLoadHelper;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.thunwind.annotation.Manager;
import net.galnenia.thunwind.dialect.Dialect;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The default manager factory of thunwind.xml. It keeps the managers by name and finds the
 * manager of a class by its Manager annotation. Configured from XML:
 * <pre>
 * &lt;managerFactory default="main"&gt;
 *     &lt;manager name="main" dialect="postgresql" nativeSql="false"&gt;
 *         &lt;dataSource type="org.postgresql.ds.PGSimpleDataSource" url="..." user="..." password="..."/&gt;
 *     &lt;/manager&gt;
 * &lt;/managerFactory&gt;
 * </pre>
 * A manager element takes a dialect by name (attribute) or by class (child element with a type),
 * a dataSource child (an empty one is taken from the bean provider), and the other properties of
 * PersistenceManager as attributes or child elements. Elements the factory does not know are
 * handed back to the loader. Managers without id generator get BaseIdGenerator.INSTANCE.
 */
public class BasePersistenceManagerFactory implements PersistenceManagerFactory, XmlLoader.XmlConfiguable {

    /**
     * Insertion order is kept, so "the first one added" is well defined.
     */
    private final Map<String, PersistenceManager> managers = new LinkedHashMap<>();
    private String defaultManager;

    /**
     * The manager of the name; an empty name gives the default manager, which is the one named
     * by the "default" attribute or else the first one added.
     */
    @Override
    public synchronized PersistenceManager getManager(String name) {
        // A default name that is not in the map gives null, not the first manager.
        if (StringUtils.isEmpty(name)) {
            if (defaultManager != null) {
                return managers.get(defaultManager);
            }
            return managers.isEmpty() ? null : managers.values().iterator().next();
        }
        return managers.get(name);
    }

    @Override
    public PersistenceManager getManager(Class type) {
        // A class without a Manager annotation gets the default manager.
        return getManager(getManagerName(type));
    }

    /**
     * The value of the Manager annotation of the class or of a superclass, or null.
     */
    @Override
    public String getManagerName(Class type) {
        Manager manager = BeanUtils.getClassAnnotation(Manager.class, type);
        return manager == null ? null : manager.value();
    }

    @Override
    public synchronized Collection<PersistenceManager> getManagers() {
        // A copy, so callers can iterate without holding the lock.
        return new ArrayList<>(managers.values());
    }

    public synchronized void addManager(PersistenceManager manager) {
        // A null name is stored under "". A manager with an existing name replaces the earlier one
        // and keeps its place in the order.
        managers.put(manager.getName() == null ? "" : manager.getName(), manager);
    }

    @Override
    public void config(Element element, XmlLoader loader) throws Exception {
        String name = element.getNodeName();
        if ("managerFactory".equals(name)) {
            // Taken off the element so the loader does not treat it as unhandled.
            if (element.hasAttribute("default")) {
                defaultManager = loader.removeAttribute(element, "default");
            }
            NodeList nodes = element.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i) instanceof Element) {
                    // Each child element is configured in turn. Unknown children go back to the
                    // loader.
                    config((Element) nodes.item(i), loader);
                }
            }
        } else if ("manager".equals(name)) {
            addManager(loadManager(element, loader));
        } else {
            new XmlLoadHelper(loader).loadElement(element);
        }
    }

    private PersistenceManager loadManager(Element element, XmlLoader loader) throws Exception {
        // Name and dialect are taken off the element, so only the remaining attributes and
        // children reach configObject as properties.
        PersistenceManager manager = new PersistenceManager(loader.removeAttribute(element, "name"));
        String dialectName = loader.removeAttribute(element, "dialect");
        // An empty name leaves the dialect unset here. A dialect child element below replaces a
        // named dialect.
        if (!dialectName.isEmpty()) {
            Dialect dialect = PersistenceManager.getDialect(dialectName);
            if (dialect == null) {
                throw new PersistenceException("unknown dialect " + dialectName + " for manager " + manager.getName());
            }
            manager.setDialect(dialect);
        }
        Element dialectElement = XmlUtils.getChildElement(element, "dialect");
        if (dialectElement != null) {
            // Removed before configObject, so the child is not applied to the manager a second
            // time.
            element.removeChild(dialectElement);
            manager.setDialect(loader.<Dialect>loadObject(dialectElement, Dialect.class));
        }
        Element dataSourceElement = XmlUtils.getChildElement(element, "dataSource");
        if (dataSourceElement != null) {
            element.removeChild(dataSourceElement);
            manager.setDataSource(loader.<DataSource>loadObject(dataSourceElement, DataSource.class));
        }
        loader.configObject(element, manager, PersistenceManager.class);
        // BaseIdGenerator.INSTANCE is set only when the configuration set no generator.
        if (manager.getIdGenerator() == null) {
            manager.setIdGenerator(BaseIdGenerator.INSTANCE);
        }
        return manager;
    }
}
