package net.galnenia.crud;

import java.util.List;

import net.galnenia.commons.util.QueryResult;

/**
 * A page of records sent to the client together with the client view that shows them.
 */
public class ViewQueryResult<T> extends QueryResult<T> {
    private Object view;

    public ViewQueryResult(List<T> records, int pageSize, int pageNo, int totalCount) {
        super(records, pageSize, pageNo, totalCount);
    }

    /**
     * All records on one page.
     */
    public ViewQueryResult(List<T> records) {
        // Page size 0, page 1, and the list size as the total; e.g. 12 records give 0, 1, 12.
        // records must not be null, as its size is read.
        super(records, 0, 1, records.size());
    }

    public Object getView() {
        return view;
    }

    public void setView(Object view) {
        this.view = view;
    }
}
