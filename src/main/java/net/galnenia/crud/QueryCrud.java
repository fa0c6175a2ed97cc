package net.galnenia.crud;

import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.QueryResult;

/**
 * A list crud whose records come from one query, paged by the database. The query string and its
 * count query are written in the language getQueryType names and bound to the crud's properties.
 */
public abstract class QueryCrud<R> extends ListCrud<R> {

    protected abstract String getQueryString() throws Exception;

    protected abstract String getCountQueryString() throws Exception;

    protected abstract QueryType getQueryType();

    /**
     * With a page size above 0 one page is read, and a page number past the last page reads the
     * last page; otherwise all records are read.
     */
    @Override
    protected void loadList() throws Exception {
        String queryString = getQueryString();
        Class<R> recordType = getRecordType();
        int pageSize = getPageSize();
        if (pageSize > 0) {
            // Page numbers start at 1, so 0 or below reads the first page.
            if (pageNo <= 0) {
                pageNo = 1;
            }
            QueryResult<R> result = query(queryString, pageSize, pageNo, recordType);
            // The total only comes with a read, so a page past the end is noticed afterwards; e.g.
            // 25 records at page size 10 give 3 pages, and page 5 is read again as page 3.
            int pageCount = QueryResult.getPageCount(pageSize, result.getTotalCount());
            // With no records the page count is 0, and the requested page is kept rather than set
            // to 0.
            if (pageNo > pageCount && pageCount > 0) {
                pageNo = pageCount;
                result = query(queryString, pageSize, pageNo, recordType);
            }
            // The total and records come from the last read, the corrected page where there was
            // one.
            setTotalCount(result.getTotalCount());
            setList(result.getRecords());
        } else {
            List<R> list = query(queryString, recordType);
            // Unpaged, the total is simply the size of the list.
            setTotalCount(list.size());
            setList(list);
        }
    }

    /**
     * Runs the count query instead of loading the records.
     */
    @Override
    public int loadCount() throws Exception {
        // Prepares the crud as a list load would, then runs the count query in place of the
        // records query.
        initListOrCount();
        String countQueryString = getCountQueryString();
        CrudService service = getCrudService();
        // The crud's properties become the named parameters of the count query.
        Map<String, Object> map = toMap();
        Integer count;
        switch (getQueryType()) {
            case sql:
                count = service.sqlQueryFirst(countQueryString, Integer.class, map);
                break;
            case nativeSql:
                count = service.nativeSqlQueryFirst(countQueryString, Integer.class, map);
                break;
            // Any other type, oql included, goes to the oql flavour.
            default:
                count = service.oqlQueryFirst(countQueryString, Integer.class, map);
        }
        // A count query that returns no row gives 0.
        return count == null ? 0 : count.intValue();
    }

    private List<R> query(String queryString, Class<R> recordType) throws Exception {
        CrudService service = getCrudService();
        Map<String, Object> map = toMap();
        switch (getQueryType()) {
            case sql:
                return service.sqlQuery(queryString, recordType, map);
            case nativeSql:
                return service.nativeSqlQuery(queryString, recordType, map);
            default:
                return service.oqlQuery(queryString, recordType, map);
        }
    }

    private QueryResult<R> query(String queryString, int pageSize, int pageNo, Class<R> recordType) throws Exception {
        CrudService service = getCrudService();
        Map<String, Object> map = toMap();
        switch (getQueryType()) {
            case sql:
                return service.sqlQuery(queryString, pageSize, pageNo, recordType, map);
            case nativeSql:
                return service.nativeSqlQuery(queryString, pageSize, pageNo, recordType, map);
            default:
                return service.oqlQuery(queryString, pageSize, pageNo, recordType, map);
        }
    }
}
