package net.galnenia.thunwind.meta;

import java.io.Serializable;

/**
 * A table constraint known by its name.
 */
public abstract class Constraint implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * This constructor leaves the name null until setName is called.
     */
    protected Constraint() {
    }

    protected Constraint(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The SQL keyword of the constraint kind, such as "primary key" or "check".
     */
    public abstract String getTypeName();
}
