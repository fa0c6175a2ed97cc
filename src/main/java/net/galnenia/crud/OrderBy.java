package net.galnenia.crud;

/**
 * One order by item: a field name and its direction. The client binds name and type when the user
 * sorts a table, and toString gives the text put into a query.
 */
public class OrderBy {
    private String name;
    private OrderType type;

    /**
     * No-argument constructor so the client can bind name and type afterwards.
     */
    public OrderBy() {
    }

    public OrderBy(String name) {
        this.name = name;
    }

    public OrderBy(String name, OrderType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OrderType getType() {
        return type;
    }

    public void setType(OrderType type) {
        this.type = type;
    }

    /**
     * Two items are equal when they sort by the same name in the same direction.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrderBy)) {
            return false;
        }
        OrderBy other = (OrderBy) o;
        // Two null names count as equal; the enum type is compared by identity.
        return (name == null ? other.name == null : name.equals(other.name)) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Kept in line with equals: a null name or type adds 0.
        return (name == null ? 0 : name.hashCode()) * 31 + (type == null ? 0 : type.hashCode());
    }

    /**
     * "name" for ascending order (or no type), "name desc" for descending order.
     */
    @Override
    public String toString() {
        // A null type prints like asc, as the bare name.
        return type == OrderType.desc ? name + " desc" : name;
    }
}
