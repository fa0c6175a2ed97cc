/*
 * Maps a read-only entity field to an expression string instead of a stored column, so it names no
 * columns of its own. The constructors trim the expression and default lazy loading to true. init
 * rejects a missing expression and forces lazy loading for types other than base, large-object or
 * AdvancedEnum types.
 */
package net.galnenia.thunwind.map;

import java.util.List;

import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;

public final class ComputeColumnMap extends ValueMemberMap
{
    private String  oql;

    private boolean lazy;

    public ComputeColumnMap(String field, String oql)
    {
        super(field);
        if (oql != null)
        {
            this.oql = oql.trim();
        }
        lazy = true;
    }

    public ComputeColumnMap(String field, String oql, boolean lazy)
    {
        this(field, oql);
        if (oql != null)
        {
            this.oql = oql.trim();
        }
        this.lazy = lazy;
    }

    @Override
    public boolean isLazy()
    {
        return lazy;
    }

    public String getOql()
    {
        return oql;
    }

    @Override
    public boolean isReadOnly()
    {
        return true;
    }

    @Override
    public <T> boolean init(EntityMap<T> entityMap, PersistenceManager persistenceManager) throws PersistenceException
    {
        super.init(entityMap, persistenceManager);
        if (oql == null) throw new PersistenceException("oql cannot be empty:"+entityMap.getType().getName()+"."+field);
        if (!(DataConvert.isBaseType(type) || ColumnMap.isLob(type) || AdvancedEnum.class.isAssignableFrom(type)))
        {
            lazy = true;//非基本类型的计算字段延迟加载
        }
        return true;
    }

    @Override
    public List<String> getRefColumns()
    {
        // Returns null rather than a list, because the value comes from the expression, not from a
        // mapped column.
        return null;
    }
}
