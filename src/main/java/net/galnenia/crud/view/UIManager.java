package net.galnenia.crud.view;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.galnenia.crud.CrudConfig;
import net.galnenia.crud.CrudContext;

/**
 * Finds the UI of a component by its class and shows the component with it. A class with no UI of
 * its own takes the UI of its interfaces, then of its superclass. UI families added by autoSearch
 * are also found by name: the UI of a component class CFoo (or Foo) is FooHtmlUI for the HtmlUI
 * family, looked up in the component's package and then in the family's package.
 */
public abstract class UIManager {

    /**
     * Marks a class with no UI in the cache, since ConcurrentHashMap cannot hold null values.
     * getUI turns it back into null.
     */
    private static final UI<Object> NONE = new UI<Object>() {
        @Override
        public Object display(Object component, Object model, String expression, UIManager manager) {
            return null;
        }
    };

    /**
     * uis holds the UIs registered per exact class. found caches every lookup result, including
     * inherited, by-name and missing ones.
     */
    private final Map<Class<?>, UI<?>> uis = new ConcurrentHashMap<Class<?>, UI<?>>();
    private final Map<Class<?>, UI<?>> found = new ConcurrentHashMap<Class<?>, UI<?>>();
    private final List<Class<?>> searchTypes = new CopyOnWriteArrayList<Class<?>>();

    /**
     * The UI manager of the crud context, or null when no context is set.
     */
    public static UIManager getUIManager() {
        CrudContext context = CrudConfig.getContext();
        return context == null ? null : context.getUIManager();
    }

    public void addUI(Class<?> type, UI<?> ui) {
        uis.put(type, ui);
        // Cached results, including "no UI", may be out of date after a registration, so the cache
        // is dropped.
        found.clear();
    }

    /**
     * Lets UIs of the given family (an interface or base class of UIs) be found by name.
     */
    public void autoSearch(Class<?> uiType) {
        searchTypes.add(uiType);
        // Classes cached as having no UI may now be found by name.
        found.clear();
    }

    /**
     * Shows a component for the model. An array is shown item by item and joined by union; a Cell
     * gives its value as it is; a value with no UI is returned as it is. The result goes through
     * tramsform.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object display(Object component, Object model, String expression) throws Exception {
        if (component == null) {
            return null;
        }
        // Arrays are handled before any UI lookup. An item may be null (giving null) or itself an
        // array.
        if (component instanceof Object[]) {
            Object[] components = (Object[]) component;
            Object[] results = new Object[components.length];
            for (int i = 0; i < components.length; i++) {
                results[i] = display(components[i], model, expression);
            }
            // Each item has already been through tramsform. What union returns is passed on as it
            // is.
            return union(results);
        }
        if (component instanceof Cell) {
            // A Cell's value never goes to a UI; it only passes through tramsform.
            return tramsform(((Cell) component).getValue(model));
        }
        UI ui = getUI(component.getClass());
        if (ui == null) {
            // A component with no UI is returned untransformed.
            return component;
        }
        return tramsform(ui.display(component, model, expression, this));
    }

    /**
     * The UI for a class, or null.
     */
    private UI<?> getUI(Class<?> type) {
        // Two threads may both miss and look the class up; the later put stays in the cache.
        UI<?> ui = found.get(type);
        if (ui == null) {
            ui = findUI(type);
            found.put(type, ui == null ? NONE : ui);
        }
        return ui == NONE ? null : ui;
    }

    private UI<?> findUI(Class<?> type) {
        // The first hit wins. The order is exact registration, then lookup by name, then
        // interfaces in declaration order, then the superclass chain.
        UI<?> ui = uis.get(type);
        if (ui == null) {
            ui = searchUI(type);
        }
        if (ui == null) {
            for (Class<?> i : type.getInterfaces()) {
                // Going through getUI caches the result for each interface and superclass as well.
                ui = getUI(i);
                if (ui != null) {
                    return ui;
                }
            }
            Class<?> superClass = type.getSuperclass();
            // The walk stops below Object. A UI registered for Object is found only for a
            // component whose class is exactly Object.
            if (superClass != null && superClass != Object.class) {
                ui = getUI(superClass);
            }
        }
        return ui;
    }

    private UI<?> searchUI(Class<?> type) {
        // Arrays, primitives and java.* classes are never looked up by name.
        if (searchTypes.isEmpty() || type.isArray() || type.isPrimitive() || type.getName().startsWith("java.")) {
            return null;
        }
        String name = type.getSimpleName();
        // CInput is shown by InputHtmlUI: a leading C before a capital letter is dropped.
        if (name.length() > 1 && name.charAt(0) == 'C' && Character.isUpperCase(name.charAt(1))) {
            name = name.substring(1);
        }
        for (Class<?> uiType : searchTypes) {
            // Example: Input with the HtmlUI family gives InputHtmlUI.
            String uiName = name + uiType.getSimpleName();
            // The component's own package and class loader are tried first, then those of the
            // family.
            UI<?> ui = newUI(type.getPackage(), uiName, uiType, type.getClassLoader());
            if (ui == null) {
                ui = newUI(uiType.getPackage(), uiName, uiType, uiType.getClassLoader());
            }
            if (ui != null) {
                return ui;
            }
        }
        return null;
    }

    private static UI<?> newUI(Package pack, String name, Class<?> uiType, ClassLoader loader) {
        // A class in the default package has no package, so the plain name is used.
        String className = pack == null ? name : pack.getName() + "." + name;
        try {
            // Loading with true runs the class's static initializers.
            Class<?> c = Class.forName(className, true, loader);
            // The class must be of this family and a UI. A same-named class of another kind is
            // skipped.
            if (uiType.isAssignableFrom(c) && UI.class.isAssignableFrom(c)) {
                return (UI<?>) c.getDeclaredConstructor().newInstance();
            }
        } catch (ClassNotFoundException | LinkageError ex) {
            // no such UI
        } catch (ReflectiveOperationException ex) {
            // a UI without a public no-argument constructor cannot be used
        }
        return null;
    }

    /**
     * Joins the shown items of an array into one result.
     */
    public abstract Object union(Object[] objs);

    /**
     * Changes a shown result before it is used (e.g. rewrites the urls in it). This one leaves it
     * as it is.
     */
    public Object tramsform(Object value) throws Exception {
        // Subclasses override this. Every UI result and Cell value passes through it.
        return value;
    }
}
