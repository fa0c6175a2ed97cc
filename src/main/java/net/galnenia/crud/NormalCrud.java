package net.galnenia.crud;

import net.galnenia.commons.transaction.Transactional;
import net.galnenia.commons.util.InputFile;
import net.galnenia.crud.importers.CrudEntityImportor;

/**
 * The usual crud of one entity type: a paged list whose entities can be added, edited, saved,
 * duplicated, deleted (or marked deleted through a delete tag field), sorted through an order
 * field and imported from a file. The hooks (beforeSave, afterChange...) do nothing until a
 * subclass overrides them.
 *
 * @param <E> the entity type
 * @param <K> the key type
 */
public abstract class NormalCrud<E, K> extends NormalQueryCrud<E, K> implements EntityCrud<E, K>, ListEditableCrud<E, K> {
    /**
     * True while the bound entity has not been stored yet; saveEntity reads it after the save to
     * decide whether to return a key.
     */
    private boolean new$;
    /** The file to import. */
    private InputFile imp;

    @Override
    public boolean isNew$() {
        return new$;
    }

    @Override
    public void setNew$(boolean new$) {
        this.new$ = new$;
    }

    public InputFile getImp() {
        return imp;
    }

    public void setImp(InputFile imp) {
        this.imp = imp;
    }

    /**
     * Null means delete removes entities; a subclass returns a field name to mark them deleted
     * instead.
     */
    @Override
    public String getDeleteTagField() {
        return null;
    }

    /**
     * Null means this entity type has no order field; a subclass names one to support sort.
     */
    @Override
    public String getOrderField() {
        return null;
    }

    /**
     * Any value up to 0, -1 included, makes getOrderValue return null.
     */
    protected int getOrderFieldLength() {
        return -1;
    }

    @Override
    public Integer getOrderValue(boolean last) throws Exception {
        // Only a positive length asks CrudUtils for an order value; otherwise no order value is
        // given.
        int orderFieldLength = getOrderFieldLength();
        return orderFieldLength > 0 ? CrudUtils.getOrderValue(orderFieldLength, last) : null;
    }

    @Override
    public String check() throws Exception {
        return null;
    }

    /**
     * The before hooks return true to let the operation go on; an override that returns false
     * stops it, so saveEntity then returns null.
     */
    @Override
    public boolean beforeSave() throws Exception {
        return true;
    }

    @Override
    public void afterSave() throws Exception {
    }

    @Override
    public boolean beforeInsert() throws Exception {
        return true;
    }

    @Override
    public void afterInsert() throws Exception {
    }

    @Override
    public boolean beforeUpdate() throws Exception {
        return true;
    }

    @Override
    public void afterUpdate() throws Exception {
    }

    @Override
    public void initEntity(E entity) throws Exception {
    }

    @Override
    public boolean beforeDelete(K key) throws Exception {
        return true;
    }

    @Override
    public void afterDelete(K key, boolean deleted) throws Exception {
    }

    @Override
    public boolean beforeDeleteAll() throws Exception {
        return true;
    }

    @Override
    public void afterDeleteAll() throws Exception {
    }

    @Override
    public void afterChange() throws Exception {
    }

    /**
     * Starts a new entity and shows the edit page (path.new).
     */
    @Override
    public String add(String success) throws Exception {
        // A non-null success replaces the forward page, and null keeps the one already set;
        // duplicate and showSortList follow the same rule.
        if (success != null) {
            setForward(success);
        }
        CrudUtils.add(this);
        return getForward();
    }

    @Override
    @Transactional(name = "crud")
    public K save() throws Exception {
        // A null entity means the entity and new flag already bound to this crud are saved.
        return saveEntity(null, false);
    }

