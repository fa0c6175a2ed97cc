package net.galnenia.crud.util;

/**
 * A join of a stat crud that can be left out of the query for the total row, for joins only the
 * grouped rows need. It takes part in the total query unless setTotal(false) is called.
 */
public class StatJoin extends Join {
    /**
     * True by default, so a stat join is in both the row query and the total query until it is set
     * off.
     */
    private boolean total = true;

    public StatJoin(Class type, String alias, String on, JoinType joinType) {
        super(type, alias, on, joinType);
    }

    public StatJoin(Class type, String alias, String on) {
        super(type, alias, on);
    }

    public StatJoin(String selectable, String alias, String on) {
        super(selectable, alias, on);
    }

    public StatJoin(String selectable, String alias, String on, JoinType joinType) {
        super(selectable, alias, on, joinType);
    }

    public boolean isTotal() {
        return total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }
}
