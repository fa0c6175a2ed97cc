package net.galnenia.crud;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.crud.meta.ConditionInfo;
import net.galnenia.crud.meta.CrudMeta;

/**
 * Base of all cruds: a page object that queries and edits data through a CrudService. It holds the
 * forward (page) its page methods return, the view the current action shows, and the map of its
 * properties that queries bind as named parameters.
 */
public abstract class Crud {
    /**
     * Tried in order by getParameter, and the first non-null result wins, so the Java 8 time
     * converter comes before joda-time.
     */
    private static final List<CrudParameterConverter> CONVERTERS = new ArrayList<>();

    static {
        CONVERTERS.add(Java8TimeCrudParameterConverter.INSTANCE);
        // LinkageError covers NoClassDefFoundError, which is thrown when the converter needs
        // joda-time classes that are absent.
        try {
            // joda-time is optional; without it its converter is not used.
            CONVERTERS.add(JodaTimeCrudParameterConverter.INSTANCE);
        } catch (LinkageError ex) {
        }
    }

    private String forward;
    private String viewName;
    /**
     * These transient fields are rebuilt on demand, so a deserialized crud opens a new service and
     * rereads its view, map and meta.
     */
    private transient Object view;
    private transient CrudService crudService;
    private transient Map<String, Object> map;
    private transient CrudMeta meta;

    /**
     * Opened on first use from the configured dao factory; CrudAdvice hands it back when the
     * request ends.
     */
    protected CrudService getCrudService() throws Exception {
        if (crudService == null) {
            crudService = new CrudService(CrudConfig.getDaoFactory().getDao(this));
            // Recording the crud lets CrudAdvice release this service when the request's call
            // ends.
            CrudAdvice.opened(this);
        }
        return crudService;
    }

    /**
     * Releases the service of this crud, if it has one; the next use opens a new one.
     */
    void releaseCrudService() {
        CrudService service = crudService;
        // Cleared before the release, so the crud drops the old service even if release throws.
        crudService = null;
        if (service != null) {
            service.release();
        }
    }

    /**
     * The forward the page methods return; without one set, the name of the current action.
     */
    public String getForward() {
        return forward == null ? getAction() : forward;
    }

    public void setForward(String forward) {
        this.forward = forward;
    }

    /**
     * Shows the named page of this crud (served at path/forward/name).
     */
    public String forward(String forward) throws Exception {
        setForward(forward);
        return getForward();
    }

    /**
     * The action (crud method) of the current request.
     */
    public String getAction() {
        CrudContext context = CrudConfig.getContext();
        return context == null ? null : context.getAction();
    }

    /**
     * Name of the view the client asks for: a property of this crud that holds the view. A page
     * with several views of one crud sets it before it loads data for one of them.
     */
    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    /**
     * The view named by viewName, else the one createView gives for the current action.
     */
    public Object getView() throws Exception {
        // The view is kept once built, so setting viewName after the first call does not change
        // it.
        if (view == null) {
            if (viewName != null) {
                PropertyInfo property = BeanUtils.getProperty(getClass(), viewName);
                view = property.get(this);
            } else {
                view = createView();
            }
        }
        return view;
    }

    protected abstract Object createView() throws Exception;

    protected CrudMeta getMeta() throws Exception {
        if (meta == null) {
            meta = CrudMeta.getMeta(getClass());
        }
        return meta;
    }

    /**
     * The properties of this crud as query parameters. A value is read when a query first asks for
     * it and then kept until clearMapCache; the value of a condition parameter is made ready for
     * its operator (empty text counts as no value, a like value is escaped and wrapped in %, a
     * range end is moved on by the parameter converters).
     */
    protected Map<String, Object> toMap() throws Exception {
        // Values are cached in this map; call clearMapCache after changing properties so queries
        // see the new values.
        if (map == null) {
            map = new ParameterMap();
        }
        return map;
    }

    protected void clearMapCache() {
        map = null;
    }

    /**
     * The readable property of this crud with the name, or null.
     */
    private PropertyInfo getReadable(String name) {
        try {
            PropertyInfo property = BeanUtils.getProperty(getClass(), name);
            // A write-only property counts as missing, so the map gets no entry for it.
            return property.getGetter() == null ? null : property;
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }

    private Object getParameter(PropertyInfo property) throws Exception {
        String name = property.getName();
        Object value = property.get(this);
        CrudPersistenceDialect dialect = CrudConfig.getPersistenceDialect();
        ConditionInfo condition = getMeta().getCondition(name);
        if (condition == null) {
            // Outside conditions, empty text stays as it is unless the dialect cannot bind an
            // empty argument; then it becomes null.
            return "".equals(value) && !dialect.supportsEmptyArg() ? null : value;
        }
        // An empty collection or array counts as no value, like null and empty text.
        if (value == null || "".equals(value) || isEmptyCollection(value)) {
            return null;
        }
        String operator = condition.getOperator();
        if ("like".equals(operator)) {
            // Matches anywhere: ab becomes %ab%, and the dialect escapes wildcards in the value
            // first.
            return "%" + dialect.escapeWildcard(value.toString()) + "%";
        }
        // The first converter with a non-null result wins; with none, the value is bound as it is.
        for (CrudParameterConverter converter : CONVERTERS) {
            Object converted = converter.convert(value, operator);
            if (converted != null) {
                return converted;
            }
        }
        return value;
    }

    private static boolean isEmptyCollection(Object value) {
        // && binds tighter than ||. The value is not null here, because getParameter has already
        // checked it.
        return value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value.getClass().isArray() && Array.getLength(value) == 0;
    }

    /**
     * Reads each parameter once, when it is first asked for; the entries hold the parameters read
     * so far.
     */
    private class ParameterMap extends HashMap<String, Object> {
        private static final long serialVersionUID = 1L;

        @Override
        public Object get(Object key) {
            // Only keys not yet present are read, so a cached null value is not read again.
            if (key instanceof String && !super.containsKey(key)) {
                PropertyInfo property = getReadable((String) key);
                // An unknown or unreadable name adds no entry: get returns null and containsKey
                // returns false.
                if (property != null) {
                    try {
                        super.put((String) key, getParameter(property));
                    } catch (Exception ex) {
                        ExceptionUtils.wrapException(ex);
                    }
                }
            }
            return super.get(key);
        }

        @Override
        public boolean containsKey(Object key) {
            get(key);
            return super.containsKey(key);
        }
    }
}
