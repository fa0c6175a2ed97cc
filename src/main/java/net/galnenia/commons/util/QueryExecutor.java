package net.galnenia.commons.util;

import java.util.List;
import java.util.Map;

/**
 * Runs a query with named parameters.
 */
public interface QueryExecutor {

    /**
     * params maps the parameter names used in the query to their values.
     */
    List<?> query(String query, Map<String, ?> params) throws Exception;

    /**
     * Each row is returned as the given type.
     */
    List<?> query(String query, Map<String, ?> params, Class<?> type) throws Exception;
}
