package net.galnenia.thunwind.meta;

/**
 * Referential action for a foreign key.
 */
public enum CascadeType {
    /**
     * Do nothing
     */
    noAction("no action"),
    /**
     * Synchronous operation
     */
    cascade("cascade"),
    /**
     * Set to null
     */
    setNull("set null"),
    /**
     * Do not allow
     */
    restrict("restrict"),
    /**
     * Set to default value
     */
    setDefault("set default");
    private static final long serialVersionUID = 1L;

    private String typeString;

    CascadeType(String typeString) {
        this.typeString = typeString;
    }

    /**
     * Returns the SQL keyword phrase, such as "set null", so the constant can be placed directly
     * into a foreign key clause.
     */
    public String toString() {
        return typeString;
    }
}
