/*
 * Lists entities of one type through a query built from its conditions, and loads, shows or
 * exports single entities or a selection of them by key. The key type is resolved from the
 * subclass on first use and cached, and keys are read from records through the persistence
 * dialect. show, load and exportEntity each call loadEntity first and then read the result back
 * through getEntity, so loadEntity must run before the entity is read. beforeLoad and afterLoad
 * are empty hooks for subclasses, and createView sends only the "show" action to createShowView.
 */
package net.galnenia.crud;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.InputFile;
import net.galnenia.crud.exporters.ExportParameters;
import net.galnenia.crud.exporters.ExportUtils;
import net.galnenia.crud.view.RecordDisplayView;

/**
 * A paged list of one entity type that can also show, load and export single entities by key.
 * Subclasses bind the entity and key types; search conditions come from their properties (see
 * CrudMeta).
 *
 * @param <E> the entity type
 * @param <K> the key type
 */
public abstract class NormalQueryCrud<E, K> extends EntityBaseQueryCrud<E, E> implements EntityDisplayCrud<E, K> {
    private Class<K> keyType;
    private K[] keys;
    private E entity;
    private List<String> forceLoads;

    @Override
    public Class<K> getKeyType() {
        // The key type comes from the type arguments the subclass binds; it is looked up once and
        // kept in the field.
        if (keyType == null) {
            keyType = CrudUtils.getKeyType(getClass());
        }
        return keyType;
    }

    @Override
    public K getKey(E record) throws Exception {
        return CrudConfig.getPersistenceDialect().getKey(record, getKeyType());
    }

    @Override
    public K[] getKeys() {
        return keys;
    }

    @Override
    public void setKeys(K[] keys) {
        this.keys = keys;
    }

    @Override
    public E getEntity() {
        return entity;
    }

    @Override
    public void setEntity(E entity) {
        this.entity = entity;
    }

    @Override
    public E getEntity(K key) throws Exception {
        return getCrudService().get(getEntityType(), key);
    }

    /**
     * The list is created on the first added name, so getForceLoads returns null until then.
     */
    protected void addForceLoad(String forceLoad) {
        if (forceLoads == null) {
            forceLoads = new ArrayList<String>(5);
        }
        forceLoads.add(forceLoad);
    }

    @Override
    public List<String> getForceLoads() {
        return forceLoads;
    }

    @Override
    protected String getQueryString() throws Exception {
        // The query text comes from this crud together with the conditions createCondition builds.
        return CrudUtils.getQueryString(this, createCondition());
    }

    @Override
    public void beforeLoad(K key) throws Exception {
    }

    @Override
    public void afterLoad() throws Exception {
    }

    @Override
    public String show(K key, String success) throws Exception {
        // A null success keeps the current forward, so the caller falls back to the default page.
        if (success != null) {
            setForward(success);
        }
        loadEntity(key);
        return getForward();
    }

    protected void loadEntity(K key) throws Exception {
        CrudUtils.loadEntity(this, key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object load(K key) throws Exception {
        loadEntity(key);
        Object view = getView();
        // A view that displays records turns the entity into what it shows; any other view, or
        // none, gets the entity itself.
        return view instanceof RecordDisplayView ? ((RecordDisplayView<E>) view).display(getEntity()) : getEntity();
    }

    @Override
    public InputFile exportEntity(K key, String type) throws Exception {
        setExportFormat(type);
        ExportParameters parameters = getExportParameters();
        // The crud is set as the model so that template expressions can read its properties.
        parameters.setModel(this);
        // The entity is loaded only after the parameters are built, and it is exported through the
        // single-entity exporter.
        loadEntity(key);
        return ExportUtils.export(getEntity(), parameters, type);
    }

    /**
     * Exports the entities of the selected keys (all listed entities when none is selected) as one
     * file, as the entity exporter writes a list.
     */
    public InputFile exportEntitys(String type) throws Exception {
        setExportFormat(type);
        ExportParameters parameters = getExportParameters();
        parameters.setModel(this);
        return ExportUtils.export(loadEntitys(), parameters, type);
    }

    protected List<E> loadEntitys() throws Exception {
        K[] keys = getKeys();
        // With no selection (null or an empty array), the export holds the same records as the
        // list export.
        if (keys == null || keys.length == 0) {
            return loadExportData();
        }
        // Only the first key field is matched against the selected keys.
        String keyField = CrudConfig.getPersistenceDialect().getKeyFields(getEntityType()).get(0);
        return getCrudService().getEntitys(getEntityType(), keyField, keys);
    }

    @Override
    protected Object createView(String action) throws Exception {
        return "show".equals(action) ? createShowView() : super.createView(action);
    }

    protected Object createShowView() throws Exception {
        // No show view unless a subclass overrides this, so "show" then has no view.
        return null;
    }
}
