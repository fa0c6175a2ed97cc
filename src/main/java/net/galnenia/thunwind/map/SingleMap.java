/*
 * Base whose init runs the shared initialization and then always reports the member valid, so it
 * is never dropped.
 */
package net.galnenia.thunwind.map;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;

/**
 * 单个字段映射
 */
public abstract class SingleMap extends AbstractMemberMap {

    protected SingleMap(String name){
        super(name);
    }

    @Override
    public <T> boolean init(EntityMap<T> entityMap, PersistenceManager manager) throws PersistenceException {
        super.init(entityMap,manager);
        return true;
    }
}
