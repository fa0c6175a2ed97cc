package net.galnenia.crud.thunwind;

import net.galnenia.crud.CrudDaoFactory;
import net.galnenia.crud.CrudException;
import net.galnenia.crud.EntityBaseCrud;
import net.galnenia.thunwind.PersistenceManager;

/**
 * Gives a crud a dao over a session of the thunwind persistence manager of its entity type (the
 * default manager for other cruds); release closes the session.
 */
public class ThunwindCrudDaoFactory implements CrudDaoFactory<ThunwindCrudDao> {

    /**
     * config is the crud the dao is for.
     */
    @Override
    public ThunwindCrudDao getDao(Object config) throws Exception {
        PersistenceManager manager;
        // An entity crud uses the manager of its entity type; any other config, null included,
        // gets the manager looked up by a null name.
        if (config instanceof EntityBaseCrud) {
            manager = PersistenceManager.getManager(((EntityBaseCrud<?>) config).getEntityType());
        } else {
            manager = PersistenceManager.getManager((String) null);
        }
        if (manager == null) {
            throw new CrudException("no thunwind persistence manager is configured");
        }
        return new ThunwindCrudDao(manager.getSession());
    }

    @Override
    public void release(ThunwindCrudDao dao) throws Exception {
        // Closes the session opened in getDao, so each dao must be released exactly once and not
        // used afterwards.
        dao.getSession().close();
    }
}
