package net.galnenia.crud.util;

/**
 * A join added to a crud's query: "joinType selectable alias [on condition]". The selectable is an
 * entity class (written as its query word) or any selectable text such as a subquery.
 */
public class Join {
    private final String selectable;
    private final String alias;
    /**
     * Null leaves the on clause out of the join.
     */
    private final String on;
    private final JoinType joinType;

    public Join(Class type, String alias, String on, JoinType joinType) {
        // The class is turned into its query word here, so the persistence dialect must already be
        // configured when a join is built.
        this(CrudBeanUtils.getClassWord(type), alias, on, joinType);
    }

    public Join(Class type, String alias, String on) {
        // Without a join type a join is an inner join.
        this(type, alias, on, JoinType.inner);
    }

    public Join(String selectable, String alias, String on) {
        this(selectable, alias, on, JoinType.inner);
    }

    public Join(String selectable, String alias, String on, JoinType joinType) {
        this.selectable = selectable;
        this.alias = alias;
        this.on = on;
        this.joinType = joinType;
    }

    public String getSelectable() {
        return selectable;
    }

    public String getAlias() {
        return alias;
    }

    public String getOn() {
        return on;
    }

    public JoinType getJoinType() {
        return joinType;
    }
}
