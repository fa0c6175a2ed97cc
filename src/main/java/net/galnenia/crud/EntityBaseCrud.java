/*
 * Supplies the entity class, name, alias, joins and condition text that CrudUtils puts into query
 * strings.
 */
package net.galnenia.crud;

import java.util.List;

import net.galnenia.crud.util.Join;

public interface EntityBaseCrud<E> {
    Class<E> getEntityType();

    String getEntityName();

    String getAlias();

    String getMetaCondition() throws Exception;

    String createCondition() throws Exception;

    List<Join> getJoins();
}
