package net.galnenia.crud.meta;

/**
 * One search condition of a crud: the entity column it restricts, the crud property (query
 * parameter) that holds the value, the operator ("=", "like", "in", ">=", "<" or "<=") and the
 * parameter's type.
 */
public class ConditionInfo {
    /**
     * The entity field. For the Like, Start and End forms it differs from the parameter: field
     * price, parameter priceStart.
     */
    private final String column;
    private final String parameter;
    /**
     * For whole-day types an End condition uses "<" rather than "<="; see CrudMeta.
     */
    private final String operator;
    private final Class<?> type;

    public ConditionInfo(String column, String parameter, String operator, Class<?> type) {
        this.column = column;
        this.parameter = parameter;
        this.operator = operator;
        this.type = type;
    }

    public String getColumn() {
        return column;
    }

    public String getParameter() {
        return parameter;
    }

    public String getOperator() {
        return operator;
    }

    public Class<?> getType() {
        return type;
    }
}
