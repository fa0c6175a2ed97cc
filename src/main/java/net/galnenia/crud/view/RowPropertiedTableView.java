package net.galnenia.crud.view;

import java.util.Set;

/**
 * A table view whose properties, read for each record, also become properties of the record's
 * row; the properties of the table itself are left out.
 */
public interface RowPropertiedTableView<T> extends Propertied<T> {

    /**
     * Names of the table's own properties, which are never copied onto a row.
     */
    Set<String> getExcludedPropertiesForRow();
}
