package net.galnenia.crud.view;

/**
 * A table view whose rows may carry a remark shown under the row.
 */
public interface RowRemarkTableView {

    /**
     * What the remark of a row shows (components or a Cell, read from the record), or null for no
     * remarks.
     */
    Object getRowRemark();
}
