/*
 * Value key for caching query results: equal SQL text with equal parameter lists selects the same
 * cached entry.
 */
package net.galnenia.thunwind;

import java.util.List;

/**
 * Key of the per-session query cache: the native SQL together with its bound parameters.
 */
public class QueryKey {
    private final String sql;
    private final List<Object> parameters;

    public QueryKey(String sql, List<Object> parameters) {
        this.sql = sql;
        this.parameters = parameters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QueryKey)) {
            return false;
        }
        QueryKey that = (QueryKey) o;
        // sql must not be null, since equals and hashCode dereference it; a null parameter list
        // matches only another null list.
        return sql.equals(that.sql) && (parameters == null ? that.parameters == null : parameters.equals(that.parameters));
    }

    @Override
    public int hashCode() {
        // Agrees with equals: a null list adds 0, and list hashes follow element order.
        return 31 * sql.hashCode() + (parameters == null ? 0 : parameters.hashCode());
    }
}
