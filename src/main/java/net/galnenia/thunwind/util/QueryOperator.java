package net.galnenia.thunwind.util;

/**
 * Set operators between queries; toString gives the SQL keyword, e.g. "union all".
 */
public enum QueryOperator {
    /**
     * The constant names are the keywords without spaces. toString gives the SQL, so unionall
     * prints as "union all".
     */
    union("union"),
    unionall("union all"),
    except("except"),
    intersect("intersect");

    private final String sql;

    QueryOperator(String sql) {
        this.sql = sql;
    }

    @Override
    public String toString() {
        return sql;
    }
}
