/*
 * Holds named queries per package, loaded from a query.properties file on the class path, through
 * one lazily created shared instance. getQuery returns the input unchanged when it contains a
 * space, when no set or entry exists, or when loading fails; the failure is logged.
 */
package net.galnenia.thunwind;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.collections.ClassPathContainer;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;

public class QueryContainer extends ClassPathContainer<QueryContainer.QuerySet> {
    private static QueryContainer instance;

    public static class QuerySet {
        private Map<String, String> queryMap;

        public QuerySet(Map queryMap) {
            this.queryMap = new HashMap<>(queryMap);
        }

        public String getQuery(String query) {
            return queryMap.get(query);
        }
    }

    public static synchronized QueryContainer getInstance() {
        if (instance == null) instance = new QueryContainer();
        return instance;
    }

    public static synchronized void setInstance(QueryContainer sInstance) {
        // Only the first instance is kept. A config-supplied container must be set before anything
        // calls getInstance.
        if (instance == null) instance = sInstance;
    }

    @Override
    protected QuerySet load(InputStream in) throws Exception {
        return new QuerySet(IOUtils.createProperties(in));
    }

    @Override
    protected String getPath(String pack) {
        // For example, pack "a.b.c" maps to "/a/b/c/query.properties", and a null pack maps to
        // "/query.properties".
        return pack == null ? "/query.properties" : "/" + pack.replaceAll("\\.", "/") + "/query.properties";
    }

    public static String getQuery(String query, String pack) {

        // Text containing a space is taken as a literal query, not a name to look up.
        if (query.contains(" ")) return query;


        try {
            QueryContainer instance = getInstance();
            QuerySet querySet = instance.get(pack);
            if (querySet == null) return query;
            String real = querySet.getQuery(query);

            return real == null ? query : real;

        } catch (Exception ex) {
            ExceptionUtils.logException("load query failed pack:" + pack + ",name:" + query, ex);
        }

        return query;
    }
}
