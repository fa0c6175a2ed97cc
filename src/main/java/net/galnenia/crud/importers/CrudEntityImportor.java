package net.galnenia.crud.importers;

import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.crud.CrudConfig;
import net.galnenia.crud.EntityCrud;
import net.galnenia.crud.EntityTreeCrud;

/**
 * Imports each record as a new entity of the current crud: a column whose name is a property of
 * the entity sets that property (converted to its type), other columns are ignored. The entity is
 * then saved through the crud, as a new entity of its form would be; in a tree crud it goes under
 * the root id when one is set.
 */
public class CrudEntityImportor<E, K> extends DataImporter {
    private K rootId;

    public void setRootId(K rootId) {
        this.rootId = rootId;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void imp(DataRecord record, int index) throws Exception {
        // Uses the crud of the current context, so the import has to run inside a crud's context.
        EntityCrud<E, K> crud = (EntityCrud<E, K>) CrudConfig.getContext().getCrud();
        Class<E> type = crud.getEntityType();
        // The entity type needs a no-argument constructor.
        E entity = type.getDeclaredConstructor().newInstance();
        for (Map.Entry<String, Object> entry : record.getValues().entrySet()) {
            try {
                // Only checks that the property exists. A column is skipped when this throws
                // NoSuchMethodException.
                BeanUtils.getProperty(type, entry.getKey());
            } catch (NoSuchMethodException ex) {
                continue;
            }
            BeanUtils.setValue(entity, entry.getKey(), entry.getValue());
        }
        crud.initEntity(entity);
        // The parent key is set after the imported values and after initEntity, so neither of them
        // overrides the root id.
        if (rootId != null && crud instanceof EntityTreeCrud)
            ((EntityTreeCrud<E, K>) crud).setParentKey(entity, rootId);
        crud.setEntity(entity);
        crud.setNew$(true);
        // Each record is saved on its own. An exception stops the import at this record.
        crud.save();
    }
}