    /**
     * Saves the given entity, or with null the entity and new flag already on this crud; returns
     * the key of an inserted entity, null after an update or when a hook stopped the save.
     */
    @Transactional(name = "crud")
    public K saveEntity(E entity, boolean isNew) throws Exception {
        // A given entity replaces the bound one together with its new flag, so the key below is
        // read from the entity just saved.
        if (entity != null) {
            setEntity(entity);
            setNew$(isNew);
        }
        if (CrudUtils.save(this)) {
            // Only an insert returns a key; an update and a save stopped by a hook both give null.
            return isNew$() ? getKey(getEntity()) : null;
        }
        return null;
    }

    @Override
    public void insert(E entity) throws Exception {
        CrudUtils.insert(entity, this);
    }

    @Override
    public void update(E entity) throws Exception {
        CrudUtils.update(entity, this);
    }

    @Override
    public boolean isUnique(String... fields) throws Exception {
        return CrudUtils.isUnique(this, fields);
    }

    @Override
    public String duplicate(K key, String success) throws Exception {
        if (success != null) {
            setForward(success);
        }
        CrudUtils.duplicate(this, key);
        return getForward();
    }

    @Override
    public E clone(E entity) throws Exception {
        return CrudConfig.getPersistenceDialect().clone(entity);
    }

    @Override
    public void setKey(E entity, K key) throws Exception {
        CrudConfig.getPersistenceDialect().setKey(entity, key);
    }

    @Override
    @Transactional(name = "crud")
    public boolean remove(K key) throws Exception {
        return CrudUtils.remove(this, key);
    }

    @Override
    public boolean delete(K key) throws Exception {
        return CrudUtils.delete(this, key);
    }

    @Override
    @Transactional(name = "crud")
    public int removeAll(K[] keys) throws Exception {
        // Null keys keep the keys already bound to this crud.
        if (keys != null) {
            setKeys(keys);
        }
        return CrudUtils.removeAll(this);
    }

    @Override
    public int deleteAll() throws Exception {
        return CrudUtils.deleteAll(this);
    }

    /**
     * Writes the order of the keys into the order field; no keys does nothing.
     */
    @Override
    @Transactional(name = "crud")
    public void sort(K[] keys) throws Exception {
        // Returning before setKeys leaves the previously bound keys unchanged.
        if (keys == null || keys.length == 0) {
            return;
        }
        setKeys(keys);
        CrudUtils.sort(this);
    }

    /**
     * Shows all entities on one page, to be put in order (path.sort).
     */
    public String showSortList(String success) throws Exception {
        if (success != null) {
            setForward(success);
        }
        // Page size 0 asks for every record on one page, as the sort page puts the whole list in
        // order.
        setPageSize(0);
        initListOrCount();
        return getForward();
    }

    public String showImp() throws Exception {
        return getForward();
    }

    @Override
    @Transactional(name = "crud")
    public void imp() throws Exception {
        CrudEntityImportor<E, K> importor = getCrudEntityImportor();
        // Subclasses adjust the importer here, before it reads the file.
        initImportor(importor);
        try {
            importor.load(imp);
            importor.imp();
        } finally {
            // Closed in finally, so the importer is released even when load or imp throws.
            importor.close();
        }
    }

    /**
     * Overridable so a subclass can supply its own importer type.
     */
    protected CrudEntityImportor<E, K> getCrudEntityImportor() throws Exception {
        return new CrudEntityImportor<E, K>();
    }

    protected void initImportor(CrudEntityImportor<E, K> importor) throws Exception {
    }

    /**
     * The edit view for add and duplicate, the list view for the sort page and for the records it
     * loads.
     */
    @Override
    protected Object createView(String action) throws Exception {
        if ("add".equals(action) || "duplicate".equals(action)) {
            return createShowView();
        } else if ("showSortList".equals(action)) {
            return createListView();
        } else if (("loadPage".equals(action) || "loadAll".equals(action))
                && "showSortList".equals(CrudConfig.getContext().getRefererAction())) {
            // Records loaded by the sort page itself render with the same list view that page
            // shows.
            return createListView();
        }
        // Every other action, show included, is left to NormalQueryCrud.
        return super.createView(action);
    }
}
